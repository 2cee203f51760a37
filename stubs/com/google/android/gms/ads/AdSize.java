// Stand-in for the AdMob SDK (com.google.android.gms.ads), kept in stubs/: ad services are not
// rebuilt here. AdSize names the banner size.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}

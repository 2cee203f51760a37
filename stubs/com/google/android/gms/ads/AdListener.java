// Stand-in for the AdMob SDK (com.google.android.gms.ads), kept in stubs/: ad services are not
// rebuilt here. AdListener hears when an ad is closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}

// Stand-in for the AdMob SDK (com.google.android.gms.ads), kept in stubs/: ad services are not
// rebuilt here. AdRequest carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

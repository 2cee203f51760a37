// Stand-in for the AdMob SDK (com.google.android.gms.ads), kept in stubs/: ad services are not
// rebuilt here. InterstitialAd is loaded at once; having nothing to show, show() closes it at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (listener != null) listener.onAdClosed();
    }
}

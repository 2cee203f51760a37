// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), kept in stubs/: ad services
// are not rebuilt here. NativeAd loads at once: it reports onAdLoaded on the main thread and has a headline to show.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd implements Ad {
    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public String getAdHeadline() {
        return "Sponsored";
    }
}

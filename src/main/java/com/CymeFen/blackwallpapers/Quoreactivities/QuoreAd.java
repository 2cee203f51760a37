package com.CymeFen.blackwallpapers.Quoreactivities;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.CymeFen.blackwallpapers.Quoremodel.VolleySingleton;
import com.CymeFen.blackwallpapers.Quoreutil.PrefHelper;
import com.CymeFen.blackwallpapers.Quoreutil.filters.POSTRequestFilter;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Map;

/**
 * Base activity for screens with ads. Subclasses supply the layout, the banner container id and
 * whether a banner is shown. The interstitial is set up on every such screen.
 */
public abstract class QuoreAd extends AppCompatActivity {
    private static final String TAG = "QuoreAd";

    // The AdMob app ID and ad unit IDs
    private static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    private static final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    private static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    private AdView adView;
    private ViewGroup bannerViewGroup;
    private PrefHelper mPrefHelper;

    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclass work that must come before inflation goes in doBeforeOnCreate. findViewById
        // only finds views after setContentView, so the banner setup comes last.
        doBeforeOnCreate();
        setContentView(getContentView());

        MobileAds.initialize(this, ADMOB_APP_ID);
        mPrefHelper = PrefHelper.getInstance(this);

        initBannerViewGroup();
    }

    @Override
    public void onResume() {
        // adView stays null when the screen shows no banner or its container id was not found, so
        // every lifecycle hook checks it first.
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The banner is taken out of its parent container before it is destroyed.
        if (bannerViewGroup != null && adView != null) {
            bannerViewGroup.removeView(adView);
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    @LayoutRes
    protected abstract int getContentView();

    /**
     * Initializing BannerViewGroup.
     * Check, whether should show the AdView
     */
    private void initBannerViewGroup() {
        bannerViewGroup = findViewById(getBannerViewGroupId());
        if (bannerViewGroup == null) {
            Log.w(TAG, "Banner view group was not initialized! Wrong id!");
        } else if (shouldShowBannerAd()) {
            initAdView();
        }
        // The interstitial is created even when no banner container was found.
        initInterstitialAd();
    }

    @IdRes
    protected abstract int getBannerViewGroupId();

    /**
     * Check, whether should show a banner ad. If not showing ads in current activity then return <code>false</code>
     * and no AdView is created.
     *
     * @return return <code>true</code> if you want to show AdView
     */
    protected abstract boolean shouldShowBannerAd();

    /**
     * To pass the decision, whether to show the interstitialAd or not
     *
     * @return return <code>true</code> if you want to show interstitialAd
     */
    boolean shouldShowInterstitialAd() {
        return true;
    }

    /**
     * Initializing {@link #adView}, adding it to the banner view group and loading an ad.
     */
    private void initAdView() {
        // Initializing AdView
        adView = new AdView(this);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        adView.setAdSize(AdSize.SMART_BANNER);
        bannerViewGroup.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void initInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Closing an interstitial resets the local download count, so counting starts
                // again after each shown ad.
                mPrefHelper.resetDownloadCount();
            }
        });
    }

    /**
     * Make all ads gone
     */
    private void removeAllAds() {
        bannerViewGroup.removeAllViews();
        bannerViewGroup.setVisibility(View.GONE);
        mInterstitialAd = null;
    }

    /**
     * Show the interstitial ad if it has been loaded.
     */
    void showInterstitialAd() {
        // Does nothing while the ad is still loading or after mInterstitialAd was set to null.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Incrementing the local download count and reporting the download of the wallpaper to the server.
     *
     * @param id id of the downloaded wallpaper
     */
    void incrementDownloadCount(final int id) {
        Log.i(TAG, "id: " + id);
        // The local count is raised whether or not the server report below succeeds.
        mPrefHelper.incrementDownloadCount();
        Log.i(TAG, "incremented DownloadCount: " + mPrefHelper.getDownloadCount());

        // Queued requests matched by POSTRequestFilter are cancelled before this report is queued.
        VolleySingleton.getInstance(this).cancelAll(new POSTRequestFilter());
        StringRequest request = new StringRequest(Request.Method.POST,
                VolleySingleton.WALLPAPERS_API_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "response: " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            // Sent as form fields of the POST body, e.g. action=increment, field=loads, id=42 for
            // wallpaper 42.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "increment");
                params.put("field", "loads");
                params.put("id", String.valueOf(id));
                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Passing any code which needs to be executed before setting content view within this activity
     */
    void doBeforeOnCreate() {

    }
}

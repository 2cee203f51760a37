/*
 * Application subclass that, when the process starts, caches a PrefHelper in a static field and
 * initialises Realm with a default configuration. Later calls to Realm.getDefaultInstance() depend
 * on that setup. getPrefHelper hands out the cached helper, or falls back to
 * PrefHelper.getInstance while the field is still null.
 */
package com.CymeFen.blackwallpapers;

import android.app.Application;
import android.content.Context;

import com.CymeFen.blackwallpapers.Quoreutil.PrefHelper;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class QuoreController extends Application {

    public static final String TAG = "QuoreController";

    private static PrefHelper mPrefHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialising this class first
        mPrefHelper = PrefHelper.getInstance(this);

        // Initializing Realm
        Realm.init(getApplicationContext());
        RealmConfiguration config = new RealmConfiguration.Builder().build();
        Realm.setDefaultConfiguration(config);
    }

    public static PrefHelper getPrefHelper(Context context) {
        if (mPrefHelper != null) {
            return mPrefHelper;
        } else {
            // The fallback instance is returned without being stored in mPrefHelper.
            return PrefHelper.getInstance(context);
        }
    }
}

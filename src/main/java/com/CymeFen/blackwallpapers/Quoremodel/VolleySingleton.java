package com.CymeFen.blackwallpapers.Quoremodel;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the process, and the addresses of the wallpaper API.
 */
public class VolleySingleton {
    /**
     * The wallpaper API server: the stand-in in stubs/wallpaperapi on this machine.
     */
    private static final String SERVER_URL = "http://localhost:8765";
    public static final String WALLPAPERS_API_URL = SERVER_URL + "/api";
    public static final String PAGES_URL = SERVER_URL + "/pages";

    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public void cancelAll(RequestQueue.RequestFilter filter) {
        requestQueue.cancelAll(filter);
    }

    public Cache getCache() {
        return requestQueue.getCache();
    }
}

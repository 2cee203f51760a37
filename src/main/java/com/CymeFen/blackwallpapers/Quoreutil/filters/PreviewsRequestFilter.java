/*
 * Matches Volley requests whose URL contains "action=previews" anywhere, so a longer parameter
 * that holds that text also matches.
 */
package com.CymeFen.blackwallpapers.Quoreutil.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class PreviewsRequestFilter implements RequestQueue.RequestFilter{

    private static final String ACTION_PREVIEWS = "action=previews";

    @Override
    public boolean apply(Request<?> request) {
        return request.getUrl().contains(ACTION_PREVIEWS);
    }
}

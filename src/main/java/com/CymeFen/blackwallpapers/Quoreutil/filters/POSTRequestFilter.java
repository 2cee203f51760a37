/*
 * Matches Volley requests sent with the POST method, whatever their URL or tag.
 */
package com.CymeFen.blackwallpapers.Quoreutil.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class POSTRequestFilter implements RequestQueue.RequestFilter {
    @Override
    public boolean apply(Request<?> request) {
        return request.getMethod() == Request.Method.POST;
    }
}

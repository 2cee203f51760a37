/*
 * Combines several Volley request filters into one that matches when any of them matches. The
 * filters are tried in the given order and checking stops at the first match, and with no filters
 * nothing matches.
 */
package com.CymeFen.blackwallpapers.Quoreutil.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class OrRequestFilter implements RequestQueue.RequestFilter {

    private final RequestQueue.RequestFilter[] filters;

    public OrRequestFilter(RequestQueue.RequestFilter...filters){
        this.filters = filters;
    }

    @Override
    public boolean apply(Request<?> request) {
        for (RequestQueue.RequestFilter filter : filters){
            if (filter.apply(request)) return true;
        }
        return false;
    }
}

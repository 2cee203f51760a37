/*
 * Matches only Volley image requests, so a queue can, for example, cancel all image loads at once.
 */
package com.CymeFen.blackwallpapers.Quoreutil.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;

public class ImageRequestFilter implements RequestQueue.RequestFilter{
    @Override
    public boolean apply(Request<?> request) {
        return (request instanceof ImageRequest);
    }
}

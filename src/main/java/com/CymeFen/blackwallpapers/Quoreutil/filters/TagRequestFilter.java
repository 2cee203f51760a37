/*
 * Matches Volley requests whose tag equals the given one under the given tag's equals, so an
 * untagged request never matches.
 */
package com.CymeFen.blackwallpapers.Quoreutil.filters;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class TagRequestFilter implements RequestQueue.RequestFilter{

    private final Object tag;

    public TagRequestFilter(@NonNull Object tag){
        this.tag = tag;
    }

    @Override
    public boolean apply(Request<?> request) {
        return tag.equals(request.getTag());
    }
}

/*
 * Volley error callback that logs what it can learn about a failure and shows a bad-connection
 * toast. The context is held weakly so that a pending request does not keep it alive. Once the
 * context is collected the toast is skipped, but logging still happens.
 */
package com.CymeFen.blackwallpapers.Quoreutil.listeners;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.CymeFen.blackwallpapers.R;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

public class ErrorListener implements Response.ErrorListener{

    private final WeakReference<Context> contextWeakReference;
    private final String tag;

    public ErrorListener(Context context, String tag){
        this.contextWeakReference = new WeakReference<>(context);
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(tag, String.format("VOLLEY ERROR: %s", error));
        // A null error is tolerated, and a null networkResponse means the error carries no HTTP
        // reply.
        if (error != null){
            error.printStackTrace();
            Log.e(tag, String.format("Error message: %s", error.getMessage()));
            if (error.networkResponse == null){
                Log.e(tag, "NETWORK RESPONSE IN ERROR IS NULL");
            }
        } else {
            Log.e(tag, "VOLLEY_ERROR IS NULL");
        }
        Context context = contextWeakReference.get();
        if (context != null){
            Toast.makeText(context, R.string.bad_connection, Toast.LENGTH_SHORT).show();
        }
    }
}

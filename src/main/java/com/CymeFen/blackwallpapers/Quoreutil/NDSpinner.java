package com.CymeFen.blackwallpapers.Quoreutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The category spinner of the main screen, usable in layouts.
 */
public class NDSpinner extends Spinner {

    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

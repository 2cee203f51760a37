/*
 * Collects stateless static helpers used by the screens: screen metrics, byte counts formatted
 * with units, and intents to share the app or open its store page.
 */
package com.CymeFen.blackwallpapers.Quoreutil;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;

/**
 * Small helpers shared by the screens.
 */
public class QuoreUtils {
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    public static DisplayMetrics getScreenMetric(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * For example 1536 bytes give "1.5 kB" with si units and "1.5 KiB" without.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // The exponent picks the unit: 2500 bytes with si gives log(2500) / log(1000) = 1.13, so 1
        // and "k", and prints "2.5 kB". 1048576 bytes without si gives exponent 2, so "Mi" and
        // "1.0 MiB". The largest long reaches exponent 6, which is the last letter of the prefix
        // strings.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator may be a comma instead
        // of a point.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static void shareApp(Context context, String label) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the label, a colon, and the web store page address ending with this
        // app's package name.
        intent.putExtra(Intent.EXTRA_TEXT, label + ": " + STORE_URL + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, label));
    }

    public static void launchMarket(Context context) {
        // The market: scheme opens a store app when one is installed. If no activity handles it,
        // the browser address of the same page is opened instead.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(STORE_URL + context.getPackageName())));
        }
    }
}

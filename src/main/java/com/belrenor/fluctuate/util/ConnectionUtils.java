/*
 * Answers connection questions for image loading: which network type is active, and whether the
 * user's Wi-Fi-only preference means images should be skipped on that type.
 */
package com.belrenor.fluctuate.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class ConnectionUtils {

    static final String KEY_IMAGES_WIFI_ONLY = "images_wifi_only";

    /** The ConnectivityManager type of the active network, or -1 without one. */
    public static int getConnectionType(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected also reports -1, so shouldSkipImages treats
        // it like any type other than Wi-Fi.
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    /** Images are skipped off Wi-Fi when the user has asked for images on Wi-Fi only. */
    public static boolean shouldSkipImages(int connectionType, Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_IMAGES_WIFI_ONLY, false)
                && connectionType != ConnectivityManager.TYPE_WIFI;
    }
}

/*
 * Seeds Firebase Remote Config with a single key, supported_sites, whose default is the app's own
 * string resource of the same name.
 */
package com.belrenor.fluctuate.util;

import android.content.Context;

import com.belrenor.fluctuate.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigHelper {

    /** The values used until the remote ones are fetched. */
    public static void setDefaults(Context ctx, FirebaseRemoteConfig config) {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("supported_sites", ctx.getString(R.string.supported_sites));
        config.setDefaults(defaults);
    }
}

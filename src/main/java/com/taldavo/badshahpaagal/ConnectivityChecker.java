package com.taldavo.badshahpaagal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context when it is created.
 */
public class ConnectivityChecker {
    /**
     * Must be set before isAvailable is called; until then isAvailable throws
     * NullPointerException.
     */
    static Context context;

    public static boolean isAvailable() {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return info != null && info.isConnected();
    }
}

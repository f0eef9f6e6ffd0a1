/*
 * Answers, from static state, whether a network connection is up and whether external storage is
 * mounted.
 */
package com.callera.lagupophitsoff;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the storage that downloads go to can be used. It holds the
 * application context, which init sets before the first check.
 */
final class ConnectivityUtils {
    /**
     * The application context, so no activity is held by this static field.
     */
    private static Context appContext;

    private ConnectivityUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True while a network connection is up. */
    static boolean isAvailable() {
        if (appContext == null) {
            // Before init, the network always reads as unavailable.
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No active network, or one that is still connecting, counts as unavailable.
        return info != null && info.isConnected();
    }

    /** True while the external storage that holds downloaded files is mounted. */
    static boolean isMediaAvailable() {
        // Read or read-only states count as unavailable; only a fully mounted card counts.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

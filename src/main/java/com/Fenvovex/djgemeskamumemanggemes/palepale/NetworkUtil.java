/*
 * Answers whether the device has a connected network by asking ConnectivityManager through the
 * app-wide context field.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {
    private NetworkUtil() {
    }

    /** True when the device has a connected network. */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioplayerApplication.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

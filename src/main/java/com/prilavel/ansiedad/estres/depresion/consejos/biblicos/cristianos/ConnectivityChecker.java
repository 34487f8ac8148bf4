/*
 * Reports whether there is an active, connected network, using the static application context so
 * callers need no Context.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, asking through the application context.
 */
public class ConnectivityChecker {
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AudioplayerApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and having no active network both count as not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

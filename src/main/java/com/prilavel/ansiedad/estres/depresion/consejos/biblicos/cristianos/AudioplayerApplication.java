/*
 * Stores the application context in a static field when the process's Application is created, for
 * code that has no Context passed in.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that need one without being handed it
 * (ConnectivityChecker, AudioCacheMap).
 */
public class AudioplayerApplication extends Application {
    private static Context context;

    /**
     * Null before onCreate has run.
     */
    static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}

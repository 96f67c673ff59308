/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk;

import android.content.Context;

public final class ThermalSdk {

    private static volatile Context applicationContext;

    /**
     * Sets up the SDK; it must run once before DiscoveryFactory.getInstance.
     */
    public static void init(final Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }
}

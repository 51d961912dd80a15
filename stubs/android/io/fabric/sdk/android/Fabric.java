/*
 * Stand-in for Fabric, the start-up of the Crashlytics crash-reporting service, which no package
 * registry serves here. Starting it does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}

package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric, the crash reporting host that can't be had here: it starts no kit.
 */
public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
        Log.i("Fabric", "Crash reporting is not available, " + kits.length + " kits not started");
    }
}

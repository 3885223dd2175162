/*
 * Stand-in for Fabric, which is not served here: it starts nothing and logs the kits it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "with: " + kit.getClass().getSimpleName());
        }
    }
}

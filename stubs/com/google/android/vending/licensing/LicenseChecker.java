/*
 * Stand-in for the Google Play licensing client. No licence server can be reached here, so every
 * check is refused.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /** The reason given with a refusal. */
    public static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}

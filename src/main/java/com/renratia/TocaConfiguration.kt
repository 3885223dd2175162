/*
 * Copies five build switches from the manifest's application meta-data into one process-wide
 * object. Callers must run init with a context before reading them; until then each holds its
 * empty or false default. The setters are private, so init is the only writer, and calling it
 * again rereads the meta-data.
 */
package com.renratia

import android.content.Context
import android.content.pm.PackageManager

/**
 * Build settings, read from the application's meta-data in the manifest. An absent entry counts
 * as empty or false.
 */
object TocaConfiguration {

    var ADJUST_TOKEN: String = ""
        private set
    var ADJUST_PRODUCTION_ENVIRONMENT: Boolean = false
        private set
    var ENABLE_CRASHLYTICS: Boolean = false
        private set
    var MIXPANEL_TOKEN: String = ""
        private set
    var USES_APK_EXPANSION: Boolean = false
        private set

    fun init(context: Context) {
        val metaData = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        // metaData is null when the manifest declares no meta-data at all, and each safe call then
        // falls back to the default.
        ADJUST_TOKEN = metaData?.getString("adjust_token") ?: ""
        ADJUST_PRODUCTION_ENVIRONMENT = metaData?.getBoolean("adjust_production_environment") ?: false
        ENABLE_CRASHLYTICS = metaData?.getBoolean("enable_crashlytics") ?: false
        MIXPANEL_TOKEN = metaData?.getString("mixpanel_token") ?: ""
        USES_APK_EXPANSION = metaData?.getBoolean("uses_apk_expansion") ?: false
        // The two tokens are logged only as true or false for non-empty, so their values do not
        // appear in the log.
        Logging.log("TocaConfiguration", "init: adjust ${ADJUST_TOKEN.isNotEmpty()}, production " +
                "$ADJUST_PRODUCTION_ENVIRONMENT, crashlytics $ENABLE_CRASHLYTICS, mixpanel " +
                "${MIXPANEL_TOKEN.isNotEmpty()}, expansion $USES_APK_EXPANSION")
    }
}

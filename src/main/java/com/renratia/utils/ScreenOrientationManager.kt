package com.renratia.utils

import android.app.Activity
import android.content.ComponentName
import com.renratia.Logging
import com.renratia.activity.RenraTiaGameActivity

object ScreenOrientationManager {

    /** Gives the activity the orientation that the manifest gives the game, so both share it. */
    fun setScreenOrientation(activity: Activity) {
        val orientation = activity.packageManager
                .getActivityInfo(ComponentName(activity, RenraTiaGameActivity::class.java), 0)
                .screenOrientation
        Logging.log("ScreenOrientationManager", "setScreenOrientation($orientation)")
        activity.requestedOrientation = orientation
    }
}

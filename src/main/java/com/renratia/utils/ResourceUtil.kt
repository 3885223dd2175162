package com.renratia.utils

import android.content.Context

object ResourceUtil {

    /** The prefs file that the game reads as Unity's PlayerPrefs. */
    fun getSharedPreferenceName(context: Context): String = "${context.packageName}.v2.playerprefs"
}

package com.renratia.plugin

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI

/**
 * Holds the Mixpanel SDK's instance for the configured token, for the game's scripts to track with.
 */
object Mixpanel {

    var instance: MixpanelAPI? = null
        private set

    fun initializeMixPanelWithToken(context: Context, token: String) {
        instance = MixpanelAPI.getInstance(context, token, false)
    }
}

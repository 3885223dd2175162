/*
 * Launches the app the way the home screen would. It resolves the package's launch intent, loads
 * the activity class that intent names, and runs it through setup. The test expects the chain to
 * stop at the LicenseFragment, with the refusal logged as an error, no activity started, and the
 * launcher already in sensor-landscape orientation.
 */
package com.renratia.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Log
import com.renratia.R
import com.renratia.activity.tasks.LicenseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app as Android does, through the manifest's MAIN/LAUNCHER intent, and prints its log
 * (the README's start command).
 */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @After
    fun stopPrinting() {
        // Echoing the log to standard output is switched on inside the test and must be switched
        // off, so later tests stay quiet.
        ShadowLog.stream = null
    }

    @Test
    fun launchRunsUpToTheLicenceRefusal() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(Intent.ACTION_MAIN, launch.action)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<RenraTiaMainActivity>

        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_container) is LicenseFragment)
        assertTrue(ShadowLog.getLogsForTag(RenraTiaMainActivity.TAG).any {
            it.type == Log.ERROR && it.msg.contains("Licence refused")
        })
        // No intent was started, so the refusal stops the chain before the game activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

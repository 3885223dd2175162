/*
 * Robolectric tests that run RenraTiaMainActivity through startup: copying old player prefs,
 * turning launch extras into test-kit prefs, starting analytics from meta-data, then the licence,
 * expansion and permission steps, and finally starting the game. Meta-data is patched into the
 * package's live ApplicationInfo before each launch. Because the licence check is refused here,
 * tests that need the later steps hand the activity a LicenseComplete themselves. An After hook
 * replaces the EventBus default after every test.
 */
package com.renratia.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PermissionInfo
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.util.Log
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.renratia.R
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.activity.tasks.PermissionsFragment
import com.renratia.events.Events
import com.renratia.plugin.Mixpanel
import com.renratia.utils.ResourceUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.zip.ZipOutputStream

/** Jobs 2 to 10: RenraTiaMainActivity as Android runs it, from onCreate to the game's start. */
@RunWith(RobolectricTestRunner::class)
class StartupChainTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Source of the player-prefs copy, stored under the game activity's name. The tests expect its
     * int, float and string values to be copied and its boolean and long values to be left behind.
     */
    private val gamePrefs = context.getSharedPreferences("RenraTiaGameActivity", Context.MODE_PRIVATE)
    /**
     * Destination of that copy: the prefs file named after the package.
     */
    private val packagePrefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    /**
     * The file the test-kit extras are written to, named by ResourceUtil.
     */
    private val testKitPrefs =
            context.getSharedPreferences(ResourceUtil.getSharedPreferenceName(context), Context.MODE_PRIVATE)

    /** Android knows its platform permissions; Robolectric's package manager is told this one. */
    @Before
    fun declareStoragePermission() {
        // Without this entry getPermissionInfo would throw NameNotFoundException.
        // PermissionsFragment would then count the permission as not dangerous and never request
        // it.
        shadowOf(context.packageManager).addPermissionInfo(PermissionInfo().apply {
            name = Manifest.permission.READ_EXTERNAL_STORAGE
            protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
        })
    }

    private fun launch(extras: Bundle = Bundle(), metaData: Bundle.() -> Unit = {}): RenraTiaMainActivity {
        // The metaData lambda edits the bundle that TocaConfiguration.init reads when the activity
        // is created, so values set here reach the launch.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
                .applicationInfo!!.metaData.metaData()
        val intent = Intent(context, RenraTiaMainActivity::class.java).putExtras(extras)
        // setup drives create, start, resume and visible, so all the synchronous work of the chain
        // is done when this returns.
        return Robolectric.buildActivity(RenraTiaMainActivity::class.java, intent).setup().get()
    }

    /** The licence step stays in force: the steps after it begin with its success handed on. */
    private fun RenraTiaMainActivity.passLicence(): RenraTiaMainActivity {
        // Idling the main looper lets the fragment transaction started by this result finish
        // before the caller inspects the container.
        onFragmentComplete(LicenseComplete)
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { it.msg.contains(text) }

    /**
     * The tests expect this extra to skip prefs, test-kit and Crashlytics setup while Adjust still
     * starts.
     */
    private val skipInit = Bundle().apply { putBoolean(RenraTiaGameActivity.ARGS_SKIP_INIT, true) }

    /** EventBus's default instance outlives a test: each test gets its own. */
    @After
    fun freshEventBus() {
        ReflectionHelpers.setStaticField(EventBus::class.java, "defaultInstance", null)
    }

    @Test
    fun playerPrefsAreCopiedOnceIntoThePackagePrefs() {
        // Five value types are written, but the expected map holds only the int, float and string;
        // the boolean and the long are not copied.
        gamePrefs.edit().putInt("level", 3).putFloat("volume", 0.5f).putString("name", "Ana")
                .putBoolean("muted", true).putLong("time", 7L).commit()
        launch()
        assertEquals(mapOf("level" to 3, "volume" to 0.5f, "name" to "Ana"), packagePrefs.all)

        gamePrefs.edit().putInt("level", 4).commit()
        launch()
        // The second launch sees level 4 in the source, yet the package prefs keep 3, so the copy
        // ran only once.
        assertEquals(3, packagePrefs.getInt("level", 0))
    }

    @Test
    fun testKitExtrasBecomePrefs() {
        // The old IP and an unrelated key are seeded to show that an empty ipaddress extra removes
        // the stored IP while other keys stay.
        testKitPrefs.edit().putString("TocaTestKitIP", "old").putString("RenraTiaTestArray", "kept").commit()
        launch(Bundle().apply {
            putString("port", "8080")
            putString("ipaddress", "")
            putString("deviceid", "device-7")
        })
        // The port arrives as the string extra 8080 and is stored as an int.
        assertEquals(8080, testKitPrefs.getInt("TocaTestKitPort", 0))
        assertFalse(testKitPrefs.contains("TocaTestKitIP"))
        assertEquals("device-7", testKitPrefs.getString("TocaTestDeviceId", null))
        assertEquals("kept", testKitPrefs.getString("RenraTiaTestArray", null))
    }

    @Test
    fun analyticsStartWhenConfigured() {
        launch { putBoolean("enable_crashlytics", true); putString("mixpanel_token", "mp-token") }
        assertTrue(logged("Fabric", "with: Crashlytics"))
        // assertSame passes only if Mixpanel.instance is the very object the SDK returns for this
        // context and the configured token.
        assertSame(MixpanelAPI.getInstance(context, "mp-token", false), Mixpanel.instance)
    }

    @Test
    fun nothingStartsWithoutConfiguration() {
        // Pausing and resuming as well shows that the lifecycle hooks start nothing when every
        // token and switch is at its default.
        launch().apply { onPause(); onResume() }
        assertFalse(logged(RenraTiaMainActivity.TAG, "will init"))
        assertTrue(ShadowLog.getLogsForTag("Adjust").isEmpty())
    }

    @Test
    fun adjustFollowsTheActivity() {
        // With the production flag set, the Adjust log shows the production environment. onCreate
        // and onResume come from setup, and onPause comes from the explicit call.
        val activity = launch { putString("adjust_token", "adj-token"); putBoolean("adjust_production_environment", true) }
        assertTrue(logged("Adjust", "onCreate: token adj-token, environment production"))
        assertTrue(logged("Adjust", "onResume"))
        activity.onPause()
        assertTrue(logged("Adjust", "onPause"))
    }

    @Test
    fun skipInitLeavesOnlyAdjust() {
        gamePrefs.edit().putInt("level", 3).commit()
        // Skip-init with a port and two analytics switches set: prefs and test-kit stay untouched
        // and Crashlytics stays off, but Adjust starts, in sandbox because the production flag is
        // absent.
        launch(Bundle(skipInit).apply { putString("port", "8080") }) {
            putString("adjust_token", "adj-token")
            putBoolean("enable_crashlytics", true)
        }
        assertTrue(packagePrefs.all.isEmpty())
        assertFalse(testKitPrefs.contains("TocaTestKitPort"))
        assertFalse(logged("Fabric", "with"))
        assertTrue(logged("Adjust", "environment sandbox"))
    }

    @Test
    fun expansionFileLetsTheChainGoOn() {
        // The expansion lookup searches this directory for main.<version>.<package>.obb, and the
        // test package's version code is 0.
        val obbDir = File(Environment.getExternalStorageDirectory(), "Android/obb/${context.packageName}")
        obbDir.mkdirs()
        // An empty zip is enough, because ExpansionFragment only checks that the file opens.
        ZipOutputStream(File(obbDir, "main.0.${context.packageName}.obb").outputStream()).close()
        // After the licence result the expansion step completes on its own, so the container moves
        // on to the permissions step.
        val activity = launch { putBoolean("uses_apk_expansion", true) }.passLicence()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_container) is PermissionsFragment)
    }

    @Test
    fun missingExpansionFileStopsTheChain() {
        // Without the file the ExpansionFragment stays in the container, its Error message reaches
        // the launcher's error log, and no game is started.
        val activity = launch { putBoolean("uses_apk_expansion", true) }.passLicence()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_container) is ExpansionFragment)
        assertTrue(ShadowLog.getLogsForTag(RenraTiaMainActivity.TAG).any {
            it.type == Log.ERROR && it.msg.contains("No expansion file for version 0")
        })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun permissionsAreAskedAndTheAnswerEndsTheStep() {
        val activity = launch().passLicence()
        // Only READ_EXTERNAL_STORAGE is requested, because it is the one permission declared
        // dangerous in the Before hook and it is not granted.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_container) is PermissionsFragment)
        shadowOf(activity).clearNextStartedActivities() // the permission dialog

        // A grant result of 0 is PERMISSION_GRANTED, and the activity passes the answer on through
        // the EventBus to PermissionsFragment.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        shadowOf(Looper.getMainLooper()).idle()
        // Once the last step completes, the container is empty and the game activity has been
        // started.
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        assertEquals(RenraTiaGameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun grantedPermissionsStartTheGameWithTheLaunchExtras() {
        // With the permission already granted nothing is missing, so PermissionsFragment reports
        // at once and no request is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = launch(Bundle(skipInit).apply { putString("deviceid", "device-7") }).passLicence()
        assertNull(shadowOf(activity).lastRequestedPermission)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RenraTiaGameActivity::class.java.name, started.component!!.className)
        // The launch extras, skip-init and deviceid among them, are forwarded to the game intent.
        assertTrue(started.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false))
        assertEquals("device-7", started.getStringExtra("deviceid"))
        // The flags are compared as a whole, so the intent carries exactly these two and no
        // others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION, started.flags)
        // The launcher finishes itself once it has started the game.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedStateNeitherDoublesNorBreaksTheChain() {
        // recreate destroys the activity and builds a new one from saved state. Exactly one
        // fragment afterwards means the restored step is reused rather than a second one being
        // added.
        val controller = Robolectric.buildActivity(RenraTiaMainActivity::class.java).setup().recreate()
        assertEquals(1, controller.get().supportFragmentManager.fragments.size)

        // State is saved and the activity stopped before the licence result arrives; the result
        // must still move the chain on to permissions.
        controller.pause().saveInstanceState(Bundle()).stop()
        val activity = controller.get().passLicence()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_container) is PermissionsFragment)
    }

    /**
     * Keeps the last activity-result event it receives.
     */
    class ResultSubscriber {
        var event: Events.OnActivityResultEvent? = null

        @Subscribe
        fun onResult(event: Events.OnActivityResultEvent) {
            this.event = event
        }
    }

    @Test
    fun activityResultsAreHandedOn() {
        val subscriber = ResultSubscriber()
        EventBus.getDefault().register(subscriber)
        val data = Intent("picked")
        // Called directly; the subscriber must see the request code, result code and the same
        // Intent object.
        launch().onActivityResult(7, 1, data)
        EventBus.getDefault().unregister(subscriber)
        assertEquals(listOf(7, 1, data), subscriber.event!!.let { listOf(it.requestCode, it.resultCode, it.data) })
    }
}

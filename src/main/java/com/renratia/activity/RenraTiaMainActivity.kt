/*
 * Launcher activity that prepares app state, runs a chain of startup fragments in one container,
 * then hands off to the game activity. onCreate sets orientation and layout and loads
 * configuration. Unless the intent asks to skip it, it also copies old preferences, stores
 * test-kit extras and starts crash reporting and analytics. Adjust is set up whenever a token is
 * configured. The first fragment is added only on a fresh start, and each fragment reports back
 * through onFragmentComplete, which picks the next step from the result type, the API level and
 * the expansion-file setting. Activity and permission results are reposted as events on the
 * default EventBus.
 */
package com.renratia.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.OnAttributionChangedListener
import com.crashlytics.android.Crashlytics
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.tasks.Error
import com.renratia.activity.tasks.ExpansionComplete
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.FragmentResult
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.activity.tasks.OnFragmentResultListener
import com.renratia.activity.tasks.PermissionsComplete
import com.renratia.activity.tasks.PermissionsFragment
import com.renratia.events.Events
import com.renratia.extensions.isInteger
import com.renratia.plugin.Mixpanel
import com.renratia.utils.ResourceUtil
import com.renratia.utils.ScreenOrientationManager

import io.fabric.sdk.android.Fabric

import org.greenrobot.eventbus.EventBus

class RenraTiaMainActivity : AppCompatActivity(), OnFragmentResultListener {

    companion object {
        val TAG = "RenraTiaMainActivity"
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onCreate()")

        ScreenOrientationManager.setScreenOrientation(this)

        setContentView(R.layout.main)
        // Runs before any TocaConfiguration value below is read, including the Adjust token
        // checked a few lines down.
        TocaConfiguration.init(this)

        // When the skip extra is true, preference copying, test-kit setup and analytics are all
        // skipped, but Adjust is still set up if a token exists.
        if (intent.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false).not() ) {

            initPlayerPrefs()
            initTestKit()

            initAnalytics()
        }
        if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty()) {
            initAdjust()
        }
        super.onCreate(savedInstanceState)

        // The license check is always the first step of the startup chain that onFragmentComplete
        // drives. A recreated activity gets its step back from the saved state instead.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.main_container, LicenseFragment.newInstance())
                    .commitAllowingStateLoss()
        }
    }

    /**
     * Pauses Adjust only under the same non-empty-token condition that gates initAdjust, and only
     * while the SDK reports itself enabled.
     */
    public override fun onPause() {
        super.onPause()

        if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty()) {
            if (Adjust.isEnabled()) {
                Adjust.onPause()
            }
        }
    }

    public override fun onResume() {
        super.onResume()

        if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty()) {
            if (Adjust.isEnabled()) {
                Adjust.onResume()
            }
        }
    }

    /**
     * Chooses the production or sandbox environment from the configuration flag; attribution
     * changes are only logged.
     */
    private fun initAdjust() {
        val config: AdjustConfig = AdjustConfig(
                this,
                TocaConfiguration.ADJUST_TOKEN,
                if (TocaConfiguration.ADJUST_PRODUCTION_ENVIRONMENT) AdjustConfig.ENVIRONMENT_PRODUCTION else AdjustConfig.ENVIRONMENT_SANDBOX)

        config.setOnAttributionChangedListener(OnAttributionChangedListener { attribution ->
            Logging.log(TAG, "onAttributionChanged: $attribution")
        })
        Adjust.onCreate(config)
    }

    /**
     * For each preference key, reads the intent extra named by the map value. An extra "port" of
     * "8080" is stored as Int 8080 under TocaTestKitPort, a blank extra removes the key, and any
     * other text is stored as a String. A missing extra leaves the stored value as it was.
     */
    private fun initTestKit() {
        Logging.log(TAG, "initTestKit")
        val sharedPreferences: SharedPreferences =
                applicationContext.getSharedPreferences(ResourceUtil.getSharedPreferenceName(this), Context.MODE_PRIVATE)
        val map: Map<String, String> = mapOf("RenraTiaTestArray" to "automatedtest",
                "TocaTestKitIP" to "ipaddress",
                "TocaTestKitPort" to "port",
                "TocaTestDeviceId" to "deviceid")
        for((k,v) in map) {
            val stringExtra = intent.getStringExtra(v)
            if (stringExtra != null) {
                if (stringExtra.isInteger()) {
                    sharedPreferences.edit().putInt(
                            k, stringExtra.toInt()
                    ).apply()
                } else if (stringExtra.isBlank()) {
                    sharedPreferences.edit().remove(k).apply()
                } else {
                    sharedPreferences.edit().putString(k, stringExtra).apply()
                }
            } else {
                Logging.log(TAG, "No string extra for $v")
            }
        }

    }

    /**
     * The lint suppression covers the synchronous commit() at the end of this method.
     */
    @SuppressLint("ApplySharedPref")
    private fun initPlayerPrefs() {
        Logging.log(TAG, "initPlayerPrefs()")
        // Copy preferences from RenraTiaGameActivity to package preferences

        val packageSharedPrefs: SharedPreferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)

        // If package preferences are already set -> Do nothing
        if (packageSharedPrefs.all.isNotEmpty()) {
            return
        }

        val editor = packageSharedPrefs.edit()
        val sharedPrefs: SharedPreferences = getSharedPreferences(RenraTiaGameActivity::class.java.simpleName, Context.MODE_PRIVATE)

        val keys: Map<String, *> = sharedPrefs.all
        for ((key, value) in keys) {
            // Only Int, Float and String values are copied; Boolean, Long and string-set entries
            // are dropped silently.
            when (value) {
                is Int -> editor.putInt(key, value)
                is Float -> editor.putFloat(key, value)
                is String -> editor.putString(key, value)
            }
        }

        editor.commit()
    }

    private fun initAnalytics() {
        Logging.log(TAG, "initAnalytics")

        // Crashlytics starts only when the configuration flag is set, and Mixpanel only when its
        // token has non-whitespace text.
        if (TocaConfiguration.ENABLE_CRASHLYTICS) {
            Logging.log(TAG, "will init fabric...")
            Fabric.with(this, Crashlytics())
        }

        if (!TocaConfiguration.MIXPANEL_TOKEN.isBlank()) {
            Logging.log(TAG, "will init mixpanel")
                Mixpanel.initializeMixPanelWithToken(this, TocaConfiguration.MIXPANEL_TOKEN)
        }
    }

    override public fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The event is posted after super has dispatched the result, carrying the same request
        // code, result code and data.
        EventBus.getDefault().post(Events.OnActivityResultEvent(requestCode, resultCode, data))
    }

    /**
     * Starts the game activity after it's loaded everything that it needs.
     */
    private fun startGameActivity() {
        Logging.log(TAG, "startGameActivity")

        val intent: Intent = Intent(this, RenraTiaGameActivity::class.java)

        // CLEAR_TOP together with NO_ANIMATION makes the switch to the game activity happen
        // without a transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        // This activity's extras, including any skip-init flag, are passed on unchanged to the
        // game activity.
        val extras = getIntent().getExtras()
        if (extras != null) {
            intent.putExtras(extras)
        }
        Logging.log(TAG, "starting activity")
        startActivity(intent)
        // Finishing removes this launcher from the back stack; the isFinishing check avoids a
        // second finish call.
        if (!isFinishing) {
            finish()
        }
    }


    /**
     * Advances the startup chain: license, then expansion check if USES_APK_EXPANSION, then
     * permissions on API 23 and up, then the game. For example, on API 21 without expansion files,
     * LicenseComplete starts the game directly. An Error result is only logged, so the chain stops
     * on the current fragment.
     */
    override fun onFragmentComplete(result: FragmentResult) {
        Logging.log(TAG, "onFragmentComplete")

        val permissionsNeeded: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        val expansionsFileNeeded: Boolean = TocaConfiguration.USES_APK_EXPANSION


        fun switchToFragment(frag: Fragment) {
                val ft: FragmentTransaction = supportFragmentManager.beginTransaction()

                ft.replace(R.id.main_container, frag)

                // Each replaced step is kept on the back stack, so Back returns to the previous
                // step's fragment.
                ft.addToBackStack(null)

                // The step may finish after the activity state has been saved, when a plain commit
                // would throw.
                ft.commitAllowingStateLoss()
            }


        when (result) {

            is LicenseComplete -> {
                if (expansionsFileNeeded) {
                    switchToFragment(ExpansionFragment.newInstance())
                } else if (permissionsNeeded) {
                    switchToFragment(PermissionsFragment.newInstance())
                } else {
                    startGameActivity()
                }
            }

            is ExpansionComplete -> {
                Logging.log(TAG, "Expansion check complete")

                if (permissionsNeeded ) {
                    switchToFragment(PermissionsFragment.newInstance())
                } else {
                    startGameActivity()
                }
            }

            is PermissionsComplete -> {
                Logging.log(TAG, "Permission check complete")

                // The permissions fragment is removed from the container before the game activity
                // is started.
                val currentFragment = supportFragmentManager.findFragmentById(R.id.main_container)

                if (currentFragment != null) {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.remove(currentFragment)
                    transaction.commitAllowingStateLoss()
                }

                startGameActivity()
            }

            is Error -> {
                Logging.logError(TAG, "An exception occurred: ${result.msg}")
            }
        }
    }

    /**
     * Forwards the request code, permissions and grant results unchanged as an event.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logging.log(TAG, "onRequestPermissionsResult($requestCode, ${permissions.size} perms, ${grantResults.size} grants")
        EventBus.getDefault().post(Events.OnRequestPermissionsResultEvent(requestCode, permissions, grantResults))
    }
}

/*
 * A startup-chain step. It takes every permission the manifest requests and keeps those whose base
 * protection level is dangerous and that are not yet granted. If none remain, it reports
 * PermissionsComplete at once; otherwise it asks the system for them under REQUEST_CODE. Its
 * EventBus subscription lasts from onCreate to onDestroy, which is the window in which the answer
 * can reach it.
 */
package com.renratia.activity.tasks

import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import com.renratia.Logging
import com.renratia.events.Events
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Asks for the manifest's dangerous permissions that are not granted yet. The activity hands the
 * answer on over the EventBus; whatever it is, the step is complete.
 */
class PermissionsFragment : Fragment() {

    companion object {
        val TAG = "PermissionsFragment"
        const val REQUEST_CODE = 1001

        fun newInstance() = PermissionsFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering comes first, so the subscriber is in place before any request is made.
        EventBus.getDefault().register(this)
        val activity = requireActivity()
        val pm = activity.packageManager
        val requested = pm.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions ?: emptyArray()
        val missing = requested.filter {
            isDangerous(pm, it) &&
                    ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            report(PermissionsComplete)
        } else {
            Logging.log(TAG, "Requesting $missing")
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onRequestPermissionsResult(event: Events.OnRequestPermissionsResultEvent) {
        // Answers to other requests posted on the same bus carry other codes and are ignored, so
        // only the reply to this fragment's own request ends the step.
        if (event.requestCode == REQUEST_CODE) {
            Logging.log(TAG, "Answered: ${event.permissions.toList()} ${event.grantResults.toList()}")
            report(PermissionsComplete)
        }
    }

    private fun isDangerous(pm: PackageManager, permission: String): Boolean = try {
        // The base mask drops any extra flag bits above the base level, so a dangerous permission
        // that also carries flags still compares equal to PROTECTION_DANGEROUS.
        pm.getPermissionInfo(permission, 0).protectionLevel and
                PermissionInfo.PROTECTION_MASK_BASE == PermissionInfo.PROTECTION_DANGEROUS
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

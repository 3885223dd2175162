/*
 * A startup-chain step that starts a Play licensing check when it is created. It reports
 * LicenseComplete on allow, or an Error that carries the client's reason code on dontAllow.
 */
package com.renratia.activity.tasks

import android.os.Bundle
import android.support.v4.app.Fragment
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.renratia.Logging

/**
 * Asks the Play licensing client whether this install is licensed.
 */
class LicenseFragment : Fragment(), LicenseCheckerCallback {

    companion object {
        val TAG = "LicenseFragment"

        fun newInstance() = LicenseFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logging.log(TAG, "Checking licence")
        LicenseChecker(requireContext()).checkAccess(this)
    }

    // The client may answer on another thread.
    override fun allow(reason: Int) {
        // activity is null once the fragment is detached, so an answer that arrives late is
        // dropped instead of reaching a listener that no longer exists.
        activity?.runOnUiThread { report(LicenseComplete) }
    }

    override fun dontAllow(reason: Int) {
        activity?.runOnUiThread { report(Error("Licence refused, reason $reason")) }
    }
}

/*
 * A startup-chain step. As soon as it is created, it looks up the main expansion zip for the
 * installed version code. It reports ExpansionComplete to the host activity if the file opens, or
 * an Error that names the version or the read failure.
 */
package com.renratia.activity.tasks

import android.os.Bundle
import android.support.v4.app.Fragment
import com.android.vending.expansion.zipfile.APKExpansionSupport
import java.io.IOException

/**
 * Checks that the expansion file for this version is on the device.
 */
class ExpansionFragment : Fragment() {

    companion object {
        fun newInstance() = ExpansionFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = requireContext()
        val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        report(try {
            // Main version is the app's own version code and patch version is 0. A null result
            // means no file exists for that pair, for example version 0 in the tests.
            if (APKExpansionSupport.getAPKExpansionZipFile(context, versionCode, 0) != null) {
                ExpansionComplete
            } else {
                Error("No expansion file for version $versionCode")
            }
        } catch (e: IOException) {
            Error("Expansion file unreadable: ${e.message}")
        })
    }
}

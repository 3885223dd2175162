package com.renratia.activity.tasks

import android.support.v4.app.Fragment

/** What a step of the startup chain reports to the activity that hosts it. */
sealed class FragmentResult

object LicenseComplete : FragmentResult()

object ExpansionComplete : FragmentResult()

object PermissionsComplete : FragmentResult()

class Error(val msg: String) : FragmentResult()

interface OnFragmentResultListener {
    fun onFragmentComplete(result: FragmentResult)
}

internal fun Fragment.report(result: FragmentResult) {
    (activity as OnFragmentResultListener).onFragmentComplete(result)
}

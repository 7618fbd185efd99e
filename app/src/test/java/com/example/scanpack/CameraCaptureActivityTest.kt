package com.example.scanpack

import android.app.Activity
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraCaptureActivityTest {

    @Test
    fun closeWithNothingTakenCancels() {
        val activity = Robolectric.buildActivity(CameraCaptureActivity::class.java).setup().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonDone).visibility)
        activity.findViewById<View>(R.id.buttonClose).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}

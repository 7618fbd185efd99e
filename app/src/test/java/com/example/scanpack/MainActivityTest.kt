/*
 * Robolectric test of the shipment screen, from camera result to saved record. Camera permission
 * is granted first, so the camera button starts CameraCaptureActivity directly. A result with two
 * paths and timestamps is fed back through the shadow, and Save is then pressed.
 */
package com.example.scanpack

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun aCameraResultBecomesPendingPhotosAndSaveListsOnePendingRecord() {
        forgetDatabase()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // ViewModelProvider on the same activity returns the activity's own view model, so its
        // photos can be checked directly.
        val viewModel = ViewModelProvider(activity)[ShipmentViewModel::class.java]
        activity.findViewById<EditText>(R.id.editWaybill).setText("W1")
        activity.findViewById<EditText>(R.id.editProductName).setText("茶叶")

        activity.findViewById<View>(R.id.buttonCamera).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraCaptureActivity::class.java.name, started.intent.component!!.className)
        // The paths are not in alphabetical order. The view model must keep them as received, each
        // paired with the timestamp at the same index.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent()
            .putStringArrayListExtra(CameraCaptureActivity.EXTRA_PHOTO_PATHS, arrayListOf("/p/b.jpg", "/p/a.jpg"))
            .putExtra(CameraCaptureActivity.EXTRA_PHOTO_TIMESTAMPS, longArrayOf(1, 2)))
        assertEquals(listOf(GalleryItem("/p/b.jpg", 1), GalleryItem("/p/a.jpg", 2)), viewModel.photos.value)
        assertEquals(2, activity.findViewById<ListView>(R.id.listPhotos).adapter.count)

        activity.findViewById<View>(R.id.buttonSave).performClick()
        val records = activity.findViewById<ListView>(R.id.listRecords).adapter
        // The save completes off the main thread. Idling until the observed record list has one
        // row lets Room's LiveData deliver it.
        waitUntil { records.count == 1 }
        assertEquals("W1  茶叶  PENDING", records.getItem(0))
        // A successful save empties the pending photos.
        assertEquals(emptyList<GalleryItem>(), viewModel.photos.value)
        assertEquals("记录保存成功，本地存档完成。", activity.findViewById<TextView>(R.id.textStatus).text.toString())
    }
}

/*
 * Robolectric tests of the camera screen, run against StubCamera so that CameraX captures
 * solid-colour frames. setUp installs StubCamera, builds the activity through resume and waits for
 * the camera provider. Each test then presses buttons and uses waitUntil for work that CameraX and
 * the activity finish on other threads. The observed results are the thumbnail strip, the files in
 * filesDir, the labels and the returned Intent: one thumbnail and one file per kept photo.
 */
package com.example.scanpack

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import com.example.scanpack.stubs.StubCamera
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraCaptureActivityTest {

    private lateinit var activity: CameraCaptureActivity
    private val strip get() = activity.findViewById<LinearLayout>(R.id.thumbnailStrip)
    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Capture file names carry the date and time, so sorting them gives capture order.
     */
    private fun photos() = activity.filesDir.listFiles()!!.map { it.name }.sorted()
    /**
     * A photo counts as stamped when the pixel at x 2, two rows above the bottom, is more than 60
     * levels less blue than the frame colour, meaning a dark bar covers the bottom. It is false
     * while the file does not decode yet.
     */
    private fun stamped(path: String) =
        BitmapFactory.decodeFile(path)?.let { Color.blue(it.getPixel(2, it.height - 2)) < Color.blue(StubCamera.color) - 60 } == true

    @Before
    fun setUp() {
        StubCamera.install()
        activity = Robolectric.buildActivity(CameraCaptureActivity::class.java).setup().get()
        // CameraX binds asynchronously. Waiting for the provider future and then idling the main
        // looper lets the activity finish binding before any press.
        waitUntil { ProcessCameraProvider.getInstance(activity).isDone }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pressCapture() = view(R.id.buttonCapture).performClick()

    /**
     * Waits for exactly one more thumbnail, so consecutive calls never overlap.
     */
    private fun takePhoto() {
        val count = strip.childCount
        pressCapture()
        waitUntil { strip.childCount == count + 1 }
    }

    @Test
    fun takesSeveralPhotosIgnoringAPressWhileOneIsInFlight() {
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(5) // both shots in one second
        // The second press arrives while the first capture is still in flight and must be dropped,
        // leaving one thumbnail.
        pressCapture()
        pressCapture()
        waitUntil { strip.childCount == 1 }
        takePhoto()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, strip.childCount)
        // The regex accepts a name with or without _1. Two distinct files taken within one second
        // can therefore only differ by that suffix.
        assertEquals(2, photos().count { it.matches(Regex("""capture_\d{4}-\d\d-\d\d_\d\d-\d\d-\d\d(_1)?\.jpg""")) })
        // The count label and the Done button both show the number of kept photos.
        assertEquals(listOf("已拍 2 张", "完成拍摄(2)"), listOf(text(R.id.textPhotoCount), text(R.id.buttonDone)))
    }

    /**
     * NATIVE graphics mode makes Robolectric decode and draw real pixels, which the colour checks
     * on the saved JPEG need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aSavedPhotoGetsADarkBarWithItsTime() {
        takePhoto()
        val file = activity.filesDir.listFiles()!!.single()
        // The time bar can land on the file after the thumbnail appears, so the test waits for it
        // before reading pixels.
        waitUntil { stamped(file.path) }
        val bitmap = BitmapFactory.decodeFile(file.path)
        // The top of the image keeps the frame colour, within 8 levels of blue after JPEG
        // compression.
        assertEquals(Color.blue(StubCamera.color).toFloat(), Color.blue(bitmap.getPixel(2, 2)).toFloat(), 8f)
        // Samples the row 4% of the height above the bottom. For a 480-pixel-high image that is
        // row 480 − 19 = 461, inside the bar where the white time text is expected.
        val barRow = (0 until bitmap.width).map { bitmap.getPixel(it, bitmap.height - (bitmap.height * 0.04f).toInt()) }
        assertTrue("the time is drawn in white", barRow.any { Color.red(it) > 200 && Color.green(it) > 200 })
    }

    @Test
    fun deletingPhotosRemovesTheirFilesAndRenumbersTheStrip() {
        takePhoto()
        takePhoto()
        // photos() is sorted, so index 1 is the second capture. Child 1 of a thumbnail's
        // FrameLayout is its delete control, and deleting the first thumbnail must leave only that
        // second file.
        val second = photos()[1]
        (strip.getChildAt(0) as FrameLayout).getChildAt(1).performClick()
        waitUntil { photos() == listOf(second) }
        assertEquals(listOf(1, "已拍 1 张"), listOf(strip.childCount, text(R.id.textPhotoCount)))
        (strip.getChildAt(0) as FrameLayout).getChildAt(1).performClick()
        waitUntil { photos().isEmpty() }
        // With no photos left, the count, the Done button and the thumbnail scroller are all
        // hidden.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE),
            listOf(R.id.textPhotoCount, R.id.buttonDone, R.id.thumbnailScroll).map { view(it).visibility })
    }

    @Test
    fun flashSwitchesItsIconAndRebindsTheCapture() {
        // Each flash press toggles between on and off, swaps the icon and rebinds the capture, so
        // StubCamera's control receives the new mode. The photo taken after each switch checks
        // that capture still works.
        val flash = view(R.id.buttonFlash) as ImageButton
        flash.performClick()
        assertEquals(android.R.drawable.ic_lock_idle_charging, shadowOf(flash.drawable).createdFromResId)
        assertEquals(ImageCapture.FLASH_MODE_ON, StubCamera.flashMode)
        takePhoto()
        flash.performClick()
        assertEquals(android.R.drawable.ic_lock_idle_low_battery, shadowOf(flash.drawable).createdFromResId)
        assertEquals(ImageCapture.FLASH_MODE_OFF, StubCamera.flashMode)
        takePhoto()
    }

    @Test
    fun aPressBeforeTheCameraIsBoundIsIgnored() {
        // Builds the activity only through create, so capture is pressed before any camera is
        // bound. That press must not stop the capture made after resume.
        val controller = Robolectric.buildActivity(CameraCaptureActivity::class.java).create()
        activity = controller.get()
        pressCapture()
        controller.start().resume().visible()
        takePhoto()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun doneReturnsThePathsAndTimestampsInCaptureOrder() {
        val before = System.currentTimeMillis()
        takePhoto()
        // Holds the background thread, so the next watermark is still queued at Done.
        val gate = CountDownLatch(1)
        (CameraCaptureActivity::class.java.getDeclaredField("bgExecutor").apply { isAccessible = true }
            .get(activity) as Executor).execute { gate.await() }
        takePhoto()
        // Done is pressed while the second time bar is still held behind the gate. The stamped
        // check on every returned path shows the result was delivered only after that work
        // finished.
        view(R.id.buttonDone).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        gate.countDown()
        waitUntil { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val paths = result.getStringArrayListExtra(CameraCaptureActivity.EXTRA_PHOTO_PATHS)!!
        // Returned paths are in capture order, which equals the sorted file order.
        assertEquals(photos().map { File(activity.filesDir, it).path }, paths)
        assertTrue("returned only once stamped", paths.all { stamped(it) })
        val timestamps = result.getLongArrayExtra(CameraCaptureActivity.EXTRA_PHOTO_TIMESTAMPS)!!
        // Timestamps are no earlier than the test start and strictly increase with capture order.
        assertTrue(before <= timestamps[0] && timestamps[0] < timestamps[1])
    }

    @Test
    fun closeWithNothingTakenCancels() {
        view(R.id.buttonClose).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun aCaptureThatCannotBeSavedShowsAnErrorAndTheNextOneRuns() {
        // Replacing filesDir with a plain file makes saving the capture fail.
        val dir = activity.filesDir
        dir.deleteRecursively()
        dir.writeText("not a folder")
        pressCapture()
        waitUntil { ShadowToast.getLatestToast() != null }
        val toast = ShadowToast.getLatestToast()
        // The failure is shown as a TopToast: a TextView starting with the error prefix, placed at
        // the top.
        assertTrue((toast.view as TextView).text.startsWith("拍照失败: "))
        assertEquals(Gravity.TOP, toast.gravity and Gravity.VERTICAL_GRAVITY_MASK)
        // Once the folder is restored, the next capture must succeed, so a failed capture does not
        // leave the screen stuck.
        dir.delete()
        dir.mkdir()
        takePhoto()
    }
}

/*
 * Tests ShipmentViewModel's pending photo list, local save, save-and-upload and sync against a
 * MockWebServer, which answers requests with queued bodies in order. setUp drops the database
 * singleton, points ApiClient at the server and sets the device id that uploads carry. Helpers
 * turn the view model's callbacks and LiveData into plain values by idling the main looper until
 * they arrive. progress collects every upload progress pair across a whole test.
 */
package com.example.scanpack

import android.provider.Settings
import androidx.lifecycle.Observer
import com.example.scanpack.data.ShipmentRecord
import com.example.scanpack.network.ApiClient
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShipmentViewModelTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var vm: ShipmentViewModel
    private val progress = mutableListOf<Pair<Int, Int>>()

    @Before
    fun setUp() {
        forgetDatabase()
        server.start()
        // Setting baseUrl rebuilds ApiClient.apiService for this server's URL.
        ApiClient.baseUrl = server.url("/").toString()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        vm = ShipmentViewModel(app)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun records(): List<ShipmentRecord> {
        var list: List<ShipmentRecord>? = null
        // Observes only until the first value arrives and then removes the observer, so each call
        // reads a fresh snapshot.
        val observer = Observer<List<ShipmentRecord>> { list = it }
        vm.getAllRecords().observeForever(observer)
        waitUntil { list != null }
        vm.getAllRecords().removeObserver(observer)
        return list!!
    }

    /**
     * Each entry reads as waybill, status and cloud id, e.g. "W1 SYNCED 42", newest record first.
     */
    private fun statuses() = records().map { "${it.waybill} ${it.syncStatus} ${it.cloudId}" }

    private fun save(waybill: String, items: List<GalleryItem> = emptyList(), upload: Boolean = false): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        val callback = { ok: Boolean, message: String -> result = ok to message }
        // Only the upload path reports progress. The plain save stores note 易碎, while the upload
        // sends an empty note.
        if (upload) vm.saveAndUploadShipment(waybill, "茶叶", "", items, { c, t -> progress += c to t }, callback)
        else vm.saveShipment(waybill, "茶叶", "易碎", items, callback)
        waitUntil { result != null }
        return result!!
    }

    private fun photo(name: String) = File(app.filesDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }.path

    /**
     * Each body answers one request, in the order queued.
     */
    private fun reply(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }

    @Test
    fun pendingPhotosAreAddedRemovedAndMoved() {
        listOf("a", "b", "c").forEachIndexed { i, p -> vm.addPhoto(p, i.toLong()) }
        // Trace: a,b,c, moving 2 to 0, gives c,a,b. Removing 1 gives c,b. Removing 2 and then
        // moving 0 to 2 are out of range and change nothing, leaving c,b.
        vm.movePhoto(2, 0)
        vm.removePhoto(1)
        vm.removePhoto(2)
        vm.movePhoto(0, 2)
        assertEquals(listOf(GalleryItem("c", 2), GalleryItem("b", 1)), vm.photos.value)
    }

    @Test
    fun saveKeepsAPendingRecordAndClearsThePhotos() {
        vm.addPhoto("/p/a.jpg", 1)
        assertEquals(true to "记录保存成功，本地存档完成。", save("W1", vm.photos.value!!))
        assertEquals(emptyList<GalleryItem>(), vm.photos.value)
        val r = records().single()
        // The waybill is also stored as the barcode.
        assertEquals(listOf("W1", "W1", "茶叶", "易碎", listOf("/p/a.jpg"), "PENDING"),
            listOf(r.waybill, r.barcode, r.productName, r.note, r.photoUris, r.syncStatus))
    }

    @Test
    fun saveAndUploadSendsThePhotosThenTheShipmentAndMarksItSynced() {
        reply("""{"success":true,"data":{"photoUrl":"http://srv/1.jpg"}}""", """{"success":true,"data":{"photoUrl":"http://srv/2.jpg"}}""",
            """{"success":true,"data":{"id":42}}""")
        // The missing /gone.jpg is skipped without a request, so only two photos reach the server.
        // Progress still counts four steps, one per item plus the shipment.
        val items = listOf(GalleryItem(photo("p1.jpg"), 1), GalleryItem("/gone.jpg", 2), GalleryItem(photo("p2.jpg"), 3))
        assertEquals(true to "云端同步完成！", save("W1", items, upload = true))
        assertEquals(listOf(1 to 4, 2 to 4, 3 to 4, 4 to 4), progress)
        assertTrue(server.takeRequest().body.readUtf8().contains("""name="photo"; filename="p1.jpg""""))
        server.takeRequest()
        val shipment = server.takeRequest().body.readUtf8()
        assertTrue(shipment, shipment.contains(""""barcode":"W1","productName":"茶叶""""))
        // The shipment lists the uploaded URLs in order and the device id set through
        // Settings.Secure.ANDROID_ID.
        assertTrue(shipment, shipment.contains(""""photoUrls":["http://srv/1.jpg","http://srv/2.jpg"],"deviceId":"device-1""""))
        // The server's id 42 becomes the record's cloudId.
        assertEquals(listOf("W1 SYNCED 42"), statuses())
    }

    @Test
    fun aRefusedOrFailingUploadMarksTheRecordFailed() {
        reply("""{"success":false,"message":"waybill is empty"}""")
        // A refused shipment gives the generic message, not the server's own message text.
        assertEquals(false to "服务器上传异常，请稍后重试", save("", upload = true))
        reply("""{"success":false}""")
        assertEquals(false to "服务器上传异常：照片上传失败", save("W1", listOf(GalleryItem(photo("p.jpg"), 1)), upload = true))
        // Two requests in all: the refused photo ends the second save before any shipment request
        // is sent.
        assertEquals(2, server.requestCount)
        // With the server shut down the connection fails, which also marks the record FAILED and
        // gives a message with the error prefix.
        server.shutdown()
        val (ok, message) = save("W2", upload = true)
        assertEquals(false, ok)
        assertTrue(message, message.startsWith("服务器上传异常："))
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 2, 1 to 1), progress)
        // Every attempt left a FAILED record with no cloudId, listed newest first.
        assertEquals(listOf("W2 FAILED null", "W1 FAILED null", " FAILED null"), statuses())
    }

    @Test
    fun syncUploadsEveryUnsyncedRecordAndReportsTheCounts() {
        save("W1", listOf(GalleryItem(photo("p1.jpg"), 1)))
        save("W2")
        // First sync: W1's photo and W2's shipment are refused, giving 0 synced and 2 failed. The
        // second sync resends both: W1's photo and shipment (id 7), then W2's shipment (id 8),
        // giving 2 and 0. The third sync finds nothing unsynced and reports no progress.
        reply("""{"success":false}""", """{"success":false}""", """{"success":true,"data":{"photoUrl":"http://srv/1.jpg"}}""",
            """{"success":true,"data":{"id":7}}""", """{"success":true,"data":{"id":8}}""")
        val completions = mutableListOf<Pair<Int, Int>>()
        repeat(3) {
            vm.syncUnsyncedRecords({ c, t -> progress += c to t }) { s, f -> completions += s to f }
            waitUntil { completions.size == it + 1 }
        }
        // A rejected photo or shipment fails its record, which is sent again.
        assertEquals(listOf(0 to 2, 2 to 0, 0 to 0), completions)
        // Progress counts records, not photos: two steps out of 2 for each of the first two syncs.
        assertEquals(listOf(1 to 2, 2 to 2, 1 to 2, 2 to 2), progress)
        // Skips the first sync's two requests and the second sync's photo, so the next request is
        // W1's shipment.
        repeat(3) { server.takeRequest() }
        assertTrue(server.takeRequest().body.readUtf8().contains(""""photoUrls":["http://srv/1.jpg"]"""))
        // W2 is listed first because it was saved later.
        assertEquals(listOf("W2 SYNCED 8", "W1 SYNCED 7"), statuses())
    }
}

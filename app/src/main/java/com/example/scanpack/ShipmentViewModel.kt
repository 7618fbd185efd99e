/*
 * A view model that holds the list of photos being taken for one shipment, saves shipments through
 * the DAO and sends them to the server through ApiClient. The photo list lives in a LiveData that
 * the add, remove and move methods replace with a new list on each change. saveShipment and
 * saveAndUploadShipment both insert a PENDING record first. The upload path then sends each photo
 * as multipart, sends the shipment with the returned URLs, and records SYNCED or FAILED on the
 * saved row. syncUnsyncedRecords repeats the same photo-then-shipment sequence for every record
 * the DAO reports as unsynced.
 */
package com.example.scanpack

import android.app.Application
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.example.scanpack.data.AppDatabase
import com.example.scanpack.data.ShipmentDao
import com.example.scanpack.data.ShipmentRecord
import com.example.scanpack.network.ApiClient
import com.example.scanpack.network.ShipmentUploadRequest
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Every coroutine here runs in viewModelScope, which uses the main dispatcher, so the callbacks
 * run on the main thread and clearPhotos can set LiveData values directly.
 */
class ShipmentViewModel(application: Application) : AndroidViewModel(application) {

    val shipmentDao = AppDatabase.getInstance(application).shipmentDao()

    // ===== 拍照列表状态（增删改） =====
    private val _photos = MutableLiveData<List<GalleryItem>>(emptyList())
    val photos: LiveData<List<GalleryItem>> = _photos

    /**
     * The default timestamp is evaluated at each call, so omitting it stamps the photo with the
     * time it was added.
     */
    fun addPhoto(path: String, timestamp: Long = System.currentTimeMillis()) {
        val current = _photos.value ?: emptyList()
        // Appending builds a new list instead of changing the old one, so observers always receive
        // a fresh instance.
        _photos.value = current + GalleryItem(path, timestamp)
    }

    fun removePhoto(pos: Int) {
        val list = (_photos.value ?: emptyList()).toMutableList()
        // An index outside the list is ignored and no new value is emitted.
        if (pos in list.indices) {
            list.removeAt(pos)
            _photos.value = list
        }
    }

    fun movePhoto(from: Int, to: Int) {
        val list = (_photos.value ?: emptyList()).toMutableList()
        // Both indices are checked against the original size, and `to` is applied to the list
        // after removal; for example, [A,B,C] with from=0 and to=2 becomes [B,C] and then [B,C,A].
        if (from in list.indices && to in list.indices) {
            val item = list.removeAt(from)
            list.add(to, item)
            _photos.value = list
        }
    }

    fun clearPhotos() {
        _photos.value = emptyList()
    }

    // ===== 获取本地记录列表 =====
    fun getAllRecords(): LiveData<List<ShipmentRecord>> = shipmentDao.getAllLive()

    // ===== 单条保存本地 =====
    fun saveShipment(
        waybill: String,
        productName: String,
        note: String,
        galleryItems: List<GalleryItem>,
        callback: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val paths = galleryItems.map { it.path }
                val record = ShipmentRecord(
                    waybill = waybill,
                    barcode = waybill,
                    productName = productName,
                    note = note,
                    photoUris = paths,
                    syncStatus = "PENDING"
                )
                shipmentDao.insert(record)
                // The callback is wrapped on its own, so an exception it throws is only logged:
                // clearPhotos still runs and the failure callback is not called after a success.
                try {
                    callback(true, "记录保存成功，本地存档完成。")
                } catch (e: Exception) {
                    Log.e("ShipmentVM", "saveShipment callback crash", e)
                }
                // The photo list is cleared only after the insert succeeds; if the insert throws,
                // the captured photos are kept.
                clearPhotos()
            } catch (e: Exception) {
                try {
                    callback(false, "保存失败：${e.message}")
                } catch (ex: Exception) {
                    Log.e("ShipmentVM", "saveShipment error callback crash", ex)
                }
            }
        }
    }

    // ===== 一键式：保存本地并立即上传云端 =====
    fun saveAndUploadShipment(
        waybill: String,
        productName: String,
        note: String,
        galleryItems: List<GalleryItem>,
        onProgress: (current: Int, total: Int) -> Unit,
        callback: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val paths = galleryItems.map { it.path }
                val record = ShipmentRecord(
                    waybill = waybill,
                    barcode = waybill,
                    productName = productName,
                    note = note,
                    photoUris = paths,
                    syncStatus = "PENDING"
                )
                // The row is stored before any network work, and the returned id is what each
                // later status update targets.
                val localId = shipmentDao.insert(record)

                // The extra step is the shipment request; with 3 photos, progress reports 1/4, 2/4
                // and 3/4 before each photo, then 4/4 once the shipment step ends.
                val totalItems = galleryItems.size + 1
                var processedCount = 0
                val uploadedPhotoUrls = mutableListOf<String>()

                for (item in galleryItems) {
                    processedCount++
                    onProgress(processedCount, totalItems)
                    try {
                        val file = File(item.path)
                        if (file.exists()) {
                            val requestFile = file.asRequestBody("image/jpeg".toMediaType())
                            val multipartBody = MultipartBody.Part.createFormData("photo", file.name, requestFile)
                            val response = ApiClient.apiService.uploadPhoto(multipartBody)
                            if (response.isSuccessful && response.body()?.success == true) {
                                // A failed or rejected photo upload falls back to the local path,
                                // which stops the shipment request below; a missing file adds
                                // nothing, so the list may be shorter than the photo count.
                                uploadedPhotoUrls.add(response.body()?.data?.photoUrl ?: item.path)
                            } else {
                                uploadedPhotoUrls.add(item.path)
                            }
                        }
                    } catch (e: Exception) {
                        uploadedPhotoUrls.add(item.path)
                    }
                }

                // When the system returns no ANDROID_ID, a fixed fallback string is sent in its
                // place.
                val deviceId = Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
                val uploadRequest = ShipmentUploadRequest(
                    waybill = waybill,
                    barcode = waybill,
                    productName = productName,
                    note = note,
                    timestamp = record.timestamp,
                    photoUrls = uploadedPhotoUrls,
                    deviceId = deviceId
                )

                // 照片未上传、上传请求及其后的状态更新出错时按上传失败处理
                try {
                    // For example, if two photos are sent and the second is rejected, the list
                    // becomes [url1, local path of the second], so check throws an
                    // IllegalStateException. The catch below then marks the row FAILED and reports
                    // "服务器上传异常：照片上传失败".
                    check(uploadedPhotoUrls.none { it in paths }) { "照片上传失败" }
                    val networkResponse = ApiClient.apiService.uploadShipment(uploadRequest)
                    // Progress jumps to the total as soon as the server answers, whether the
                    // answer is a success or not.
                    processedCount = totalItems
                    onProgress(processedCount, totalItems)

                    if (networkResponse.isSuccessful && networkResponse.body()?.success == true) {
                        // The id is read only when data is a map. A value such as 42 gives 42,
                        // while a missing id or text that is not a whole number, such as "42.0",
                        // gives null.
                        val cloudId = (networkResponse.body()?.data as? Map<*, *>)?.get("id")?.toString()?.toLongOrNull()
                        shipmentDao.updateSyncStatus(localId, "SYNCED", cloudId)
                        // The callback is guarded here so that an exception it throws cannot reach
                        // the catch below and overwrite SYNCED with FAILED.
                        try {
                            callback(true, "云端同步完成！")
                        } catch (e: Exception) {
                            Log.e("ShipmentVM", "upload callback crash", e)
                        }
                    } else {
                        shipmentDao.updateSyncStatus(localId, "FAILED", null)
                        try {
                            callback(false, "服务器上传异常，请稍后重试")
                        } catch (e: Exception) {
                            Log.e("ShipmentVM", "upload callback crash", e)
                        }
                    }
                } catch (netEx: Exception) {
                    // This path is reached both by a failed check and by a thrown network call,
                    // and it still completes the progress bar before marking the row FAILED.
                    processedCount = totalItems
                    onProgress(processedCount, totalItems)
                    shipmentDao.updateSyncStatus(localId, "FAILED", null)
                    try {
                        callback(false, "服务器上传异常：${netEx.message}")
                    } catch (e: Exception) {
                        Log.e("ShipmentVM", "upload error callback crash", e)
                    }
                }

                // The photo list is cleared once the local insert has succeeded, whether the
                // upload ended as SYNCED or FAILED.
                clearPhotos()
            } catch (e: Exception) {
                try {
                    callback(false, "保存失败：${e.message}")
                } catch (ex: Exception) {
                    Log.e("ShipmentVM", "saveAndUpload error callback crash", ex)
                }
            }
        }
    }

    // ===== 批量上传尚未同步的本地记录 =====
    fun syncUnsyncedRecords(
        onProgress: (current: Int, total: Int) -> Unit,
        onComplete: (successCount: Int, failCount: Int) -> Unit
    ) {
        viewModelScope.launch {
            // This call is outside any try, so an exception here ends the coroutine and onComplete
            // is not called.
            val unsyncedList = shipmentDao.getUnsynced()
            val total = unsyncedList.size
            var current = 0
            var successCount = 0
            var failCount = 0

            // Each record is handled on its own: one record failing marks only that record FAILED
            // and the loop goes on. With an empty list, onProgress is never called and onComplete
            // receives (0, 0).
            for (record in unsyncedList) {
                current++
                onProgress(current, total)
                try {
                    val uploadedPhotoUrls = mutableListOf<String>()
                    // A missing file adds nothing and a failed or rejected upload adds the local
                    // path, following the same rules as saveAndUploadShipment.
                    for (photoPath in record.photoUris) {
                        try {
                            val file = File(photoPath)
                            if (file.exists()) {
                                val requestFile = file.asRequestBody("image/jpeg".toMediaType())
                                val multipartBody = MultipartBody.Part.createFormData("photo", file.name, requestFile)
                                val response = ApiClient.apiService.uploadPhoto(multipartBody)
                                if (response.isSuccessful && response.body()?.success == true) {
                                    uploadedPhotoUrls.add(response.body()?.data?.photoUrl ?: photoPath)
                                } else {
                                    uploadedPhotoUrls.add(photoPath)
                                }
                            }
                        } catch (e: Exception) {
                            uploadedPhotoUrls.add(photoPath)
                        }
                    }

                    val deviceId = Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
                    val uploadRequest = ShipmentUploadRequest(
                        waybill = record.waybill,
                        barcode = record.barcode,
                        productName = record.productName,
                        note = record.note,
                        timestamp = record.timestamp,
                        photoUrls = uploadedPhotoUrls,
                        deviceId = deviceId
                    )

                    // Any local path left in the list throws here; the catch below counts that
                    // record as a failure without sending the shipment.
                    check(uploadedPhotoUrls.none { it in record.photoUris }) { "照片上传失败" }
                    val response = ApiClient.apiService.uploadShipment(uploadRequest)
                    if (response.isSuccessful && response.body()?.success == true) {
                        val cloudId = (response.body()?.data as? Map<*, *>)?.get("id")?.toString()?.toLongOrNull()
                        shipmentDao.updateSyncStatus(record.id, "SYNCED", cloudId)
                        successCount++
                    } else {
                        shipmentDao.updateSyncStatus(record.id, "FAILED", null)
                        failCount++
                    }
                } catch (e: Exception) {
                    shipmentDao.updateSyncStatus(record.id, "FAILED", null)
                    failCount++
                }
            }
            // onComplete always receives counts that add up to the number of records fetched.
            onComplete(successCount, failCount)
        }
    }
}

/*
 * Collects a shipment form and the photos returned by the camera screen, and passes them to
 * ShipmentViewModel to save locally, to save and upload, or to sync earlier records. The camera
 * button opens CameraCaptureActivity at once when camera permission is held, and otherwise asks
 * for the permission first. The returned paths and timestamps become pending photos in the view
 * model. Two lists observe the view model: the pending photos, shown by file name, and the stored
 * records with their sync status. Save, upload and sync report back through callbacks that
 * overwrite textStatus.
 */
package com.example.scanpack

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import java.io.File

/** 发货单：填写、拍照、保存、上传与同步 */
class MainActivity : AppCompatActivity() {

    private lateinit var viewModel: ShipmentViewModel
    private lateinit var textStatus: TextView

    // 拍照页返回的照片按拍摄顺序加入待保存列表
    private val takePhotos = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data ?: return@registerForActivityResult
        // Paths and timestamps are read as parallel extras, pairing index i of one with index i of
        // the other. If the result or either extra is missing, no photo is added.
        val paths = data.getStringArrayListExtra(CameraCaptureActivity.EXTRA_PHOTO_PATHS) ?: return@registerForActivityResult
        val timestamps = data.getLongArrayExtra(CameraCaptureActivity.EXTRA_PHOTO_TIMESTAMPS) ?: return@registerForActivityResult
        paths.forEachIndexed { i, path -> viewModel.addPhoto(path, timestamps[i]) }
    }

    /**
     * On refusal nothing happens. The camera opens only once permission is granted.
     */
    private val askCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        viewModel = ViewModelProvider(this)[ShipmentViewModel::class.java]
        textStatus = findViewById(R.id.textStatus)
        val waybill = findViewById<EditText>(R.id.editWaybill)
        val productName = findViewById<EditText>(R.id.editProductName)
        val note = findViewById<EditText>(R.id.editNote)

        // 待保存照片：点击删除，长按移到最前
        val photoList = findViewById<ListView>(R.id.listPhotos)
        val photoAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        photoList.adapter = photoAdapter
        photoList.setOnItemClickListener { _, _, position, _ -> viewModel.removePhoto(position) }
        // Returning true consumes the long press, so it is not also handled as a click that would
        // remove the photo.
        photoList.setOnItemLongClickListener { _, _, position, _ -> viewModel.movePhoto(position, 0); true }
        viewModel.photos.observe(this) { items ->
            photoAdapter.clear()
            // Each rebuild lists the file names in the view model's order. A row's position is
            // therefore the index that removePhoto and movePhoto receive.
            photoAdapter.addAll(items.map { File(it.path).name })
        }

        // 本地记录及同步状态
        val recordAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        findViewById<ListView>(R.id.listRecords).adapter = recordAdapter
        viewModel.getAllRecords().observe(this) { records ->
            recordAdapter.clear()
            // Each row is the waybill, product name and sync status joined by two spaces, e.g. "W1
            // 茶叶  PENDING".
            recordAdapter.addAll(records.map { "${it.waybill}  ${it.productName}  ${it.syncStatus}" })
        }

        findViewById<View>(R.id.buttonCamera).setOnClickListener {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera()
            else askCamera.launch(Manifest.permission.CAMERA)
        }
        // The success flag is ignored: success and failure both just replace the status text.
        val showMessage = { _: Boolean, message: String -> textStatus.text = message }
        val showProgress = { current: Int, total: Int -> textStatus.text = "上传中 $current/$total" }
        findViewById<View>(R.id.buttonSave).setOnClickListener {
            // orEmpty sends an empty list when the photo LiveData holds no value yet.
            viewModel.saveShipment(waybill.text.toString(), productName.text.toString(), note.text.toString(),
                viewModel.photos.value.orEmpty(), showMessage)
        }
        findViewById<View>(R.id.buttonUpload).setOnClickListener {
            viewModel.saveAndUploadShipment(waybill.text.toString(), productName.text.toString(), note.text.toString(),
                viewModel.photos.value.orEmpty(), showProgress, showMessage)
        }
        findViewById<View>(R.id.buttonSync).setOnClickListener {
            // The completion receives the number of records that synced and the number that
            // failed.
            viewModel.syncUnsyncedRecords(showProgress) { ok, failed -> textStatus.text = "同步完成：成功 $ok 条，失败 $failed 条" }
        }
    }

    /**
     * Both the camera button and the permission callback end here. The photos come back through
     * takePhotos.
     */
    private fun openCamera() = takePhotos.launch(Intent(this, CameraCaptureActivity::class.java))
}

/*
 * Runs a back-camera preview and shoots photos one at a time into app-private JPEG files, showing
 * each in a bottom strip of thumbnails that have delete buttons. The capturedPhotos list of path
 * and timestamp pairs is the shared state, and each thumbnail's position in the strip matches its
 * item's index in that list. After each save, a single background thread redraws the photo with a
 * timestamp bar and writes it back to the same file, then the UI refreshes that thumbnail. Closing
 * queues a task behind pending watermark work on that same thread, then returns to the main thread
 * to build the result and finish.
 */
package com.example.scanpack

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.MediaActionSound
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 拍照页面（支持多张拍照）
 * 连续拍照，每张照片自动添加时间戳水印并保存
 * 拍完后返回所有照片的绝对路径列表
 */
class CameraCaptureActivity : AppCompatActivity() {

    /**
     * Result extras: the two arrays hold one entry per kept photo, in the same order, so index i
     * of each refers to the same shot.
     */
    companion object {
        const val EXTRA_PHOTO_PATHS = "photo_paths"      // 返回：ArrayList<String> 所有照片绝对路径
        const val EXTRA_PHOTO_TIMESTAMPS = "photo_timestamps"  // 返回：LongArray 所有拍照时间戳
    }

    private lateinit var previewView: PreviewView
    private lateinit var buttonCapture: ImageButton
    private lateinit var buttonDone: Button
    private lateinit var buttonFlash: ImageButton
    private lateinit var textPhotoCount: TextView
    private lateinit var thumbnailScroll: HorizontalScrollView
    private lateinit var thumbnailStrip: LinearLayout

    private lateinit var imageCapture: ImageCapture
    private var cameraProvider: ProcessCameraProvider? = null
    private var flashEnabled = false
    /**
     * Set by takePhoto and cleared by either capture callback, all on the main thread.
     */
    private var isCapturing = false

    // 已拍照片列表
    private val capturedPhotos = mutableListOf<Pair<String, Long>>() // path, timestamp
    /**
     * Lets a task running on bgExecutor hand its work back to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A single thread runs tasks strictly in submission order, so a watermark, a later file delete
     * and the closing task never overlap and run in the order they were queued.
     */
    private val bgExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // MediaActionSound：快门声（跟系统相机一致）
    private val shutterSound = MediaActionSound()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_capture)

        previewView = findViewById(R.id.previewView)
        buttonCapture = findViewById(R.id.buttonCapture)
        buttonDone = findViewById(R.id.buttonDone)
        buttonFlash = findViewById(R.id.buttonFlash)
        textPhotoCount = findViewById(R.id.textPhotoCount)
        thumbnailScroll = findViewById(R.id.thumbnailScroll)
        thumbnailStrip = findViewById(R.id.thumbnailStrip)

        // 关闭按钮
        findViewById<View>(R.id.buttonClose).setOnClickListener { closeAndFinish() }

        // 拍照按钮
        buttonCapture.setOnClickListener { takePhoto() }

        // 完成按钮
        buttonDone.setOnClickListener { closeAndFinish() }

        // 闪光灯切换
        buttonFlash.setOnClickListener {
            flashEnabled = !flashEnabled
            buttonFlash.setImageResource(
                if (flashEnabled) android.R.drawable.ic_lock_idle_charging
                else android.R.drawable.ic_lock_idle_low_battery
            )
            // Rebinding builds a fresh imageCapture with the new flash mode. Before the provider
            // is ready, bindCamera returns early and the flag simply takes effect at the first
            // bind.
            bindCamera()
        }

        startCamera()
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so bindCamera and the error toast both run on
        // the UI thread.
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                bindCamera()
            } catch (e: Exception) {
                // 相机初始化失败
                TopToast.show(this, "相机初始化失败: ${e.message}", TopToast.Type.ERROR)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCamera() {
        // The provider stays null until the future in startCamera completes, so an earlier flash
        // toggle binds nothing.
        val provider = cameraProvider ?: return
        try {
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }

            // imageCapture is replaced on every bind, and takePhoto always uses the one from the
            // latest bind.
            imageCapture = ImageCapture.Builder()
                .setFlashMode(if (flashEnabled) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()

            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build()

            // Unbinding first makes a rebind replace the previous preview and capture use cases
            // instead of adding to them.
            provider.unbindAll()
            provider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
        } catch (e: Exception) {
            // 绑定相机失败
            TopToast.show(this, "绑定相机失败: ${e.message}", TopToast.Type.ERROR)
        }
    }

    private fun takePhoto() {
        // Blocks a second takePicture until the current one reports saved or failed; both
        // callbacks clear the flag. A press before the camera is bound is ignored.
        if (isCapturing || !::imageCapture.isInitialized) return
        isCapturing = true

        // 快门声（跟系统相机一致）
        shutterSound.play(MediaActionSound.SHUTTER_CLICK)

        val timestamp = System.currentTimeMillis()
        val displayFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
        val displayTimeStr = displayFormat.format(Date(timestamp))
        var photoFile = File(filesDir, "capture_$displayTimeStr.jpg")
        // A shot in the same second as an existing photo gets a numbered name, not its file.
        var n = 0
        // n is incremented before the name is built, so the first alternative is
        // capture_<time>_1.jpg, then _2, and so on until a free name is found.
        while (photoFile.exists()) photoFile = File(filesDir, "capture_${displayTimeStr}_${++n}.jpg")

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // The size is read before the add, so it equals the new item's index, which
                    // becomes the thumbnail's delete index.
                    val currentCount = capturedPhotos.size

                    // 立即添加到列表并显示缩略图
                    capturedPhotos.add(photoFile.absolutePath to timestamp)
                    updatePhotoCount()
                    addThumbnail(photoFile.absolutePath, currentCount)

                    // 预览区闪一下
                    previewView.animate().alpha(0.3f).setDuration(60).withEndAction {
                        previewView.animate().alpha(1.0f).setDuration(60).start()
                    }.start()

                    // The flag is cleared before the watermark runs, so the next shot can start
                    // while earlier photos are still being stamped.
                    isCapturing = false

                    // 后台异步加水印（不阻塞主线程）
                    bgExecutor.execute {
                        // The watermark overwrites the same file in place, so until it finishes
                        // the file holds the unstamped image.
                        addWatermarkToPhoto(photoFile, timestamp)
                        // 水印完成后刷新缩略图
                        runOnUiThread {
                            // The index is looked up by path rather than reusing currentCount,
                            // because deletions in the meantime shift positions. If the photo was
                            // removed, idx is -1 and nothing is refreshed.
                            val idx = capturedPhotos.indexOfFirst { it.first == photoFile.absolutePath }
                            if (idx >= 0) {
                                refreshThumbnail(idx, photoFile.absolutePath)
                            }
                        }
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    isCapturing = false
                    TopToast.show(this@CameraCaptureActivity, "拍照失败: ${exception.message}", TopToast.Type.ERROR)
                }
            }
        )
    }

    private fun updatePhotoCount() {
        val count = capturedPhotos.size
        if (count > 0) {
            textPhotoCount.visibility = View.VISIBLE
            textPhotoCount.text = "已拍 $count 张"
            buttonDone.visibility = View.VISIBLE
            buttonDone.text = "完成拍摄($count)"
            thumbnailScroll.visibility = View.VISIBLE
        } else {
            textPhotoCount.visibility = View.GONE
            buttonDone.visibility = View.GONE
            thumbnailScroll.visibility = View.GONE
        }
    }

    /** 添加缩略图到底部条，带删除按钮 */
    private fun addThumbnail(path: String, index: Int) {
        // Sizes are given in dp and converted to pixels. At density 2.0 a thumbnail is 128 by 168
        // px and the delete button is 40 px.
        val density = resources.displayMetrics.density
        val thumbW = (64 * density).toInt()
        val thumbH = (84 * density).toInt()
        val delSize = (20 * density).toInt()

        // 容器
        val container = FrameLayout(this)
        val containerParams = LinearLayout.LayoutParams(thumbW, thumbH)
        containerParams.setMargins((4 * density).toInt(), 0, (4 * density).toInt(), 0)
        container.layoutParams = containerParams

        // 照片缩略图
        val imgView = ImageView(this)
        val imgParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // The image is pushed down by half the button size, so the delete button straddles the
        // image's top edge at the right corner.
        imgParams.setMargins(0, delSize / 2, 0, 0)
        imgView.layoutParams = imgParams
        imgView.scaleType = ImageView.ScaleType.CENTER_CROP
        // This decodes the full-size file. Before the watermark finishes it shows the unstamped
        // photo, and refreshThumbnail decodes it again afterwards.
        val bitmap = BitmapFactory.decodeFile(path)
        imgView.setImageBitmap(bitmap)
        container.addView(imgView)

        // 删除按钮（小红X，右上角）
        val delBtn = ImageButton(this)
        val delParams = FrameLayout.LayoutParams(delSize, delSize)
        delParams.gravity = Gravity.END or Gravity.TOP
        delBtn.layoutParams = delParams
        delBtn.setPadding(0, 0, 0, 0)
        delBtn.background = null
        delBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        delBtn.setColorFilter(Color.parseColor("#F44336"))
        delBtn.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // The index is fixed when the view is created. removePhoto rebuilds every thumbnail, so
        // each button gets its current index again.
        delBtn.setOnClickListener { removePhoto(index) }
        container.addView(delBtn)

        thumbnailStrip.addView(container)

        // 自动滚到最右端
        thumbnailScroll.post {
            thumbnailScroll.fullScroll(View.FOCUS_RIGHT)
        }
    }

    /** 删除指定照片 */
    private fun removePhoto(index: Int) {
        if (index < 0 || index >= capturedPhotos.size) return
        // The list entry is removed at once, while the file delete is queued on the single thread
        // behind any watermark still pending for it.
        val removed = capturedPhotos.removeAt(index)
        // 删除文件 (after a watermark still queued for it, which would write it again)
        bgExecutor.execute { try { File(removed.first).delete() } catch (_: Exception) {} }
        // 重建整个缩略图列表
        thumbnailStrip.removeAllViews()
        // Rebuilding re-decodes every remaining file, which keeps strip positions equal to list
        // indexes.
        capturedPhotos.forEachIndexed { i, item ->
            addThumbnail(item.first, i)
        }
        updatePhotoCount()
    }

    /** 给照片添加时间戳+标签水印 */
    private fun addWatermarkToPhoto(file: File, timestamp: Long) {
        try {
            // If the file cannot be decoded, it is left as captured. The copy is mutable because a
            // Canvas can only draw into a mutable bitmap.
            val src = BitmapFactory.decodeFile(file.absolutePath) ?: return
            val bmp = src.copy(Bitmap.Config.ARGB_8888, true)
            src.recycle()
            val canvas = Canvas(bmp)
            val w = bmp.width.toFloat()
            val h = bmp.height.toFloat()

            // 时间格式
            val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            val timeStr = timeFormat.format(Date(timestamp))

            // 底部半透明黑色条
            val barHeight = h * 0.08f
            // Sizes scale with the image. For a 3000 by 4000 photo, the bar is 320 px tall, the
            // time text is 160 px and the label text is 88 px.
            val fontSize = barHeight * 0.5f

            val bgPaint = Paint().apply {
                color = Color.argb(140, 0, 0, 0)
                style = Paint.Style.FILL
            }
            canvas.drawRect(0f, h - barHeight, w, h, bgPaint)

            // 时间文字
            val textPaint = Paint().apply {
                color = Color.WHITE
                textSize = fontSize
                isAntiAlias = true
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            // This is the text baseline, 35% of the bar height above the bottom edge, which is
            // 4000 minus 112, or 3888, in the 3000 by 4000 example.
            val textY = h - barHeight * 0.35f
            canvas.drawText(timeStr, w / 2f, textY, textPaint)

            // 右下角标签
            val labelPaint = Paint().apply {
                color = Color.argb(180, 255, 255, 255)
                textSize = fontSize * 0.55f
                isAntiAlias = true
                textAlign = Paint.Align.RIGHT
            }
            // The fixed label is right-aligned 16 px in from the right edge, with its baseline
            // higher than the time text: 4000 minus 192, or 3808, in the example.
            canvas.drawText("示例科技", w - 16f, h - barHeight * 0.6f, labelPaint)

            // 保存
            FileOutputStream(file).use { fos ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos)
            }
            // Any failure here is swallowed, so the file keeps whatever was last written to it.
            bmp.recycle()
        } catch (_: Exception) {}
    }

    private fun closeAndFinish() {
        // 手动解绑相机后 finish; queued behind the watermarks, so the photos return stamped
        bgExecutor.execute { mainHandler.post {
            try { cameraProvider?.unbindAll() } catch (_: Exception) {}
            // 有照片时带回结果
            if (capturedPhotos.isNotEmpty()) {
                // Both arrays are built from the same list in one pass each, so their orders
                // match.
                val paths = ArrayList(capturedPhotos.map { it.first })
                val timestamps = capturedPhotos.map { it.second }.toLongArray()
                val resultIntent = Intent().apply {
                    putStringArrayListExtra(EXTRA_PHOTO_PATHS, paths)
                    putExtra(EXTRA_PHOTO_TIMESTAMPS, timestamps)
                }
                setResult(Activity.RESULT_OK, resultIntent)
            } else {
                setResult(Activity.RESULT_CANCELED)
            }
            finish()
        } }
    }

    /** 刷新指定索引的缩略图（水印完成后调用） */
    private fun refreshThumbnail(index: Int, path: String) {
        // Child 0 of each container is the ImageView because addThumbnail adds it before the
        // delete button. The casts and the bounds check skip a strip that no longer matches.
        if (index >= thumbnailStrip.childCount) return
        val container = thumbnailStrip.getChildAt(index) as? FrameLayout ?: return
        val imgView = container.getChildAt(0) as? ImageView ?: return
        val bitmap = BitmapFactory.decodeFile(path)
        imgView.setImageBitmap(bitmap)
    }

    override fun onDestroy() {
        super.onDestroy()
        try { cameraProvider?.unbindAll() } catch (_: Exception) {}
        try { shutterSound.release() } catch (_: Exception) {}
        // shutdownNow drops queued tasks that have not started, so a watermark or file delete
        // still waiting in the queue does not run once the activity is destroyed.
        bgExecutor.shutdownNow()
    }
}

/*
 * Stand-in for the camera device, which this host (Robolectric) lacks, at CameraX's device layer
 * under the real CameraX: one back camera, id "0", that binds any use cases and answers each still
 * capture with one plain solid-colour JPEG frame, which CameraX then saves. install() hands it to
 * ProcessCameraProvider.configureInstance before the camera screen opens.
 */
package com.example.scanpack.stubs

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraIdentifier
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraXConfig
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageReaderProxyProvider
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.ConstantObservable
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor

object StubCamera {

    /** The colour of every frame. */
    val color = 0xFF3366CC.toInt()

    /** The flash mode that the bound ImageCapture set. */
    var flashMode = 0
        private set

    private var installed = false

    /** Sends a frame to the still-capture output of the bound ImageCapture. */
    private var emit: () -> Unit = {}

    fun install() {
        if (installed) return
        val camera: CameraInternal = fake(
            "getCameraInfoInternal" to { info },
            "getCameraControlInternal" to { control },
            "getCameraState" to { ConstantObservable.withValue(CameraInternal.State.OPEN) },
            "attachUseCases" to { a -> (a[0] as Collection<*>).forEach { (it as UseCase).onSessionStart(); it.onCameraControlReady() } },
            "detachUseCases" to { a -> (a[0] as Collection<*>).forEach { (it as UseCase).onSessionStop() } },
        )
        ProcessCameraProvider.configureInstance(CameraXConfig.Builder()
            .setCameraFactoryProvider { _, _, _, _, _, _ ->
                fake("getCamera" to { camera }, "getAvailableCameraIds" to { setOf("0") },
                    "getCameraCoordinator" to { fake<androidx.camera.core.concurrent.CameraCoordinator>() },
                    "getCameraPresenceSource" to { ConstantObservable.withValue(listOf(CameraIdentifier.create("0"))) })
            }
            .setDeviceSurfaceManagerProvider { _, _, _ ->
                // Each use case streams at the first size it supports.
                fake("getSuggestedStreamSpecs" to { a ->
                    SurfaceStreamSpecQueryResult((a[3] as Map<*, *>).entries.associate { (config, sizes) ->
                        config as UseCaseConfig<*> to StreamSpec.builder((sizes as List<*>).first() as Size).build()
                    }, emptyMap(), 30)
                })
            }
            .setUseCaseConfigFactoryProvider {
                UseCaseConfigFactory { type, _ ->
                    MutableOptionsBundle.create().apply {
                        insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, SessionConfig.OptionUnpacker { _, _, _ -> })
                        insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, CaptureConfig.OptionUnpacker { _, _ -> })
                        if (type == UseCaseConfigFactory.CaptureType.IMAGE_CAPTURE) {
                            insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER,
                                ImageReaderProxyProvider { w, h, _, _, _ -> newReader(w, h) })
                        }
                    }
                }
            }
            .build())
        installed = true
    }

    /**
     * Reports a single supported resolution, 640×480, and a sensor rectangle of that size. A real
     * CameraX camera reports the sizes its own sensor offers.
     */
    private val info: Any = fake<androidx.camera.core.impl.CameraInfoInternal>(
        "getCameraId" to { "0" },
        "getLensFacing" to { CameraSelector.LENS_FACING_BACK },
        "getImplementationType" to { "stub" },
        "getSupportedResolutions" to { listOf(Size(640, 480)) },
        "getSensorRect" to { Rect(0, 0, 640, 480) },
        "getCameraQuirks" to { Quirks(emptyList()) },
    )

    /**
     * setFlashMode only stores the mode for flashMode to read back, and each still-capture request
     * completes at once after emitting one frame. A real camera control applies the flash to the
     * capture and completes a request only when the capture has run.
     */
    private val control: Any = fake<androidx.camera.core.impl.CameraControlInternal>(
        "getFlashMode" to { flashMode },
        "setFlashMode" to { flashMode = it[0] as Int },
        "getInteropConfig" to { OptionsBundle.emptyBundle() },
        "submitStillCaptureRequests" to { a -> Futures.immediateFuture((a[0] as List<*>).map { emit(); null }) },
    )

    /** An image reader that receives one JPEG frame of [color] for each still capture. */
    private fun newReader(width: Int, height: Int): ImageReaderProxy {
        var frame: ImageProxy? = null
        var listener: ImageReaderProxy.OnImageAvailableListener? = null
        var executor: Executor? = null
        val surface = Surface(SurfaceTexture(0))
        lateinit var reader: ImageReaderProxy
        // Its surface receives nothing from a camera, unlike a real image reader: a frame exists
        // only after emit, acquireLatestImage hands it out once and then gives null, and the
        // format is always JPEG with a fixed limit of four images.
        reader = fake(
            "getSurface" to { surface },
            "getWidth" to { width },
            "getHeight" to { height },
            "getImageFormat" to { ImageFormat.JPEG },
            "getMaxImages" to { 4 },
            "acquireLatestImage" to { frame.also { frame = null } },
            "setOnImageAvailableListener" to { a ->
                listener = a[0] as ImageReaderProxy.OnImageAvailableListener
                executor = a[1] as Executor
            },
        )
        emit = {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
            val plane: ImageProxy.PlaneProxy = fake("getBuffer" to { ByteBuffer.wrap(bytes) })
            val info: androidx.camera.core.ImageInfo = fake()
            frame = fake("getFormat" to { ImageFormat.JPEG }, "getWidth" to { width }, "getHeight" to { height },
                "getPlanes" to { arrayOf(plane) }, "getImageInfo" to { info })
            val to = listener
            executor?.execute { to?.onImageAvailable(reader) }
        }
        return reader
    }

    /** A [T] that answers by method name, else by its default method, else with an empty value. */
    private inline fun <reified T> fake(vararg answers: Pair<String, (Array<Any?>) -> Any?>): T {
        val byName = answers.toMap()
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
            val a = args ?: emptyArray()
            val answer = byName[method.name]
            val type = method.returnType
            when {
                answer != null -> answer(a)
                method.name == "equals" -> proxy === a[0]
                method.name == "hashCode" -> System.identityHashCode(proxy)
                method.name == "toString" -> "stub ${T::class.java.simpleName}"
                method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *a)
                type.isPrimitive && type != Void.TYPE -> java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0)
                type == List::class.java -> emptyList<Any>()
                type == Set::class.java -> emptySet<Any>()
                type == ListenableFuture::class.java -> Futures.immediateFuture(null)
                else -> null
            }
        } as T
    }
}

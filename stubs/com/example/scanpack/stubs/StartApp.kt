/*
 * The start on this host, which has no device: Robolectric launches MainActivity with
 * StubShipmentServer listening at ApiClient.baseUrl and StubCamera installed, then saves a picture
 * of the started screen as target/start-screen.png and prints where.
 * Run from the root: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.example.scanpack.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.example.scanpack.MainActivity
import com.example.scanpack.network.ApiClient
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class StartApp {

    @Test
    fun start() {
        StubShipmentServer().start(ApiClient.baseUrl)
        StubCamera.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        val file = File("target/start-screen.png").absoluteFile
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started MainActivity (shipment server at ${ApiClient.baseUrl}); screen saved to $file")
    }
}

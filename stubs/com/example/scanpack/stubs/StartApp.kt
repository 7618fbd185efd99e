/*
 * The start on this host, which has no device: Robolectric launches MainActivity with
 * StubShipmentServer listening at ApiClient.baseUrl and StubCamera installed, and prints its title.
 * Run from the root: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.example.scanpack.stubs

import android.os.Looper
import com.example.scanpack.MainActivity
import com.example.scanpack.network.ApiClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        StubShipmentServer().start(ApiClient.baseUrl)
        StubCamera.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Started ${activity.title} (shipment server at ${ApiClient.baseUrl})")
    }
}

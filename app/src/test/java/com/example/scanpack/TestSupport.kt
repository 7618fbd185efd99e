package com.example.scanpack

import android.os.Looper
import com.example.scanpack.data.AppDatabase
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds; Room, OkHttp and CameraX answer from their own threads. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Each test gets a new application, so the process-wide database is dropped before it. */
fun forgetDatabase() {
    AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

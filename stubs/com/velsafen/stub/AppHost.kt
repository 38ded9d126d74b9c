/*
 * Stand-in for what Android's host does around the app here (not part of the app): starts the stub
 * news server at the address the app's setting names and runs the main looper, under Robolectric,
 * until the app has done what it was asked.
 */
package com.velsafen.stub

import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.velsafen.app.R
import com.velsafen.app.ui.MainActivity
import com.velsafen.app.ui.SplashActivity
import java.io.File
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object AppHost {
    /** Starts the stub server with the data file given by -Dstub.data, or stubs/news-data.json. */
    fun startServer(data: File = File(System.getProperty("stub.data") ?: "stubs/news-data.json")): StubNewsServer {
        val address = URL(RuntimeEnvironment.getApplication().getString(R.string.server_url))
        return StubNewsServer(data, address.port)
            .apply { start() }
    }

    /** Launches the launcher activity, waits out the splash and opens the activity it asks for. */
    fun launchMain(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        check(runUntil(60000) { next = shadowOf(splash).nextStartedActivity; next != null }) { "the splash opened nothing" }
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /** Lets the app run, 100 ms of its clock at a time, until the condition holds or time is up. */
    fun runUntil(timeoutMillis: Long = 15000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }
}

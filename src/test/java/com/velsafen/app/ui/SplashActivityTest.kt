/*
 * Robolectric tests of SplashActivity. With the stub server, it stores the server's countries in
 * the database and then starts MainActivity. A load that failed while paused starts again on
 * resume, and main is opened only after it finishes. Without a server it shows an error toast and
 * starts nothing. The database instance is reset before each test.
 */
package com.velsafen.app.ui

import android.content.Intent
import com.velsafen.app.R
import com.velsafen.app.db.AppDatabase
import com.velsafen.stub.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Before
    fun forgetDatabase() = AppDatabase.destroyInstance()

    @Test
    fun storesTheServersCountriesThenOpensMain() {
        val server = AppHost.startServer()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            var next: Intent? = null
            assertTrue(AppHost.runUntil { next = shadowOf(splash).nextStartedActivity; next != null })
            assertEquals(MainActivity::class.java.name, next!!.component!!.className)
            val stored = runBlocking { AppDatabase.getInstance(splash).countryDataDao().getAll() }
            // Rows are sorted by id before comparing, so the check does not depend on the order
            // getAll returns.
            assertEquals(listOf("ua", "pl", "de"), stored.sortedBy { it.id }.map { it.code })
        } finally {
            server.stop()
        }
    }

    @Test
    fun aLoadThatFailedWhilePausedStartsAgainOnResumeAndMainWaitsForIt() {
        // The activity is paused right after setup, before any load can finish.
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup().pause()
        // The load fails and the timer fires while the screen is away.
        AppHost.runUntil(5000) { false }
        val server = AppHost.startServer()
        try {
            controller.resume()
            var countriesAtOpen = -1
            assertTrue(AppHost.runUntil {
                val next = shadowOf(controller.get()).nextStartedActivity
                // The countries are counted at the moment main is started.
                if (next != null) countriesAtOpen = runBlocking { AppDatabase.getInstance(controller.get()).countryDataDao().getAll() }.size
                next != null
            })
            // All three countries were already stored when main opened.
            assertEquals(3, countriesAtOpen)
        } finally {
            server.stop()
        }
    }

    @Test
    fun withoutServerToastsAndStays() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With no server for 3 seconds, nothing is started. The toast is one of the two error
        // texts, depending on how the failure is reported.
        AppHost.runUntil(3000) { false }
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast() in
            listOf(splash.getString(R.string.no_internet), splash.getString(R.string.unknown_error)))
    }
}

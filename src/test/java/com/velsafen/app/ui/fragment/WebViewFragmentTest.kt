/*
 * Checks that the contacts link opens a WebViewFragment on the about page and that the fragment's
 * WebViewClient drives the progress bar, error panel, blank cover, reload button and SSL prompt.
 * The app is launched against the stub server, and the client's callbacks are then called by hand
 * in the order a real load would fire them, so each assertion shows what the preceding callbacks
 * did to the views.
 */
package com.velsafen.app.ui.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.velsafen.app.R
import com.velsafen.app.db.AppDatabase
import com.velsafen.stub.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebViewFragmentTest {
    @Test
    fun contactsLoadsTheAboutPageAndHandlesItsErrors() {
        AppDatabase.destroyInstance()
        val server = AppHost.startServer()
        // The server is stopped as soon as launch returns, so later steps never reach the network:
        // Robolectric's WebView only records the URL instead of fetching it.
        val main = try {
            AppHost.launchMain()
        } finally {
            server.stop()
        }
        main.findViewById<View>(R.id.tvContacts).performClick()
        // With the default timeout, runUntil gives false after about 15 s, so this fails if the
        // fragment never fills the container.
        assertTrue(AppHost.runUntil { main.supportFragmentManager.findFragmentById(R.id.container) is WebViewFragment })
        val webView = main.findViewById<WebView>(R.id.webView)
        val url = "https://newsportal.example/about/?body=1"
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        val client = shadowOf(webView).webViewClient
        val progress = main.findViewById<View>(R.id.progressBar)
        client.onPageStarted(webView, url, null)
        assertEquals(View.VISIBLE, progress.visibility)
        // Reporting an error mid-load must show the refresh panel, and the blank cover must stay
        // after the page finishes.
        client.onReceivedError(webView, -2, "", url)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.llRefresh).visibility)
        client.onPageFinished(webView, url)
        assertEquals(View.GONE, progress.visibility)
        val blank = main.findViewById<View>(R.id.vBlank)
        assertEquals(View.VISIBLE, blank.visibility)
        // One click must cause exactly one reload, and a later finish with no new error must lift
        // the blank cover.
        main.findViewById<View>(R.id.bRefresh).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        client.onPageFinished(webView, url)
        assertEquals(View.GONE, blank.visibility)

        val answers = mutableListOf<String>()
        // Records each answer in call order, so the final list shows which button led to which
        // call.
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers.add("proceed") }
            override fun cancel() { answers.add("cancel") }
        }
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d")))
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            (dialog as AlertDialog).getButton(button).performClick()
            // A condition that is never true makes this idle the looper for the full 200 ms,
            // letting queued work from the click run before the next prompt.
            AppHost.runUntil(200) { false }
        }
        assertEquals(listOf("proceed", "cancel"), answers)
    }
}

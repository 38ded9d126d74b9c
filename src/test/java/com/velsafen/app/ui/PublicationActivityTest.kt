/*
 * Robolectric tests of PublicationActivity, opened by tapping a row in MainActivity. They cover
 * the web view load, the related long reads and news, the refresh panel and blank cover on web
 * errors, the SSL error dialog, the share buttons, and handing a title tap in a nested publication
 * back to main news. Before each test the database is reset, the stub server started and
 * MainActivity launched. openFirstNews keeps the intent Robolectric recorded for the tap in opened
 * and builds the activity from it, because started activities are recorded, not launched.
 */
package com.velsafen.app.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.velsafen.app.R
import com.velsafen.app.adapters.LongReadAdapter
import com.velsafen.app.adapters.PublicationsAdapter
import com.velsafen.app.components.DATE_HEADER
import com.velsafen.app.db.AppDatabase
import com.velsafen.app.ui.fragment.MainNewsFragment
import com.velsafen.stub.AppHost
import com.velsafen.stub.StubNewsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PublicationActivityTest {
    private lateinit var server: StubNewsServer
    private lateinit var main: MainActivity

    @Before
    fun launch() {
        AppDatabase.destroyInstance()
        server = AppHost.startServer()
        main = AppHost.launchMain()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Set by openFirstNews; the last test hands it back to main with the result so main matches
     * its own request.
     */
    private lateinit var opened: Intent

    /** Taps the first publication row of the list shown and opens the activity that the tap asks for. */
    private fun openFirstNews(listId: Int = R.id.rvNews): PublicationActivity {
        val list = main.findViewById<RecyclerView>(listId)
        // Position 1 is tapped because, as the helper's comment says, it is the first publication
        // row, after a date header at 0.
        assertTrue(AppHost.runUntil { list.findViewHolderForAdapterPosition(1) != null })
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // The tap starts the activity for a result with this request code, which lets main act on
        // what comes back.
        assertEquals(MainActivity.CODE_PUBLICATION_ACTIVITY, started.requestCode)
        opened = started.intent
        // setup drives the built activity through create, start and resume.
        return Robolectric.buildActivity(PublicationActivity::class.java, opened).setup().get()
    }

    @Test
    fun showsThePublicationAndRelatedRowsWithoutIt() {
        val publication = openFirstNews()
        val webView = publication.findViewById<WebView>(R.id.webView)
        // The web view loads the page of the tapped publication.
        assertEquals("https://app.example/publications/101", shadowOf(webView).lastLoadedUrl)
        val longReads = publication.findViewById<RecyclerView>(R.id.rvLongRead).adapter as LongReadAdapter
        val news = publication.findViewById<RecyclerView>(R.id.rvNews).adapter as PublicationsAdapter
        // Both related lists load asynchronously, so the test waits until each has rows.
        assertTrue(AppHost.runUntil { longReads.itemCount > 0 && news.data.isNotEmpty() })
        // Six long reads come back and five are kept; three news come back, the open one is left out.
        assertEquals(5, longReads.itemCount)
        assertEquals(listOf("Warsaw news 2", "Video 1 from Kyiv"), news.data.filter { it.type != DATE_HEADER }.map { it.title })

        // Refresh reloads the web view once and sends two more requests to the server.
        val asked = server.requests.size
        publication.findViewById<View>(R.id.bRefresh).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(AppHost.runUntil { server.requests.size == asked + 2 })

        val client = shadowOf(webView).webViewClient
        // A load error for the page shows the refresh panel.
        client.onReceivedError(webView, -2, "", "https://app.example/publications/101")
        assertEquals(View.VISIBLE, publication.findViewById<View>(R.id.llRefresh).visibility)
        // The failed page stays covered until a refresh loads it.
        val blank = publication.findViewById<View>(R.id.vBlank)
        // A page finishing right after the error leaves vBlank shown. Only a finish after the
        // refresh button hides it.
        client.onPageFinished(webView, "https://app.example/publications/101")
        assertEquals(View.VISIBLE, blank.visibility)
        publication.findViewById<View>(R.id.bRefresh).performClick()
        client.onPageFinished(webView, "https://app.example/publications/101")
        assertEquals(View.GONE, blank.visibility)
        var cancelled = false
        // An SSL error cancels the load through its handler and shows a dialog.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_EXPIRED, SslCertificate("a", "b", "c", "d")))
        assertTrue(cancelled && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun shareButtonsStartTheirIntents() {
        val publication = openFirstNews()
        val url = "https://app.example/publications/101"
        // Taps a button and takes the next activity Robolectric recorded, so each call sees its
        // own intent.
        fun tap(id: Int): Intent {
            publication.findViewById<View>(id).performClick()
            return shadowOf(publication).nextStartedActivity
        }
        // Three buttons open a web share URL with the page URL appended. The other three open a
        // chooser around a text intent whose extra text is the page URL.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=$url", tap(R.id.ivShareFb).dataString)
        assertEquals("http://www.twitter.com/intent/tweet?url=$url", tap(R.id.ivShareTwitter).dataString)
        assertEquals("https://www.vk.com/share.php?url=$url", tap(R.id.ivShareVk).dataString)
        for (id in listOf(R.id.ivShareTelegram, R.id.ivShareOk, R.id.ivShare)) {
            val chooser = tap(id)
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(url, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        }

        // When the package manager can resolve a plain-text send to the com.facebook.katana
        // package, the same button targets that app with the URL as text instead of the web
        // address.
        val facebook = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.facebook.katana"; name = "Share" }
        }
        shadowOf(publication.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain"), facebook)
        val toApp = tap(R.id.ivShareFb)
        assertEquals("com.facebook.katana", toApp.`package`)
        assertEquals(url, toApp.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun titleReturnsToMainNewsFromNestedPublications() {
        // The first publication is opened from the all-news list, so main shows a section and not
        // main news.
        main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view)
            .menu.performIdentifierAction(R.id.all_news, 0)
        // The list only exists once the section fragment's view is built.
        assertTrue(AppHost.runUntil { main.findViewById<View>(R.id.rvPublications) != null })
        val publication = openFirstNews(R.id.rvPublications)
        // A related row opens another publication on top; its title tap is handed down to main.
        val related = publication.findViewById<RecyclerView>(R.id.rvNews)
        assertTrue(AppHost.runUntil { related.findViewHolderForAdapterPosition(1) != null })
        // A related row in the open publication starts another PublicationActivity for a result.
        related.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val nestedStart = shadowOf(publication).nextStartedActivityForResult
        val nested = Robolectric.buildActivity(PublicationActivity::class.java, nestedStart.intent).setup().get()
        nested.findViewById<View>(R.id.llCustomTitle).performClick()
        // Robolectric does not pass results between activities itself, so the nested activity's
        // result code and intent are handed to its parent here.
        shadowOf(publication).receiveResult(nestedStart.intent, shadowOf(nested).resultCode, shadowOf(nested).resultIntent)
        // The parent finishes with RESULT_OK and passes on the OPEN_MAIN_NEWS flag.
        assertTrue(publication.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(publication).resultCode)
        val result = shadowOf(publication).resultIntent
        assertTrue(result.getBooleanExtra(PublicationActivity.OPEN_MAIN_NEWS, false))

        // Main receives the result for its original request and swaps back to MainNewsFragment.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, result)
        assertTrue(AppHost.runUntil { main.supportFragmentManager.findFragmentById(R.id.container) is MainNewsFragment })
    }
}

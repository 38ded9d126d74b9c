/*
 * Shows one publication's page in a WebView, with up to five long reads and up to two news items
 * from the server's publication streams below it, always leaving out the publication being shown.
 * openPublication writes the URL and document id as extras, and onCreate reads them back. Tapping
 * an item in either list opens another instance of this activity for result, so instances can
 * stack up. A title tap returns OPEN_MAIN_NEWS and closes the activity, and onActivityResult
 * passes that result on, so it unwinds every stacked instance. A failed host lookup shows a
 * refresh bar, and reloadData reloads the page and both lists together.
 */
package com.velsafen.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.velsafen.app.R
import com.velsafen.app.adapters.LongReadAdapter
import com.velsafen.app.adapters.PublicationsAdapter
import com.velsafen.app.api.ServiceGenerator
import com.velsafen.app.components.CoroutineLifecycleActivity
import com.velsafen.app.components.PUBLICATION_STREAM_LONGREAD
import com.velsafen.app.components.PUBLICATION_STREAM_NEWS
import com.velsafen.app.components.Settings
import com.velsafen.app.models.Publication
import kotlinx.android.synthetic.main.activity_publication.*
import kotlinx.coroutines.launch
import java.net.UnknownHostException

class PublicationActivity : CoroutineLifecycleActivity() {
    private lateinit var longReadAdapter: LongReadAdapter
    private lateinit var publicationAdapter: PublicationsAdapter
    /**
     * Set only when a host lookup fails and cleared by reloadData; onPageFinished compares it with
     * the finished URL to decide whether vBlank is shown.
     */
    private var lastFailUrl: String? = null
    /**
     * Taken from view.url when a page finishes, not from the URL passed to the callback.
     */
    private var lastOpenUrl: String? = null
    private lateinit var publicationUrl: String
    /**
     * Stays 0 when the extra is missing; both loaders drop the list item with this document id.
     */
    private var publicationId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publication)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        publicationId = intent.getIntExtra(PUBLICATION_ID, 0)
        // If the URL extra is absent, this assignment to the non-null lateinit field fails at
        // once.
        publicationUrl = intent.getStringExtra(URL_PUBLICATION)
        // Every stacked instance repeats this title-tap result in onActivityResult, so the flag
        // travels down to the first caller.
        llCustomTitle.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra(OPEN_MAIN_NEWS, true))
            onBackPressed()
        }

        // Items in both lists start a new PublicationActivity for result on top of this one.
        longReadAdapter = LongReadAdapter {
            openPublication(this, it)
        }
        rvLongRead.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvLongRead.adapter = longReadAdapter
        // With nested scrolling off, this list does not send nested scroll events to a scrolling
        // parent.
        rvLongRead.isNestedScrollingEnabled = false

        publicationAdapter = PublicationsAdapter {
            openPublication(this, it)
        }
        publicationAdapter.showHeaders = true
        rvNews.layoutManager = LinearLayoutManager(this)
        rvNews.adapter = publicationAdapter
        rvNews.isNestedScrollingEnabled = false

        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // When the page that just finished is the one whose host lookup failed, vBlank is
            // shown over it. Any other finished page hides vBlank again.
            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                lastOpenUrl = view.url
                if (lastOpenUrl != null && lastOpenUrl == lastFailUrl) {
                    vBlank.visibility = View.VISIBLE
                } else {
                    vBlank.visibility = View.GONE
                }
            }

            // Each new load hides the refresh bar, which comes back only if this load's host
            // lookup fails too.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                llRefresh.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Host lookup failed: offer a manual refresh
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    llRefresh.visibility = View.VISIBLE
                    lastFailUrl = failingUrl
                }
            }

            // Every certificate error cancels the load with handler.cancel(). The dialog only
            // explains which primary error occurred, and its OK button does nothing more.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                val builder = AlertDialog.Builder(this@PublicationActivity)
                when (error.primaryError) {
                    SslError.SSL_NOTYETVALID -> builder.setMessage(getString(R.string.ssl_not_yet_valid))
                    SslError.SSL_EXPIRED -> builder.setMessage(getString(R.string.ssl_expired))
                    SslError.SSL_IDMISMATCH -> builder.setMessage(getString(R.string.ssl_mismatch))
                    SslError.SSL_UNTRUSTED -> builder.setMessage(getString(R.string.ssl_untrusted))
                    else -> builder.setMessage(R.string.ssl_error)
                }
                handler.cancel()
                builder.setPositiveButton(android.R.string.ok) { _, _ -> }
                val dialog = builder.create()
                dialog.show()
            }
        }
        // JavaScript is on, pages are laid out at a wide viewport scaled to fit the screen, and
        // built-in zoom is off.
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.builtInZoomControls = false
        webView.setScrollContainer(false)

        webView.loadUrl(publicationUrl)

        // Both lists load in their own coroutines while the page loads, and each one reports its
        // own failure with a toast.
        loadLongRead()
        loadPublications()

        bRefresh.setOnClickListener {
            reloadData()
        }

        ivShareFb.setOnClickListener {
            var intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, publicationUrl)

            // The code looks for a plain-text send handler whose package name starts with the
            // given prefix and, if one is found, pins the intent to it. Otherwise the intent is
            // replaced by a web share link opened with ACTION_VIEW.
            var needLoadFromBrowser = true
            for (appInfo in packageManager.queryIntentActivities(intent, 0)) {
                val shareApp = appInfo.activityInfo.packageName.toLowerCase()

                if (shareApp.startsWith("com.facebook.katana")) {
                    intent.setPackage(appInfo.activityInfo.packageName)
                    needLoadFromBrowser = false
                    break
                }
            }
            if (needLoadFromBrowser) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=$publicationUrl"))
            }
            startActivity(intent)
        }
        // These three buttons share the bare URL through the system chooser rather than through a
        // chosen app.
        ivShareTelegram.setOnClickListener { startShareIntent() }
        ivShareTwitter.setOnClickListener {
            val url = "http://www.twitter.com/intent/tweet?url=$publicationUrl"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
        ivShareVk.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vk.com/share.php?url=$publicationUrl")))
        }
        ivShareOk.setOnClickListener { startShareIntent() }
        ivShare.setOnClickListener { startShareIntent() }
    }

    private fun startShareIntent() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, publicationUrl)
        shareIntent.type = "text/plain"
        startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share_link)))
    }

    private fun reloadData() {
        // The failure is forgotten, so a page that now loads is no longer covered.
        lastFailUrl = null
        // reload() repeats the current page's load, so a URL whose lookup failed is tried again.
        webView.reload()
        loadLongRead()
        loadPublications()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A title tap in a publication opened from this one is handed on to this one's caller.
        if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra(OPEN_MAIN_NEWS, false)) {
            setResult(Activity.RESULT_OK, data)
            onBackPressed()
        }
    }

    /**
     * The Up arrow behaves like the back key and sets no result of its own.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Six long reads are requested so that five remain after the shown publication is dropped.
     * Example: ids 1–6 with publicationId 3 leave 1, 2, 4, 5, 6; with publicationId 9 nothing is
     * filtered and the cut keeps 1–5.
     */
    private fun loadLongRead() = launch {
        // Scrolls the horizontal list back to its start, which matters when reloadData refills it.
        rvLongRead.smoothScrollToPosition(0)
        // UnknownHostException is caught before the general Exception so that having no connection
        // gets its own message. On any failure the adapter keeps its previous data.
        try {
            var publications: List<Publication> = ServiceGenerator.serverApi.loadStreamPublications(PUBLICATION_STREAM_LONGREAD, Settings.countryId, 6, 0)
                .await()
            publications = publications.filter { it.documentId != publicationId }
            if (publications.size > 5) {
                publications = publications.subList(0, 5)
            }
            longReadAdapter.setData(publications)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            Toast.makeText(this@PublicationActivity, R.string.no_internet, Toast.LENGTH_LONG).show()
        } catch (err: Exception) {
            err.printStackTrace()
            Toast.makeText(this@PublicationActivity, R.string.unknown_error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Follows the same pattern as loadLongRead, with three requested and two kept. Example: ids 7,
     * 8, 9 with publicationId 8 leave 7 and 9, and with publicationId 0 the cut keeps 7 and 8.
     */
    private fun loadPublications() = launch {
        try {
            var publications: List<Publication> = ServiceGenerator.serverApi
                .loadStreamPublications(PUBLICATION_STREAM_NEWS, Settings.countryId, 3, 0)
                .await()

            publications = publications.filter { it.documentId != publicationId }
            if (publications.size > 2) {
                publications = publications.subList(0, 2)
            }

            publicationAdapter.setData(ArrayList(publications))
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            Toast.makeText(this@PublicationActivity, R.string.no_internet, Toast.LENGTH_LONG).show()
        } catch (err: Exception) {
            err.printStackTrace()
            Toast.makeText(this@PublicationActivity, R.string.unknown_error, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * These keys are private, so within the code shown only openPublication fills them.
         */
        private const val URL_PUBLICATION = "urlPublication"
        private const val PUBLICATION_ID = "publication_id"
        /**
         * Public so that a caller can read the flag from the returned intent.
         */
        const val OPEN_MAIN_NEWS = "open_main_news"

        /**
         * The same request code is used whether the starter is MainActivity or another
         * PublicationActivity. This class's onActivityResult ignores the code and checks only the
         * result and the flag.
         */
        fun openPublication(activity: Activity, publication: Publication) {
            val intent = Intent(activity, PublicationActivity::class.java)
                .putExtra(URL_PUBLICATION, publication.bodyLink)
                .putExtra(PUBLICATION_ID, publication.documentId)
            activity.startActivityForResult(intent, MainActivity.CODE_PUBLICATION_ACTIVITY)
        }
    }
}

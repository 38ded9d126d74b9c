/*
 * Shows a web page in a WebView, layered with a progress bar, a refresh row and a blank cover
 * view. The address comes from the arguments set by newInstance and is loaded once the view
 * exists. Two fields hold the last finished address and the address whose host lookup failed.
 * onPageFinished compares them to decide whether the cover stays up, and the refresh button clears
 * the failure mark before reloading. Certificate errors become a dialog whose buttons answer the
 * pending handler.
 */
package com.velsafen.app.ui.fragment

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.velsafen.app.R

class WebViewFragment : Fragment() {

    companion object {
        private const val URL = "url"

        /**
         * Puts the address in the arguments Bundle under the URL key, where onViewCreated reads it
         * back.
         */
        fun newInstance(url: String): WebViewFragment {
            val args = Bundle().apply {
                putString(URL, url)
            }
            return WebViewFragment().apply {
                arguments = args
            }
        }
    }

    private var lastOpenUrl: String? = null
    /**
     * Set only after a host lookup failure; null means no failure is pending, and a new load or
     * refresh resets it.
     */
    private var lastFailUrl: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient () {

            override fun onPageFinished(view: WebView, url: String) {
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.GONE
                // For example, if the lookup for a page fails, lastFailUrl holds its address; when
                // view.url matches it on finish, vBlank stays visible.
                lastOpenUrl = view.url
                // Keep the page covered when it is the one that failed to load, until a refresh
                if (lastOpenUrl != null && lastOpenUrl == lastFailUrl) {
                    requireView().findViewById<View>(R.id.vBlank).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<View>(R.id.vBlank).visibility = View.GONE
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Each new load shows the progress bar and hides the refresh row; a later error
                // can show the row again.
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.VISIBLE
                val llRefresh = requireView().findViewById<LinearLayout>(R.id.llRefresh)
                llRefresh.visibility = View.GONE
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Only host lookup failures mark the page as failed; other error codes leave the
                // refresh row hidden.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    val llRefresh = requireView().findViewById<LinearLayout>(R.id.llRefresh)
                    llRefresh.visibility = View.VISIBLE
                    lastFailUrl = failingUrl
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                val builder = AlertDialog.Builder(requireActivity())
                // Each known primary error gets its own message, and any other code gets a generic
                // one.
                when (error.primaryError) {
                    SslError.SSL_NOTYETVALID -> builder.setMessage(getString(R.string.ssl_not_yet_valid))
                    SslError.SSL_EXPIRED -> builder.setMessage(getString(R.string.ssl_expired))
                    SslError.SSL_IDMISMATCH -> builder.setMessage(getString(R.string.ssl_mismatch))
                    SslError.SSL_UNTRUSTED -> builder.setMessage(getString(R.string.ssl_untrusted))
                    else -> builder.setMessage(R.string.ssl_error)
                }
                // The handler is answered only when the user presses a button: proceed continues
                // the load and cancel stops it.
                builder.setPositiveButton(R.string.continue_btn) { _, _ -> handler.proceed() }
                builder.setNegativeButton(android.R.string.cancel) { _, _ -> handler.cancel() }
                val dialog = builder.create()
                dialog.show()
            }

        }

        val webSettings = requireView().findViewById<WebView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true

        // A fragment created without newInstance has no address, so nothing is loaded.
        val url = arguments?.getString(URL)
        if (url != null) {
            lastFailUrl = null
            requireView().findViewById<WebView>(R.id.webView).loadUrl(url)
        }

        requireView().findViewById<Button>(R.id.bRefresh).setOnClickListener {
            // Clearing the mark first lets the reloaded page's finish hide the cover, unless the
            // lookup fails again.
            lastFailUrl = null
            requireView().findViewById<WebView>(R.id.webView).reload()
        }
    }

}

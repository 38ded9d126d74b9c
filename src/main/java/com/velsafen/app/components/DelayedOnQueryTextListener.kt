/*
 * Wraps a SearchView listener to debounce typing. Submits pass straight through, while each text
 * change is rescheduled on the handler so that only the last change within delayMillis reaches the
 * wrapped listener.
 */
package com.velsafen.app.components

import android.os.Handler

import androidx.appcompat.widget.SearchView

class DelayedOnQueryTextListener(private val origin: SearchView.OnQueryTextListener,
                                 private val handler: Handler,
                                 private val delayMillis: Long) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String?): Boolean {
        return origin.onQueryTextSubmit(query)
    }

    // Drops any pending change and forwards only the latest one after the delay
    override fun onQueryTextChange(newText: String?): Boolean {
        // A null token clears every pending callback on this handler, including ones posted by
        // other code.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ origin.onQueryTextChange(newText) }, delayMillis)
        // Returns true at once, before the wrapped listener has run.
        return true
    }
}

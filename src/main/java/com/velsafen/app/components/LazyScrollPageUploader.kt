package com.velsafen.app.components

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velsafen.app.adapters.PublicationsAdapter

/**
 * Asks for the next rows once the list shows its last row. The caller must reset isLoading after
 * each load and set noMoreElements to stop further calls.
 */
class LazyScrollPageUploader(private val onLazyScrollUploaderListener: OnLazyScrollUploaderListener) : RecyclerView.OnScrollListener() {
    var isLoading = false
    var noMoreElements = false

    interface OnLazyScrollUploaderListener {
        fun onLoadData(offset: Int)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (isLoading || noMoreElements)
            return
        val adapter = recyclerView.adapter as PublicationsAdapter
        val lastVisible = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        if (lastVisible >= 0 && lastVisible >= adapter.itemCount - 1) {
            isLoading = true
            // The offset counts the rows shown, not the loading footer.
            onLazyScrollUploaderListener.onLoadData(adapter.data.size)
        }
    }
}

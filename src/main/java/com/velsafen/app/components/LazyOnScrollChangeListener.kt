/*
 * Drives paging from a NestedScrollView. When the bottom of its last child comes within 10 px of
 * the visible bottom, it sets loading and calls onLoadData once. Nothing here clears loading, so
 * the owner must reset it.
 */
package com.velsafen.app.components

import android.view.View

import androidx.core.widget.NestedScrollView

class LazyOnScrollChangeListener(private val onLazyScrollUploaderListener: OnLazyScrollUploaderListener) : NestedScrollView.OnScrollChangeListener{
    var loading = false
    var noMoreElements = false

    interface OnLazyScrollUploaderListener {
        fun onLoadData()
    }

    override fun onScrollChange(scrollView: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (loading || noMoreElements)
            return
        val view = scrollView.getChildAt(scrollView.childCount - 1) as View
        val diff = view.bottom - (scrollView.height + scrollView.scrollY)
        // Example: child bottom 2000, height 1200 and scrollY 795 give diff 5, so a load starts.
        if (diff <= 10) {
            loading = true
            onLazyScrollUploaderListener.onLoadData()
        }
    }
}

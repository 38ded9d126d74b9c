/*
 * Gives a fragment the same main-thread coroutine scope, whose children are cancelled in
 * onDestroy, plus helpers that recolor a tab to show whether it is selected. Subclasses supply the
 * TabLayout through getLanguageTabs. Both selectTab overloads resolve the tab's LinearLayout
 * custom view and pass it to selectTabView.
 */
package com.velsafen.app.components

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.velsafen.app.R
import com.google.android.material.tabs.TabLayout

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

abstract class CoroutineLifecycleFragment : Fragment(), CoroutineScope {
    private val job: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onDestroy() {
        coroutineContext.cancelChildren()
        super.onDestroy()
    }

    @Suppress("unused")
    protected fun cancelAllJobs() {
        coroutineContext.cancelChildren()
    }

    protected fun selectTab(tab: TabLayout.Tab?, select: Boolean) {
        // Precondition: the tab and its custom view are non-null and the view is a LinearLayout,
        // as the non-null cast requires.
        val tabView = tab?.customView as LinearLayout
        selectTabView(tabView, select)
    }

    protected fun selectTab(tabPos: Int, select: Boolean) {
        // Both the TabLayout and a tab at tabPos must exist for the cast to succeed.
        val tabView = getLanguageTabs()?.getTabAt(tabPos)?.customView as LinearLayout
        selectTabView(tabView, select)
    }

    private fun selectTabView(tabView: LinearLayout, select: Boolean) {
        // requireActivity means the fragment must be attached when this runs.
        tabView.setBackgroundColor(ContextCompat.getColor(requireActivity(),
            if (select) R.color.colorPrimary else R.color.panelLangNotSelected))
        // The custom view must contain a TextView with id android.R.id.text1.
        tabView.findViewById<TextView>(android.R.id.text1).
            setTextColor(ContextCompat.getColor(requireActivity(),
            if (select) android.R.color.white else R.color.inactiveText))
    }


    protected abstract fun getLanguageTabs(): TabLayout?
}

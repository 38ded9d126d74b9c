/*
 * Shows a paged list of publications of one type, filtered by a country picked from a row of tabs.
 * onViewCreated reads the type from the arguments and wires the scroll listener, adapter, tab
 * listener and swipe refresh, then configureTabs fills the tabs from the local database and starts
 * the first load. Every load goes through loadPublications, which reads the shared
 * Settings.countryId, fetches one page and either replaces or appends the adapter data. Tab clicks
 * write Settings.countryId before reloading, and scrolling near the end calls onLoadData for the
 * next page. publicationType is set only from the arguments, so the fragment needs to be built
 * through newInstance.
 */
package com.velsafen.app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velsafen.app.R
import com.velsafen.app.adapters.PublicationsAdapter
import com.velsafen.app.api.ServiceGenerator
import com.velsafen.app.components.CoroutineLifecycleFragment
import com.velsafen.app.components.DATE_HEADER
import com.velsafen.app.components.LazyOnScrollChangeListener
import com.velsafen.app.components.PUBLICATION_ARTICLE
import com.velsafen.app.components.PUBLICATION_NEWS
import com.velsafen.app.components.PUBLICATION_PHOTOSTORY
import com.velsafen.app.components.PUBLICATION_VIDEO
import com.velsafen.app.components.Settings
import com.velsafen.app.db.AppDatabase
import com.velsafen.app.ui.PublicationActivity
import com.google.android.material.tabs.TabLayout
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class AllPublicationsFragment : CoroutineLifecycleFragment(), LazyOnScrollChangeListener.OnLazyScrollUploaderListener {

    companion object {
        /**
         * Page size and offset step: page 2 starts at offset 40, and a page holding fewer rows
         * than this ends paging.
         */
        private const val ITEMS_ON_PAGE = 20
        /**
         * Argument key shared by newInstance and onViewCreated; both sides must use the same key.
         */
        private const val PUBLICATION_TYPE = "publicationType"

        fun newInstance(type: String) = AllPublicationsFragment().apply {
            arguments = Bundle().apply {
                putString(PUBLICATION_TYPE, type)
            }
        }
    }

    private lateinit var lazyOnScrollChangeListener: LazyOnScrollChangeListener

    /**
     * Position of the tab whose country filter is active, or -1 when no country is chosen; tab
     * taps move between these two states.
     */
    private var selectedTab: Int = -1

    private lateinit var publicationType: String
    private lateinit var publicationAdapter: PublicationsAdapter

    /**
     * requireView throws if this is called before the view exists or after it is destroyed.
     */
    override fun getLanguageTabs(): TabLayout? =
        requireView().findViewById<TabLayout>(R.id.tabLanguages)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_all_publications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing type becomes an empty string, which leaves the subtitle blank and matches none
        // of the known types.
        arguments?.let {
            publicationType = it.getString(PUBLICATION_TYPE, "")
        }

        requireView().findViewById<TextView>(R.id.tvSubTitle).text =
            when (publicationType) {
                PUBLICATION_NEWS -> getString(R.string.news)
                PUBLICATION_PHOTOSTORY -> getString(R.string.photo)
                PUBLICATION_ARTICLE -> getString(R.string.articles)
                PUBLICATION_VIDEO -> getString(R.string.video)
                else -> ""
            }

        lazyOnScrollChangeListener =
            LazyOnScrollChangeListener(this)
        requireView().findViewById<NestedScrollView>(R.id.nScrollView).setOnScrollChangeListener(
            lazyOnScrollChangeListener
        )

        // Tapping a row opens that publication in PublicationActivity.
        publicationAdapter = PublicationsAdapter {
            PublicationActivity.openPublication(requireActivity(), it)
        }
        // Date headers are turned on only for the news list.
        publicationAdapter.showHeaders = publicationType == PUBLICATION_NEWS
        requireView().findViewById<RecyclerView>(R.id.rvPublications).layoutManager =
            LinearLayoutManager(
                requireContext()
            )
        requireView().findViewById<RecyclerView>(R.id.rvPublications).adapter =
            publicationAdapter
        // The list lays out inside the NestedScrollView, so its own nested scrolling is off and
        // paging is driven by the scroll view's listener instead.
        requireView().findViewById<RecyclerView>(R.id.rvPublications).isNestedScrollingEnabled =
            false

        requireView().findViewById<TabLayout>(R.id.tabLanguages)
            .addOnTabSelectedListener(object :
                TabLayout.OnTabSelectedListener {

                // The first selection event comes from adding the tabs and is ignored
                var skipSelection = true

                // Tapping the already active tab clears the filter: the country becomes null, all
                // countries are loaded and selectedTab goes back to -1. Otherwise the old tab is
                // reset and the tapped tab's country is loaded.
                override fun onTabReselected(tab: TabLayout.Tab?) {
                    if (selectedTab == tab?.position) {
                        selectTab(tab, false)
                        fetchDataForTab(null)
                        selectedTab = -1
                    } else {
                        if (selectedTab != -1) {
                            selectTab(selectedTab, false)
                        }
                        selectTab(tab, true)
                        fetchDataForTab(tab?.tag as String)
                        selectedTab = tab.position
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    if (skipSelection) {
                        // The first event only resets tab 0 through selectTab and returns without
                        // loading, since configureTabs starts the initial load itself.
                        selectTab(0, false)
                        skipSelection = false
                        return
                    }

                    // The previous tab is reset before the new one is set, so at most one tab is
                    // marked as chosen; the tag holds the country id set in configureTabs.
                    if (selectedTab != -1) {
                        selectTab(selectedTab, false)
                    }

                    selectTab(tab, true)
                    fetchDataForTab(tab?.tag as String)
                    selectedTab = tab.position
                }
            })

        configureTabs()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener(
            this::refreshData
        )
    }

    /**
     * Stores the country, or null for all, where loadPublications reads it, scrolls to the top and
     * shows the spinner before reloading page 0.
     */
    private fun fetchDataForTab(countryId: String?) {
        Settings.countryId = countryId
        requireView().findViewById<NestedScrollView>(R.id.nScrollView).smoothScrollTo(0, 0)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true

        refreshData()
    }

    /**
     * Swipe refresh and tab changes both restart from page 0, which replaces the adapter data
     * instead of appending.
     */
    private fun refreshData() {
        loadPublications(0)
    }

    /**
     * Runs as a coroutine because the country list is read from the database; tabs are added in
     * the order returned, each tagged with its country id as text.
     */
    private fun configureTabs() = launch {
        val tabs = AppDatabase.getInstance(requireContext()).countryDataDao().getAll()
        tabs.forEachIndexed { idx, tabItem ->
            requireView().findViewById<TabLayout>(R.id.tabLanguages).addTab(
                requireView().findViewById<TabLayout>(R.id.tabLanguages).newTab().setCustomView(R.layout.tab_language)
                    .setText(tabItem.code.toUpperCase()).setTag(tabItem.id.toString()).run {
                        // Only the last tab hides its divider.
                        if (idx == tabs.size - 1) this.customView?.findViewById<View?>(R.id.vDivider)?.visibility = View.GONE
                        this
                    }
            )
            // The tab matching the stored country is marked and remembered, so a later tap on it
            // counts as a reselection.
            if (tabItem.id.toString() == Settings.countryId) {
                selectTab(idx, true)
                selectedTab = idx
            }
        }

        // One load after all tabs exist, using the stored country or null for all countries.
        fetchDataForTab(Settings.countryId)
    }

    private fun loadPublications(index: Int) = launch {
        // The country at request time is kept so it can be compared with Settings.countryId once
        // the await returns.
        val countryId = Settings.countryId
        try {
            val publications =
                ServiceGenerator.serverApi.loadPublications(
                    publicationType,
                    Settings.countryId,
                    ITEMS_ON_PAGE,
                    index * ITEMS_ON_PAGE
                )
                    .await()
            // A page for a country no longer chosen is dropped.
            if (countryId != Settings.countryId) return@launch
            // Page 0 replaces the list and any later page appends; with index 2 the request used
            // offset 40.
            if (index == 0) {
                publicationAdapter.setData(publications)
            } else {
                publicationAdapter.addData(publications)
            }

            // A short page, for example 12 of 20 or an empty one, ends paging; a full page keeps
            // the loading footer and lets the scroll listener ask for more.
            lazyOnScrollChangeListener.noMoreElements =
                publications.size < ITEMS_ON_PAGE

            publicationAdapter.isShowLoadingFooter = !lazyOnScrollChangeListener.noMoreElements
        } catch (t: CancellationException) {
            // Left with the screen: nothing failed, and the view is gone.
            t.printStackTrace()
        } catch (t: UnknownHostException) {
            t.printStackTrace()
            // A host lookup failure is reported as no connection, and any other exception as an
            // unknown error.
            Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show()
        } catch (t: Exception) {
            t.printStackTrace()
            Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show()
        } finally {
            // The swipe spinner and the loading flag are cleared on success and on both error
            // paths, so a failed page is asked for again.
            lazyOnScrollChangeListener.loading = false
            // The view check keeps requireView from throwing once the view is gone.
            if (view != null) requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }

    /**
     * The next page index is derived from the publications already shown, date headers and the
     * loading footer left out: with 40 it requests page 2, i.e. offset 40. This assumes every
     * earlier page held exactly ITEMS_ON_PAGE rows.
     */
    override fun onLoadData() {
        loadPublications(publicationAdapter.data.count { it.type != DATE_HEADER } / ITEMS_ON_PAGE)
    }


}

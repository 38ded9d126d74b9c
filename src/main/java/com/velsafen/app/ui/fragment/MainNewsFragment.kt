/*
 * Shows a news screen with a breaking-news banner, a horizontal strip of long reads and a paged
 * vertical list of publications, each loaded from the server API in its own coroutine. The country
 * tabs are built from the local database. Choosing a tab stores that tab's id in countryId,
 * scrolls to the top, shows the refresh spinner and reloads all three sections; a null countryId
 * asks for every country. The scroll listener calls onLoadData to fetch further pages. Each load
 * reads countryId before its request and checks it again afterwards, so it can drop a result for a
 * country that is no longer chosen.
 */
package com.velsafen.app.ui.fragment

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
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
import com.velsafen.app.adapters.LongReadAdapter
import com.velsafen.app.adapters.PublicationsAdapter
import com.velsafen.app.api.ServiceGenerator
import com.velsafen.app.components.CoroutineLifecycleFragment
import com.velsafen.app.components.DATE_HEADER
import com.velsafen.app.components.LazyOnScrollChangeListener
import com.velsafen.app.components.PUBLICATION_STREAM_LONGREAD
import com.velsafen.app.components.PUBLICATION_STREAM_NEWS
import com.velsafen.app.db.AppDatabase
import com.velsafen.app.ui.PublicationActivity
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * onViewCreated must run before any load, because the adapters and the scroll listener are
 * lateinit fields that only it assigns.
 */
class MainNewsFragment : CoroutineLifecycleFragment(), LazyOnScrollChangeListener.OnLazyScrollUploaderListener {
        private lateinit var lazyOnScrollChangeListener: LazyOnScrollChangeListener
        /**
         * Looked up in the current view; requireView() throws before the view exists.
         */
        override fun getLanguageTabs(): TabLayout? = requireView().findViewById<TabLayout>(R.id.tabLanguages)
        /**
         * Position of the tab highlighted by this code, or -1 when none is, which means news for
         * all countries. Before a new tab is passed to selectTab with true, the old position is
         * passed with false.
         */
        private var selectedTab: Int = -1
        /**
         * Id of the chosen country, in the same string form as the tab tags. It stays on the
         * fragment instance, so a rebuilt view starts with the earlier choice.
         */
        private var countryId: String? = null
        private lateinit var longReadAdapter: LongReadAdapter
        private lateinit var publicationAdapter: PublicationsAdapter

        override fun onCreateView(
                inflater: LayoutInflater,
                container: ViewGroup?,
                savedInstanceState: Bundle?
        ): View? = inflater.inflate(R.layout.fragment_main_news, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // This fragment is passed as the callback, so scrolling near the end calls onLoadData.
            // loadPublications' finally block writes to this listener, so it has to exist before
            // any load runs.
            lazyOnScrollChangeListener =
                    LazyOnScrollChangeListener(this@MainNewsFragment)
            requireView().findViewById<NestedScrollView>(R.id.nScrollView)
                .setOnScrollChangeListener(
                    lazyOnScrollChangeListener
                )
            longReadAdapter =
                    LongReadAdapter { PublicationActivity.openPublication(requireActivity(), it) }
            requireView().findViewById<RecyclerView>(R.id.rvLongRead).layoutManager =
                    LinearLayoutManager(
                            requireContext(),
                            RecyclerView.HORIZONTAL,
                            false
                    )
            requireView().findViewById<RecyclerView>(R.id.rvLongRead).adapter =
                    longReadAdapter
            // With nested scrolling off, the list scrolls as part of nScrollView, which is where
            // the lazy listener watches.
            requireView().findViewById<RecyclerView>(R.id.rvLongRead)
                .isNestedScrollingEnabled = false
            publicationAdapter =
                    PublicationsAdapter { PublicationActivity.openPublication(requireActivity(), it) }.apply {
                        // The list data then holds DATE_HEADER rows among the publications, which
                        // onLoadData leaves out when counting.
                        showHeaders = true
                    }
            requireView().findViewById<RecyclerView>(R.id.rvNews).layoutManager =
                    LinearLayoutManager(requireContext())
            requireView().findViewById<RecyclerView>(R.id.rvNews).adapter =
                    publicationAdapter
            requireView().findViewById<RecyclerView>(R.id.rvNews).isNestedScrollingEnabled =
                    false
            requireView().findViewById<TabLayout>(R.id.tabLanguages).addOnTabSelectedListener(
                    object : TabLayout.OnTabSelectedListener {
                        // While this is true, the selection is only undone with selectTab(0,
                        // false). selectedTab stays at -1 and nothing is fetched, because
                        // configureTabs fetches on its own.
                        private var skipSelection = true
                        override fun onTabSelected(tab: TabLayout.Tab?) {
                            // The first selection comes from adding tabs, not from the user
                            if (skipSelection) {
                                selectTab(0, false)
                                skipSelection = false
                                return
                            }
                            // For example, with tab 2 highlighted and tab 4 tapped, tab 2 is
                            // switched off, tab 4 is switched on, countryId becomes tab 4's tag,
                            // and selectedTab becomes 4.
                            if (selectedTab != -1)
                                selectTab(selectedTab, false)
                            selectTab(tab, true)
                            fetchDataForTab(tab?.tag as String)
                            selectedTab = tab.position
                        }

                        override fun onTabUnselected(tab: TabLayout.Tab?) {}
                        // Tapping the highlighted tab again switches it off and returns to all
                        // countries. TabLayout still counts it as selected, so the next tap on it
                        // arrives here too, and the else branch highlights it again.
                        override fun onTabReselected(tab: TabLayout.Tab?) {
                            if (selectedTab == tab?.position) {
                                selectTab(tab, false)
                                fetchDataForTab(null)
                                selectedTab = -1
                            } else {
                                if (selectedTab != -1)
                                    selectTab(selectedTab, false)
                                selectTab(tab, true)
                                fetchDataForTab(tab?.tag as String)
                                selectedTab = tab.position
                            }
                        }
                    })
            // Called after the listener is attached, so the first tab added by configureTabs meets
            // the skipSelection guard.
            configureTabs()
            // Reloads the current country without scrolling to the top. loadPublications' finally
            // block stops the spinner.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
                refreshData()
            }
        }

        /**
         * Only this code's highlight is cleared; TabLayout's own selection is left as it was. A
         * later tap on that tab therefore comes through onTabReselected.
         */
        fun openAllCountryNews() {
            if (selectedTab != -1) selectTab(selectedTab, false)
            fetchDataForTab(null)
            selectedTab = -1
        }

        /**
         * The id is stored before refreshData, because every load it starts reads countryId when
         * it begins.
         */
        private fun fetchDataForTab(countryId: String?) {
            this@MainNewsFragment.countryId = countryId
            requireView().findViewById<NestedScrollView>(R.id.nScrollView).smoothScrollTo(0, 0)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            refreshData()
        }

        /**
         * Starts three coroutines without waiting, so they can finish in any order. Page 0 makes
         * loadPublications replace the list rather than append to it.
         */
        private fun refreshData() {
            loadBreakingNews()
            loadLongRead()
            loadPublications(0)
        }

        /**
         * Adds one tab per stored country, with the upper-cased code as text and the id as tag,
         * and then fetches once for countryId. With an empty table, no tabs are added and all
         * countries are fetched.
         */
        private fun configureTabs(): Job =
            launch {
                val list = AppDatabase.getInstance(requireContext()).countryDataDao().getAll()
                list.forEachIndexed { index, c ->
                    val tab = requireView().findViewById<TabLayout>(R.id.tabLanguages)
                            .newTab()
                            .setCustomView(R.layout.tab_language)
                            .setText(c.code.toUpperCase())
                            .setTag(c.id.toString())
                    // For example, with three countries only the tab at index 2 hides its divider.
                    if (index == list.size - 1)
                        tab.customView?.findViewById<View>(R.id.vDivider)?.visibility =
                            View.GONE
                    requireView().findViewById<TabLayout>(R.id.tabLanguages).addTab(
                            tab)
                    // This matches only when countryId was set earlier on this instance. The tab
                    // is highlighted again and selectedTab is restored.
                    if (c.id.toString() == countryId) {
                        selectTab(index, true)
                        selectedTab = index
                    }
                }
                fetchDataForTab(countryId)
            }

        /**
         * When the banner is disabled, it is cleared and hidden. Otherwise the title is shown, and
         * a non-blank color draws a 2 dp stroke. If Color.parseColor rejects the color, the
         * generic catch shows unknown_error, while the title already set keeps the banner visible.
         */
        private fun loadBreakingNews(): Job =
            launch {
                try {
                    val data = ServiceGenerator.serverApi.loadBreakingNews().await()
                    if (!data.enabled) {
                        // Cleared, so the finally block keeps a banner shown earlier hidden.
                        requireView().findViewById<TextView>(R.id.tvBreakingNews).text = ""
                        requireView().findViewById<TextView>(R.id.tvBreakingNews).visibility = View.GONE
                        return@launch
                    }
                    requireView().findViewById<TextView>(R.id.tvBreakingNews).text = data.title
                    if (data.color.isNotBlank()) {
                        // The stroke is only drawn when the background is a GradientDrawable; any
                        // other background is left as it is.
                        if (requireView().findViewById<TextView>(R.id.tvBreakingNews).background is GradientDrawable) {
                            (requireView().findViewById<TextView>(R.id.tvBreakingNews).background as GradientDrawable).setStroke(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt(), Color.parseColor(data.color))
                        }
                    }
                } catch (e: CancellationException) {
                    // Left with the screen: nothing failed, and the view is gone.
                    e.printStackTrace()
                } catch (e: UnknownHostException) {
                    e.printStackTrace()
                    Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show()
                } finally {
                    // The view can be gone by the time this block runs, so it is checked before
                    // requireView, which would throw.
                    if (view != null) requireView().findViewById<TextView>(R.id.tvBreakingNews).visibility = if (requireView().findViewById<TextView>(R.id.tvBreakingNews).text.isBlank()) View.GONE else View.VISIBLE
                }
            }

        private fun loadLongRead(): Job =
            launch {
                // Returns the strip to its first item, so a new country's batch is shown from its
                // start.
                requireView().findViewById<RecyclerView>(R.id.rvLongRead).smoothScrollToPosition(0)
                val requestedCountryId = countryId
                try {
                    // Always asks for the first five long reads, with no paging.
                    val loaded = ServiceGenerator.serverApi.loadStreamPublications(PUBLICATION_STREAM_LONGREAD, countryId, 5, 0).await()
                    // A batch for a country no longer chosen is dropped.
                    if (requestedCountryId != countryId) return@launch
                    longReadAdapter.setData(loaded)
                } catch (e: CancellationException) {
                    // Left with the screen: nothing failed, and the view is gone.
                    e.printStackTrace()
                } catch (e: UnknownHostException) {
                    e.printStackTrace()
                    Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show()
                }
            }

        /**
         * offset is a page index, not an item count. Page 1 asks the server to skip 20 items, and
         * page 0 replaces the list.
         */
        private fun loadPublications(offset: Int): Job =
            launch {
                // Captured before the request, so the check after it can tell whether the tab
                // changed meanwhile.
                val requestedCountryId = countryId
                try {
                    val loaded = ServiceGenerator.serverApi.loadStreamPublications(PUBLICATION_STREAM_NEWS, countryId, ITEMS_ON_PAGE, offset * ITEMS_ON_PAGE).await()
                    // A page for a country no longer chosen is dropped.
                    if (requestedCountryId != countryId) return@launch
                    if (offset == 0) {
                        publicationAdapter.setData(loaded)
                    } else {
                        publicationAdapter.addData(loaded)
                    }
                    // A short page marks the end. For example, 13 items (fewer than 20) stop
                    // further onLoadData calls and hide the loading footer, while a full page of
                    // 20 keeps both.
                    lazyOnScrollChangeListener.noMoreElements = loaded.size < ITEMS_ON_PAGE
                    publicationAdapter.isShowLoadingFooter = !lazyOnScrollChangeListener.noMoreElements
                } catch (e: CancellationException) {
                    // Left with the screen: nothing failed, and the view is gone.
                    e.printStackTrace()
                } catch (e: UnknownHostException) {
                    e.printStackTrace()
                    Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show()
                } finally {
                    // Only this load clears the spinner; the breaking-news and long-read loads
                    // never touch it. The loading flag is cleared on every path, so a failed page
                    // is asked for again.
                    lazyOnScrollChangeListener.loading = false
                    if (view != null) requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                }
            }

        override fun onLoadData() {
            // A page index from the publications shown, date headers and the loading footer left
            // out; 40 publications give page 2, which asks the server to skip 40.
            loadPublications(publicationAdapter.data.count { it.type != DATE_HEADER } / ITEMS_ON_PAGE)
        }

        companion object {
            /**
             * Page size for the news list. It is also the threshold below which a page counts as
             * the last one.
             */
            private const val ITEMS_ON_PAGE = 20
            fun newInstance(): MainNewsFragment = MainNewsFragment()
        }
    }

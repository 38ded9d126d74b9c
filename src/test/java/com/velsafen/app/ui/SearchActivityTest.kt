/*
 * Robolectric tests of SearchActivity against the stub server. A two-letter query shows help and
 * sends nothing. Longer queries probe every category and show pager tabs only for categories with
 * results, or the no-data view when none have any. A result page loads 20 rows, retries a failed
 * next page on the next scroll and opens a publication when tapped. type sets the query without
 * submitting it, then lets 1200 ms pass so the search can run.
 */
package com.velsafen.app.ui

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.velsafen.app.R
import com.velsafen.app.adapters.PublicationsAdapter
import com.velsafen.app.ui.fragment.SearchPublicationsFragment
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    private lateinit var server: StubNewsServer
    private lateinit var search: SearchActivity
    private lateinit var pager: ViewPager

    @Before
    fun launch() {
        server = AppHost.startServer()
        search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        pager = search.findViewById(R.id.viewPager)
    }

    @After
    fun stopServer() = server.stop()

    private fun type(query: String) {
        search.findViewById<SearchView>(R.id.searchView).setQuery(query, false)
        AppHost.runUntil(1200) { false }
    }

    private fun visible(id: Int) = search.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The category probes are the requests that ask for one row.
     */
    private fun categoryChecks() = server.requests.count { "limit=1&" in it }

    private fun titles() = (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() }

    @Test
    fun shortQueriesShowHelpAndLongOnesShowCategoriesWithResults() {
        type("ni")
        assertTrue(visible(R.id.llSearchHelp))
        assertTrue(server.requests.isEmpty())

        type("night")
        // Four probes go out, one per category. Only categories with results get a tab after All.
        assertTrue(AppHost.runUntil { categoryChecks() == 4 && visible(R.id.viewPager) })
        assertEquals(listOf("All", "Articles"), titles())

        type("zzz")
        // The second query adds four probes. None has results, so the no-data view replaces both
        // the pager and the help.
        assertTrue(AppHost.runUntil { categoryChecks() == 8 && visible(R.id.llNoData) })
        assertTrue(!visible(R.id.viewPager) && !visible(R.id.llSearchHelp))
    }

    @Test
    fun aPageListsItsResultsPagesOnScrollAndOpensAPublication() {
        type("news")
        assertTrue(AppHost.runUntil { visible(R.id.viewPager) })
        assertEquals(listOf("All", "News"), titles())
        // instantiateItem returns the fragment for page 0, the All page.
        val page = pager.adapter!!.instantiateItem(pager, 0) as SearchPublicationsFragment
        val list = page.requireView().findViewById<RecyclerView>(R.id.rvPublications)
        val adapter = list.adapter as PublicationsAdapter
        assertTrue(AppHost.runUntil { adapter.data.size == 20 })

        // A next page that fails is asked for again on the next scroll.
        server.stop()
        // Scrolling to the last row asks for the next page. With the server down it fails and
        // shows a toast.
        list.scrollToPosition(adapter.itemCount - 1)
        assertTrue(AppHost.runUntil { ShadowToast.getTextOfLatestToast() != null })
        server = AppHost.startServer()
        // Scrolling away and back fires onScrolled again. A new request goes out only if the
        // failed load cleared its loading flag.
        list.scrollToPosition(0)
        AppHost.runUntil(300) { false }
        list.scrollToPosition(adapter.itemCount - 1)
        // The retry asks from offset 20, the number of rows shown, and adds six rows without
        // repeating a document id.
        assertTrue(AppHost.runUntil { adapter.data.size == 26 })
        assertTrue(server.requests.last().contains("offset=20"))
        assertEquals(26, adapter.data.map { it.documentId }.distinct().size)

        list.scrollToPosition(0)
        assertTrue(AppHost.runUntil { list.findViewHolderForAdapterPosition(0) != null })
        // Tapping a result row starts PublicationActivity.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(PublicationActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)
    }
}

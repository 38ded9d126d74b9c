/*
 * Robolectric tests of MainNewsFragment inside MainActivity. They cover country tabs, the
 * breaking-news banner, long reads, the paged news feed, pull to refresh and country filtering.
 * They also check that loads still running when the user leaves cause no crash or toast, and that
 * a disabled banner is hidden. The server is kept in a nullable field so a test that stops it
 * early can clear it, and stopServer then skips it.
 */
package com.velsafen.app.ui.fragment

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.velsafen.app.R
import com.velsafen.app.adapters.LongReadAdapter
import com.velsafen.app.adapters.PublicationsAdapter
import com.velsafen.app.components.DATE_HEADER
import com.velsafen.app.db.AppDatabase
import com.velsafen.stub.AppHost
import com.velsafen.stub.StubNewsServer
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainNewsFragmentTest {
    private var server: StubNewsServer? = null

    @Before
    fun forgetDatabase() = AppDatabase.destroyInstance()

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * Titles of publication rows only; date headers are left out.
     */
    private fun titles(adapter: PublicationsAdapter) = adapter.data.filter { it.type != DATE_HEADER }.map { it.title }

    @Test
    fun showsCountriesBannerLongReadsAndPagedFeedFilteredByCountry() {
        server = AppHost.startServer()
        val main = AppHost.launchMain()
        val news = main.findViewById<RecyclerView>(R.id.rvNews).adapter as PublicationsAdapter
        val longReads = main.findViewById<RecyclerView>(R.id.rvLongRead).adapter as LongReadAdapter
        val banner = main.findViewById<TextView>(R.id.tvBreakingNews)
        // The test waits for news rows, five long reads and a visible banner, since each loads
        // separately.
        assertTrue(AppHost.runUntil { news.data.isNotEmpty() && longReads.itemCount == 5 && banner.visibility == View.VISIBLE })

        val tabs = main.findViewById<TabLayout>(R.id.tabLanguages)
        assertEquals(listOf("UA", "PL", "DE"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Breaking: the river bridge reopens today", banner.text.toString())
        assertEquals(Color.parseColor("#D32F2F"), shadowOf(banner.background as GradientDrawable).strokeColor)
        assertEquals(20, titles(news).size)
        // One row more than the data is the loading footer, shown while more pages may come.
        assertEquals(news.data.size + 1, news.itemCount)

        // Scrolled to the end: the next 20 are asked for; the stream holds 30, so paging ends.
        main.findViewById<NestedScrollView>(R.id.nScrollView).scrollTo(0, 1_000_000)
        assertTrue(AppHost.runUntil { titles(news).size == 30 })
        // Stream 1 is PUBLICATION_STREAM_NEWS, asked for 20 rows from offset 20.
        assertTrue(server!!.requests.contains("GET /streams/1/publications?limit=20&offset=20"))
        // The second page brought 10 of the 20 asked for, so the footer is hidden and paging
        // stops.
        assertFalse(news.isShowLoadingFooter)
        assertEquals(30, titles(news).distinct().size)

        // Pull to refresh starts again from the first page.
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The listener is taken from SwipeRefreshLayout's private field by reflection and called
        // directly. The feed drops back to the first 20 titles.
        assertTrue(AppHost.runUntil { titles(news).size == 20 })

        tabs.getTabAt(0)!!.select()
        assertTrue(AppHost.runUntil { titles(news).all { it.contains("Kyiv") } && longReads.getData()!!.all { it.title.contains("Kyiv") } })
        // Stream 2 is PUBLICATION_STREAM_LONGREAD, asked for five rows filtered by the first tab's
        // country.
        assertTrue(server!!.requests.contains("GET /streams/2/publications?country_id=1&limit=5&offset=0"))

        // Selecting the already selected tab drops the filter, so the feed returns to 20 rows not
        // all from that country.
        tabs.getTabAt(0)!!.select()
        assertTrue(AppHost.runUntil { titles(news).size == 20 && !titles(news).all { it.contains("Kyiv") } })
    }

    @Test
    fun leavingWhileLoadsAreInFlightShowsNoErrorAndKeepsRunning() {
        server = AppHost.startServer()
        val main = AppHost.launchMain()
        val news = main.findViewById<RecyclerView>(R.id.rvNews).adapter as PublicationsAdapter
        assertTrue(AppHost.runUntil { news.data.isNotEmpty() })
        // The field is cleared so stopServer does not stop this server a second time.
        server!!.stop()
        server = null
        // What a device would die of reaches this thread's handler here.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // A server that takes connections and never answers keeps the next loads in flight.
        ServerSocket(URL(main.getString(R.string.server_url)).port, 50, InetAddress.getByName("localhost")).use {
            // A tab switch, a section change and a return to main each start loads that never get
            // an answer.
            main.findViewById<TabLayout>(R.id.tabLanguages).getTabAt(0)!!.select()
            AppHost.runUntil(300) { false }
            val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
            menu.performIdentifierAction(R.id.all_news, 0)
            AppHost.runUntil(500) { false }
            menu.performIdentifierAction(R.id.main, 0)
            AppHost.runUntil(500) { false }
            // Main news is back in the container despite the loads still running.
            assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is MainNewsFragment)
            // The old handler is restored before asserting, so a failed check does not leave the
            // test's handler on the thread.
            Thread.currentThread().uncaughtExceptionHandler = handler
            assertEquals(emptyList<Throwable>(), crashes)
            // No error toast was shown for the unfinished loads.
            assertEquals(0, ShadowToast.shownToastCount())
        }
    }

    @Test
    fun hidesTheDisabledBanner() {
        val data = File.createTempFile("news", ".json")
        // The stub data is copied to a temp file with the banner's enabled flag off, and the
        // server serves that copy.
        data.writeText(File("stubs/news-data.json").readText().replace("\"enabled\": true", "\"enabled\": false"))
        server = AppHost.startServer(data)
        val main = AppHost.launchMain()
        val news = main.findViewById<RecyclerView>(R.id.rvNews).adapter as PublicationsAdapter
        assertTrue(AppHost.runUntil { news.data.isNotEmpty() })
        // A disabled banner is hidden entirely, not left empty.
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvBreakingNews).visibility)
    }
}

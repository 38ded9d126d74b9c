/*
 * Robolectric tests of MainActivity's navigation drawer. Each menu item puts its fragment in
 * R.id.container and checks its item, the all-news list pages on scroll and keeps the chosen
 * country, and contacts, the custom title and the back key move between fragments. Before each
 * test the database is reset, the stub server started and MainActivity launched; the server is
 * stopped after. current and shownList read the container's fragment and its publications adapter
 * data.
 */
package com.velsafen.app.ui

import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.velsafen.app.R
import com.velsafen.app.adapters.PublicationsAdapter
import com.velsafen.app.components.DATE_HEADER
import com.velsafen.app.components.Settings
import com.velsafen.app.db.AppDatabase
import com.velsafen.app.ui.fragment.AllPublicationsFragment
import com.velsafen.app.ui.fragment.MainNewsFragment
import com.velsafen.app.ui.fragment.WebViewFragment
import com.velsafen.stub.AppHost
import com.velsafen.stub.StubNewsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityDrawerTest {
    private lateinit var server: StubNewsServer
    private lateinit var main: MainActivity
    private lateinit var nav: NavigationView

    @Before
    fun launch() {
        AppDatabase.destroyInstance()
        server = AppHost.startServer()
        main = AppHost.launchMain()
        nav = main.findViewById(R.id.nav_view)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * This is null until a fragment sits in the container; callers unwrap it only after runUntil
     * has seen the expected type.
     */
    private fun current() = main.supportFragmentManager.findFragmentById(R.id.container)

    private fun shownList(): List<com.velsafen.app.models.Publication> {
        // requireView throws if the fragment has no view, so this is only reached once an expected
        // fragment is current.
        val list = current()!!.requireView().findViewById<RecyclerView>(R.id.rvPublications)
        return (list.adapter as PublicationsAdapter).data
    }

    @Test
    fun eachSectionShowsItsTypeAndChecksItsItem() {
        // Each menu item is paired with the type its list must show, and the subtitles follow in
        // the same order.
        val sections = listOf(R.id.all_news to "NEWS", R.id.all_articles to "ARTICLE",
            R.id.all_photo to "PHOTOSTORY", R.id.all_video to "VIDEO")
        val subtitles = listOf(R.string.news, R.string.articles, R.string.photo, R.string.video)
        sections.forEachIndexed { index, (item, type) ->
            nav.menu.performIdentifierAction(item, 0)
            assertTrue(AppHost.runUntil { current() is AllPublicationsFragment && shownList().isNotEmpty() })
            assertTrue(nav.menu.findItem(item).isChecked)
            assertEquals(main.getString(subtitles[index]),
                current()!!.requireView().findViewById<TextView>(R.id.tvSubTitle).text.toString())
            // Date header rows are skipped; every other row must be of the section's type.
            assertTrue(shownList().filter { it.type != DATE_HEADER }.all { it.type == type })
            // Only the news section groups rows under date headers, so headers show there and in
            // no other section.
            assertEquals(type == "NEWS", shownList().any { it.type == DATE_HEADER })
        }
        // Choosing main brings back MainNewsFragment and checks its item.
        nav.menu.performIdentifierAction(R.id.main, 0)
        assertTrue(AppHost.runUntil { current() is MainNewsFragment })
        assertTrue(nav.menu.findItem(R.id.main).isChecked)
    }

    @Test
    fun allNewsPagesAndKeepsTheChosenCountry() {
        nav.menu.performIdentifierAction(R.id.all_news, 0)
        // Rows include date headers, so more than 20 can show before a second page arrives.
        assertTrue(AppHost.runUntil { current() is AllPublicationsFragment && shownList().size > 20 })
        // Scrolling the outer scroll view far past its end reaches the list's end and asks for the
        // next page.
        current()!!.requireView().findViewById<androidx.core.widget.NestedScrollView>(R.id.nScrollView).scrollTo(0, 1_000_000)
        // The NEWS count reaches 26 once the later page has been added.
        assertTrue(AppHost.runUntil { shownList().count { it.type == "NEWS" } == 26 })

        // Choosing the second country tab reloads the list for that country and stores its id in
        // Settings. The stub rows for it mention Warsaw.
        current()!!.requireView().findViewById<TabLayout>(R.id.tabLanguages).getTabAt(1)!!.select()
        assertTrue(AppHost.runUntil { shownList().filter { it.type != DATE_HEADER }.all { it.title.contains("Warsaw") } })
        assertEquals("2", Settings.countryId)

        // The chosen country carries over to another section: the article list that loads next is
        // filtered by it too.
        nav.menu.performIdentifierAction(R.id.all_articles, 0)
        assertTrue(AppHost.runUntil { current() is AllPublicationsFragment && shownList().isNotEmpty() })
        assertTrue(AppHost.runUntil { shownList().all { it.title.contains("Warsaw") } })
    }

    @Test
    fun contactsTitleAndBackNavigate() {
        val contacts = main.findViewById<TextView>(R.id.tvContacts)
        // Contacts opens a WebViewFragment, colors the contacts entry as selected and leaves no
        // drawer item checked.
        contacts.performClick()
        assertTrue(AppHost.runUntil { current() is WebViewFragment })
        assertEquals(ContextCompat.getColor(main, R.color.colorMenuSelected), (contacts.background as ColorDrawable).color)
        assertFalse((0 until nav.menu.size()).any { nav.menu.getItem(it).isChecked })

        // Back from contacts returns to main news with the main item checked again.
        main.onBackPressed()
        assertTrue(AppHost.runUntil { current() is MainNewsFragment })
        assertTrue(nav.menu.findItem(R.id.main).isChecked)

        nav.menu.performIdentifierAction(R.id.all_video, 0)
        assertTrue(AppHost.runUntil { current() is AllPublicationsFragment })
        // The custom title returns to main news from a section list.
        main.findViewById<android.view.View>(R.id.llCustomTitle).performClick()
        assertTrue(AppHost.runUntil { current() is MainNewsFragment })

        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Back with the drawer open closes the drawer and does not leave the activity.
        main.onBackPressed()
        // No frames are drawn here, so the close animation is stepped by hand.
        assertTrue(AppHost.runUntil { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) })
        assertFalse(main.isFinishing)

        // Another section chosen over contacts: back leaves one fragment, not the old one on top.
        contacts.performClick()
        assertTrue(AppHost.runUntil { current() is WebViewFragment })
        nav.menu.performIdentifierAction(R.id.all_news, 0)
        assertTrue(AppHost.runUntil { current() is AllPublicationsFragment })
        main.onBackPressed()
        // Lets the back press settle before counting fragments.
        AppHost.runUntil(500) { false }
        // Exactly one fragment is in the container, and with nothing beneath it back finishes the
        // activity.
        assertEquals(1, main.supportFragmentManager.fragments.count { it.id == R.id.container })
        assertTrue(main.isFinishing)
    }
}

/*
 * Robolectric tests of PublicationsAdapter and formatDateAgo. They check the relative date phrases
 * and the date header rows the adapter inserts when showHeaders is on. They also check how page
 * appends join or open groups, the view types per publication kind, the loading footer row and
 * click delivery. Test rows get publish times a set number of minutes before now, so each expected
 * phrase depends only on that gap.
 */
package com.velsafen.app.adapters

import com.velsafen.app.components.DATE_HEADER
import com.velsafen.app.components.formatDateAgo
import com.velsafen.app.models.Publication
import android.widget.FrameLayout
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PublicationsAdapterTest {
    /**
     * formatDateAgo reads the clock again a few milliseconds later; truncation to whole minutes
     * keeps the same count.
     */
    private fun ago(minutes: Long) = Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes))

    private fun publication(type: String, minutesAgo: Long) = Publication().apply {
        this.type = type
        title = "$type $minutesAgo"
        publishedAt = ago(minutesAgo)
    }

    @Test
    fun datesAgoTakeTheirBranchAndPlural() {
        assertEquals("1 minute ago", ago(1).formatDateAgo())
        assertEquals("5 minutes ago", ago(5).formatDateAgo())
        assertEquals("1 hour ago", ago(90).formatDateAgo())
        assertEquals("2 days ago", ago(TimeUnit.DAYS.toMinutes(2)).formatDateAgo())
        assertEquals("2 years ago", ago(TimeUnit.DAYS.toMinutes(800)).formatDateAgo())
    }

    @Test
    fun headersGroupRowsByDateAndContinueAcrossPages() {
        // The constructor takes the row click callback, which this test ignores.
        val adapter = PublicationsAdapter {}
        adapter.showHeaders = true
        val day = TimeUnit.DAYS.toMinutes(1)
        // The ages are one day plus 5 and 10 minutes, then two days plus 5. Each new day starts a
        // header whose title uses the same phrasing: 1445 minutes is 24 whole hours, one day.
        adapter.setData(arrayListOf(publication("NEWS", day + 5), publication("VIDEO", day + 10), publication("NEWS", 2 * day + 5)))
        assertEquals(listOf(DATE_HEADER, "NEWS", "VIDEO", DATE_HEADER, "NEWS"), adapter.data.map { it.type })
        assertEquals(listOf("1 day ago", "2 days ago"), adapter.data.filter { it.type == DATE_HEADER }.map { it.title })

        // The ARTICLE row is as old as the last row already shown, so it joins that group without
        // a header. The three-day PHOTOSTORY row opens a third group.
        adapter.addData(listOf(publication("ARTICLE", 2 * day + 10), publication("PHOTOSTORY", 3 * day + 5)))
        assertEquals(listOf(DATE_HEADER, "NEWS", "VIDEO", DATE_HEADER, "NEWS", "ARTICLE", DATE_HEADER, "PHOTOSTORY"),
            adapter.data.map { it.type })
    }

    @Test
    fun rowTypesTheLoadingFooterAndClicks() {
        val clicked = mutableListOf<Publication>()
        val adapter = PublicationsAdapter { clicked.add(it) }
        // OTHER is not one of the four known kinds.
        adapter.setData(arrayListOf(publication("NEWS", 1), publication("ARTICLE", 1), publication("VIDEO", 1),
            publication("PHOTOSTORY", 1), publication("OTHER", 1)))
        assertEquals(5, adapter.itemCount)
        val types = (0 until 5).map { adapter.getItemViewType(it) }
        // The four known kinds get four view types, and the unknown kind shares NEWS's type.
        assertEquals(4, types.distinct().size)
        assertEquals(types[0], types[4])

        // The footer adds one row after the data with a view type no publication uses. Turning it
        // off removes the row again.
        adapter.isShowLoadingFooter = true
        assertEquals(6, adapter.itemCount)
        assertFalse(adapter.getItemViewType(5) in types)
        adapter.isShowLoadingFooter = false
        assertEquals(5, adapter.itemCount)

        // A row tapped after it left the list has no adapter position.
        adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), types[0]).itemView.performClick()
        assertTrue(clicked.isEmpty())
    }
}

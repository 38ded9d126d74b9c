/*
 * The start (not part of the app): mvn -q test -Pstart [-Dstub.data=FILE]. Starts the stub news
 * server, launches the manifest's launcher activity under Robolectric as Android would, waits out
 * the splash, opens the activity it asks for and prints what the main screen shows.
 */
package com.velsafen.stub

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.velsafen.app.R
import com.velsafen.app.adapters.LongReadAdapter
import com.velsafen.app.adapters.PublicationsAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = AppHost.startServer()
        try {
            val main = AppHost.launchMain()
            val news = main.findViewById<RecyclerView>(R.id.rvNews)
            val longReads = main.findViewById<RecyclerView>(R.id.rvLongRead)
            AppHost.runUntil { (news.adapter?.itemCount ?: 0) > 0 && (longReads.adapter?.itemCount ?: 0) > 0 }

            val tabs = main.findViewById<TabLayout>(R.id.tabLanguages)
            println("== ${main.javaClass.simpleName}")
            println("Countries: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)?.text.toString() })
            val banner = main.findViewById<TextView>(R.id.tvBreakingNews)
            println("Breaking news: " + if (banner.visibility == View.VISIBLE) banner.text else "(hidden)")
            println("Long reads:")
            (longReads.adapter as LongReadAdapter).getData()?.forEach { println("  ${it.title}") }
            println("News:")
            (news.adapter as PublicationsAdapter).data.forEach {
                println(if (it.type == "DATE_HEADER") "  -- ${it.title} --" else "    ${it.title} [${it.type}]")
            }
        } finally {
            server.stop()
        }
    }
}

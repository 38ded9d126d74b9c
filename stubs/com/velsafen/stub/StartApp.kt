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
import com.velsafen.app.ui.MainActivity
import com.velsafen.app.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = AppHost.startServer()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            var next: android.content.Intent? = null
            check(AppHost.runUntil(60000) { next = shadowOf(splash).nextStartedActivity; next != null }) {
                "the splash opened nothing"
            }
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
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

/*
 * Searches publications for typed text and shows the matches in tabs: one combined tab plus one
 * tab per category that has results. Text changes arrive in onQueryTextChange, which stores the
 * query in the activity and the adapter. For text of three or more characters, it starts a
 * coroutine that asks the server about each category. When that finishes, doSearch passes the
 * categories with results to the adapter and rebuilds the pages, and showProgress picks which
 * panel to show. The adapter and showProgress both read the shared query and categoriesWithResult
 * fields, so these must be set before the views are refreshed.
 */
package com.velsafen.app.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.velsafen.app.MyApplication
import com.velsafen.app.R
import com.velsafen.app.api.ServiceGenerator
import com.velsafen.app.components.CoroutineLifecycleActivity
import com.velsafen.app.components.DelayedOnQueryTextListener
import com.velsafen.app.components.Settings
import com.velsafen.app.components.categoriesAndNames
import com.velsafen.app.ui.fragment.SearchPublicationsFragment
import kotlinx.android.synthetic.main.activity_search.*
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchActivity : CoroutineLifecycleActivity(), SearchView.OnQueryTextListener {
    private lateinit var publicationSearchPagerAdapter: PublicationSearchPagerAdapter

    var query: String = ""
    private var categoriesWithResult: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        searchView.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The search view takes focus as the screen opens, and this opens the soft keyboard at
        // once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        // Text callbacks come through DelayedOnQueryTextListener, which is given this activity, a
        // main-thread handler and a value of 1000 ms.
        searchView.setOnQueryTextListener(
            DelayedOnQueryTextListener(this, Handler(mainLooper), 1000L)
        )
        publicationSearchPagerAdapter = PublicationSearchPagerAdapter(supportFragmentManager)
        viewPager.adapter = publicationSearchPagerAdapter
        // Tab labels come from the adapter's getPageTitle.
        tabCategories.setupWithViewPager(viewPager, true)
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView.windowToken, 0)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        hideKeyboard()
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Null is treated as empty text, so it takes the short-query branch below.
        query = newText ?: ""
        publicationSearchPagerAdapter.query = query
        cancelAllJobs()
        // For example, "ab" shows the help panel, and "abc" starts a server check.
        if (query.length >= 3) {
            checkCategoriesForResult()
        } else {
            // Clearing the list makes showProgress hide the pager.
            categoriesWithResult = null
            showProgress(false)
        }
        return true
    }

    override fun onBackPressed() {
        hideKeyboard()
        super.onBackPressed()
    }

    override fun onStop() {
        searchView.clearFocus()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView.windowToken, 0)
        super.onStop()
    }

    // Asks the server for each category and keeps the ones with at least one publication
    private fun checkCategoriesForResult(): Job = launch {
        categoriesWithResult = null
        showProgress(true)
        try {
            val validCategories: MutableList<String> = ArrayList()
            // The requests run one after another, so N categories mean N round trips before
            // anything is shown. A category is kept when its response list is not empty.
            for (category in categoriesAndNames.keys) {
                if (ServiceGenerator.serverApi.searchPublications(
                        query,
                        Settings.countryId,
                        1,
                        0,
                        category
                    ).await().isNotEmpty()
                ) validCategories.add(category)
            }
            // The list is set only when every request succeeds. Any exception leaves it null, so
            // no pages are shown.
            categoriesWithResult = validCategories
        } catch (e: CancellationException) {
            e.printStackTrace()
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            Toast.makeText(this@SearchActivity, R.string.no_internet, Toast.LENGTH_LONG)
                .show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this@SearchActivity, R.string.unknown_error, Toast.LENGTH_LONG)
                .show()
        } finally {
            // This block also runs after a cancellation or an error. In those cases
            // categoriesWithResult holds no categories of an earlier query. Pages are refreshed
            // only when at least one category is set.
            if (!categoriesWithResult.isNullOrEmpty()) doSearch(searchView.query.toString())
            showProgress(false)
        }
    }

    /**
     * The query is taken again from the search view's current text.
     */
    private fun doSearch(query: String) {
        this.query = query
        publicationSearchPagerAdapter.categoriesWithResult = categoriesWithResult
        publicationSearchPagerAdapter.notifyDataSetChanged()
    }

    /**
     * With show true, the progress bar appears and the pager hides. With show false, the pager
     * shows if any category has results. The no-data panel shows if there are none and the query
     * has at least three characters. Otherwise the help panel shows. For example, "abc" with no
     * categories shows the no-data panel.
     */
    private fun showProgress(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) {
            viewPager.visibility =
                if (!categoriesWithResult.isNullOrEmpty()) View.VISIBLE else View.GONE
            llNoData.visibility =
                if (categoriesWithResult.isNullOrEmpty() && query.length >= 3) View.VISIBLE else View.GONE
            llSearchHelp.visibility =
                if (llNoData.visibility == View.GONE && query.length < 3) View.VISIBLE else View.GONE
        } else {
            viewPager.visibility = View.GONE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private class PublicationSearchPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {
        var categoriesWithResult: List<String>? = null
        var query: String = ""

        override fun getItem(pos: Int): Fragment =
            SearchPublicationsFragment.newInstance(
                query,
                if (pos == 0) null else categoriesWithResult?.get(pos - 1)
            )

        // The first page shows all categories together
        override fun getCount(): Int {
            // For example, two categories give three pages. A null or empty list gives zero pages.
            return if (categoriesWithResult.isNullOrEmpty()) 0 else (categoriesWithResult?.size ?: 0) + 1
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // If a category has no entry in categoriesAndNames, its title is null.
            return if (position == 0) MyApplication.instance.getString(R.string.all) else categoriesAndNames[categoriesWithResult?.get(position - 1)]
        }

        // Forces the pages to be recreated on every data change
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }
}

/*
 * Hosts the main screen, where a navigation drawer swaps fragments in one container and a contacts
 * entry opens a web page. Drawer picks replace the container without a back stack entry. Contacts
 * is pushed onto the back stack, and the back stack listener uses checkedBeforeContacts to restore
 * the drawer's check when it is popped. openMainFragment runs on first launch, on a title tap, and
 * when PublicationActivity returns asking for main news. onCreate also sends a stored push token
 * once, marking it sent in Settings.
 */
package com.velsafen.app.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.velsafen.app.R
import com.velsafen.app.api.PushTokenRequest
import com.velsafen.app.api.ServiceGenerator
import com.velsafen.app.components.CoroutineLifecycleActivity
import com.velsafen.app.components.PUBLICATION_ARTICLE
import com.velsafen.app.components.PUBLICATION_NEWS
import com.velsafen.app.components.PUBLICATION_PHOTOSTORY
import com.velsafen.app.components.PUBLICATION_VIDEO
import com.velsafen.app.components.Settings
import com.velsafen.app.ui.fragment.AllPublicationsFragment
import com.velsafen.app.ui.fragment.MainNewsFragment
import com.velsafen.app.ui.fragment.WebViewFragment
import com.google.android.material.navigation.NavigationView
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.launch

class MainActivity : CoroutineLifecycleActivity(), NavigationView.OnNavigationItemSelectedListener {

    companion object {
        /**
         * Request code that onActivityResult must match before it reads the OPEN_MAIN_NEWS extra.
         */
        const val CODE_PUBLICATION_ACTIVITY = 455
    }

    /**
     * Drawer item that was checked when contacts was opened. It stays null until contacts is first
     * opened, so popping before that restores item 0.
     */
    private var checkedBeforeContacts: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The toggle links the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this,
            drawer_layout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        // Drawer transactions are not added to the back stack; only the contacts page is. When
        // popping it reveals the page below, this restores that page's check (the first item's
        // if none is known) and removes the contacts highlight.
        supportFragmentManager.addOnBackStackChangedListener {
            // This also fires when contacts is pushed, but the container then holds a
            // WebViewFragment, so only a pop back to a drawer page restores the check.
            val currentFragment = getCurrentFragment()
            if (currentFragment !is WebViewFragment) {
                val menuItem = checkedBeforeContacts ?: nav_view.menu.getItem(0)
                menuItem.isChecked = true
                tvContacts.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
            }
        }

        // When contacts is already showing, nothing is pushed, so repeated taps never stack
        // copies, but the drawer still closes. The loop keeps the last checked item and unchecks
        // every item, so only the contacts background marks the selection.
        tvContacts.setOnClickListener {
            if (getCurrentFragment() !is WebViewFragment) {
                for (i in 0 until nav_view.menu.size()) {
                    if (nav_view.menu.getItem(i).isChecked) checkedBeforeContacts = nav_view.menu.getItem(i)
                    nav_view.menu.getItem(i).isChecked = false
                }
                tvContacts.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMenuSelected))
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, WebViewFragment.newInstance("https://newsportal.example/about/?body=1"))
                    .addToBackStack(null)
                    .commit()
            }
            drawer_layout.closeDrawer(GravityCompat.START)
        }
        // On recreation the fragment manager restores the container itself, so opening main here
        // would replace the restored page.
        if (savedInstanceState == null) {
            openMainFragment()
        }

        llCustomTitle.setOnClickListener { openMainFragment() }
        // The token is sent only when not yet marked sent and non-empty. A failed send leaves
        // pushSent false, so the next onCreate tries again.
        if (!Settings.pushSent)
            Settings.pushToken?.takeIf { it.isNotEmpty() }?.let { sendPushToken(it) }
    }

    /**
     * Runs as a coroutine from launch, and pushSent is set only after await returns without
     * throwing. Any exception is printed and swallowed.
     */
    private fun sendPushToken(pushToken: String) = launch {
        try {
            ServiceGenerator.serverApi.sendPushToken(PushTokenRequest(pushToken)).await()
            Settings.pushSent = true
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on a RESULT_OK reply to CODE_PUBLICATION_ACTIVITY that carries data, and the
        // extra defaults to false when absent.
        if (resultCode == Activity.RESULT_OK && requestCode == CODE_PUBLICATION_ACTIVITY && data != null) {
            val openMainNews = data.getBooleanExtra(PublicationActivity.OPEN_MAIN_NEWS, false)
            if (openMainNews)
                openMainFragment()
        }
    }

    private fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.container)
    }

    /**
     * If main news is already shown, it is asked to show all country news instead of being
     * recreated. Otherwise the first drawer item is selected through the same path as a user tap.
     */
    private fun openMainFragment() {
        val currentFragment = getCurrentFragment()
        if (currentFragment is MainNewsFragment) {
            currentFragment.openAllCountryNews()
        } else {
            onNavigationItemSelected(nav_view.menu.getItem(0))
            nav_view.menu.getItem(0).isChecked = true
            nav_view.setCheckedItem(R.id.main)
        }
    }

    /**
     * Back first closes an open drawer, and only otherwise leaves the page or pops contacts.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                startActivity(Intent(this, SearchActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Tapping the item that is already checked only closes the drawer and returns false, so the
     * page is not reloaded. For example, tapping all news while it is checked keeps the current
     * list.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        tvContacts.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
        for (i in 0 until nav_view.menu.size()) {
            val menuItem = nav_view.menu.getItem(i)
            if (menuItem.itemId == item.itemId && menuItem.isChecked) {
                drawer_layout.closeDrawer(GravityCompat.START)
                return false
            }
        }
        // Contacts is dropped from the back stack, so back cannot bring the page below it over
        // the new one.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // Each branch checks its item by position 0 to 4, so the menu order must match these ids.
        // An id not listed changes no fragment but still closes the drawer and returns true.
        when (item.itemId) {
            R.id.main -> {
                val menuItem = nav_view.menu.getItem(0)
                menuItem.isChecked = true
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, MainNewsFragment.newInstance())
                    .commit()
            }
            R.id.all_news -> {
                val menuItem = nav_view.menu.getItem(1)
                menuItem.isChecked = true
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, AllPublicationsFragment.newInstance(PUBLICATION_NEWS))
                    .commit()
            }
            R.id.all_articles -> {
                val menuItem = nav_view.menu.getItem(2)
                menuItem.isChecked = true
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, AllPublicationsFragment.newInstance(PUBLICATION_ARTICLE))
                    .commit()
            }
            R.id.all_photo -> {
                val menuItem = nav_view.menu.getItem(3)
                menuItem.isChecked = true
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, AllPublicationsFragment.newInstance(PUBLICATION_PHOTOSTORY))
                    .commit()
            }
            R.id.all_video -> {
                val menuItem = nav_view.menu.getItem(4)
                menuItem.isChecked = true
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, AllPublicationsFragment.newInstance(PUBLICATION_VIDEO))
                    .commit()
            }
        }
        // Reached after any handled selection, so the drawer closes whether or not a fragment was
        // swapped.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

}

/*
 * Shows a pulsing splash image while it clears the cached country table, downloads a fresh country
 * list and stores it. It opens MainActivity once the two-second timer has fired and the table
 * holds countries. The flags onScreen, timerEnds and loadStopped are shared by the lifecycle
 * callbacks, the timer and the loading coroutine. This lets work cut short in the background
 * restart in onResume.
 */
package com.velsafen.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.Toast
import com.velsafen.app.R
import com.velsafen.app.api.ServiceGenerator
import com.velsafen.app.components.CoroutineLifecycleActivity
import com.velsafen.app.db.AppDatabase
import com.velsafen.app.models.Country
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : CoroutineLifecycleActivity() {
    private val SPLASH_DISPLAY_LENGTH = 2000
    private var onScreen: Boolean = false
    private var timerEnds: Boolean = false
    /**
     * Set when a load finishes while the activity is off screen, so onResume knows to start
     * loadCountries again.
     */
    private var loadStopped: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        supportActionBar?.hide()
        startGradientAnimation()

        // Cached countries are cleared on every start, before loadCountries stores a fresh list,
        // so the country check passes only after that.
        launch {
            withContext(Dispatchers.IO) {
                AppDatabase.getInstance(this@SplashActivity).countryDataDao().deleteAll()
            }
            loadCountries()
        }


        Handler().postDelayed( {
            timerEnds = true
            // If the timer fires while paused, onResume does the check instead.
            if (onScreen)
                checkCountriesAndOpenActivity()

        }, SPLASH_DISPLAY_LENGTH.toLong())
    }

    private fun startGradientAnimation() {
        // Alpha goes from 0.5 to 1.0 over 1000 ms and, with REVERSE and INFINITE, back again, so
        // the image pulses until the activity finishes.
        var animation: AlphaAnimation  = AlphaAnimation (0.5f, 1.0f)
        animation.duration = 1000
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.REVERSE

        val ivGraident = findViewById<ImageView>(R.id.ivGraident)
        ivGraident.startAnimation(animation)
    }

    /**
     * With an empty table nothing happens here; the finally block in loadCountries opens the next
     * screen once countries are stored and timerEnds is set.
     */
    private fun checkCountriesAndOpenActivity() = launch {
        val countries = AppDatabase.getInstance(this@SplashActivity).countryDataDao().getAll()

        if (countries.isNotEmpty())
            openNeededActivity()
    }


    fun openNeededActivity() {
        var intent = Intent(this, MainActivity::class.java)

        startActivity(intent)
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }

    fun loadCountries(): Job = launch {
        try {
            // await suspends until the response arrives; failures go to a catch block, and the
            // finally block runs in every case.
            val countries: List<Country> = ServiceGenerator.serverApi.loadCountries().await()

            val appDatabase = AppDatabase.getInstance(this@SplashActivity)
            for (country in countries) {
                appDatabase.countryDataDao().insertCountry(country)
            }
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            Toast.makeText(this@SplashActivity, R.string.no_internet, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this@SplashActivity, R.string.unknown_error, Toast.LENGTH_LONG).show()
        } finally {

            // check country loaded
            if (!onScreen) {
                loadStopped = true
                return@launch
            }
            // This retries every 2 s while the table is still empty, and stops once the activity
            // is no longer on screen, until onResume starts it again.
            val countries = AppDatabase.getInstance(this@SplashActivity).countryDataDao().getAll()

            if (countries.isEmpty())
                Handler().postDelayed( {

                    // Each retry launches a new coroutine, so while offline a toast appears about
                    // every 2 s.
                    loadCountries()

                }, REQUEST_DELAY)
            else
            // if timer ends
                if (timerEnds)
                    openNeededActivity()
        }
    }

    override fun onResume() {
        super.onResume()
        onScreen = true
        if (loadStopped) {
            loadStopped = false
            loadCountries()
        }

        if (timerEnds)
            checkCountriesAndOpenActivity()
    }

    override fun onPause() {
        onScreen = false
        super.onPause()
    }

    override fun onDestroy() {
        AppDatabase.destroyInstance()
        super.onDestroy()
    }

    companion object {
        /**
         * Retry delay, equal to the splash display length.
         */
        private val REQUEST_DELAY = 2000L
    }


}

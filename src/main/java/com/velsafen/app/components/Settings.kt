/*
 * Keeps the country id, push token and push-sent flag in a private "settings" SharedPreferences
 * file, reached through the application instance on every get or set. Writes use apply, so they
 * are saved in the background while later reads see the new value at once. MyApplication.instance
 * must exist before any property is touched.
 */
package com.velsafen.app.components

import android.content.Context
import android.content.SharedPreferences

import com.velsafen.app.MyApplication

object Settings {
    private const val KEY_COUNTRY_ID = "countryId"
    private const val KEY_PUSH_TOKEN = "pushToken"
    private const val KEY_PUSH_SENT = "pushSent"

    /**
     * Null means no country is stored, and setting null removes the key.
     */
    var countryId: String?
        get() = getPrefs(MyApplication.instance).getString(KEY_COUNTRY_ID, null)
        set(value) = getPrefs(MyApplication.instance).edit().putString(KEY_COUNTRY_ID, value).apply()

    var pushToken : String?
        get() = getPrefs(MyApplication.instance).getString(KEY_PUSH_TOKEN, null)
        set(value) = getPrefs(MyApplication.instance).edit().putString(KEY_PUSH_TOKEN, value).apply()

    /**
     * Reads as false until it has been set.
     */
    var pushSent : Boolean
        get() = getPrefs(MyApplication.instance).getBoolean(KEY_PUSH_SENT, false)
        set(value) = getPrefs(MyApplication.instance).edit().putBoolean(KEY_PUSH_SENT, value).apply()

    const val URL_ABOUT = "https://app.example/about/?body=1"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }
}

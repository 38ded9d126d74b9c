/*
 * Holds shared constants for publication stream ids and type names, a map from each type to its
 * display name, and a network check.
 */
package com.velsafen.app.components

import android.content.Context
import android.net.ConnectivityManager

import com.velsafen.app.MyApplication
import com.velsafen.app.R

const val PUBLICATION_STREAM_NEWS = 1
const val PUBLICATION_STREAM_LONGREAD = 2

const val PUBLICATION_NEWS = "NEWS"
const val PUBLICATION_ARTICLE = "ARTICLE"
const val PUBLICATION_VIDEO = "VIDEO"
const val PUBLICATION_PHOTOSTORY = "PHOTOSTORY"

/**
 * linkedMapOf keeps insertion order, so entries iterate as NEWS, ARTICLE, VIDEO, PHOTOSTORY. The
 * names are resolved once, on first access, so they do not follow a later locale change.
 */
val categoriesAndNames = linkedMapOf<String, String>( PUBLICATION_NEWS to MyApplication.instance.getString(R.string.news),
    PUBLICATION_ARTICLE to MyApplication.instance.getString(R.string.articles),
    PUBLICATION_VIDEO to MyApplication.instance.getString(R.string.video),
    PUBLICATION_PHOTOSTORY to MyApplication.instance.getString(R.string.photo))

fun hasNetwork(context: Context): Boolean{
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network counts as offline.
    return cm.activeNetworkInfo?.isConnected ?: false
}
const val DATE_HEADER = "DATE_HEADER"

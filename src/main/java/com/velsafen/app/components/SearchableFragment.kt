/*
 * Contract for fragments that run a search for a new query.
 */
package com.velsafen.app.components

interface SearchableFragment {
    fun doSearch(newQuery: String)
}

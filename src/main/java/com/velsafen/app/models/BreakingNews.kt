/*
 * Breaking-news data read by Jackson; title and url throw if read before the JSON sets them.
 */
package com.velsafen.app.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class BreakingNews {
    var enabled: Boolean = false
    var color: String = ""
    lateinit var title: String
    lateinit var url: String
}

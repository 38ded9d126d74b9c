/*
 * Publication record deserialized by Jackson: snake_case keys map onto properties, picture is
 * optional, and the remaining lateinit fields throw if they are absent from the JSON.
 */
package com.velsafen.app.models

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
class Publication {
    /**
     * Stays -1 when the JSON has no document_id.
     */
    @JsonProperty("document_id") var documentId: Int = -1
    lateinit var title: String
    lateinit var type: String
    lateinit var subtitle: String
    var picture: Picture? = null
    /**
     * Parsed with this pattern, which has no zone or fractional seconds; Jackson applies its
     * default time zone, UTC, unless it is configured otherwise.
     */
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ss", shape = JsonFormat.Shape.STRING)
    @JsonProperty("published_at") lateinit var publishedAt: Date
    @JsonProperty("body_link") lateinit var bodyLink: String
}

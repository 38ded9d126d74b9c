/*
 * Image metadata read from JSON; fullImageUrl is rebuilt from imageName on each read, so it throws
 * until imageName is set.
 */
package com.velsafen.app.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class Picture {
    val fullImageUrl: String
        get() = "https://media-host.example/siteapi/media/images/$imageName"

    lateinit var id: String
    @JsonProperty("image_name") lateinit var imageName: String
}

/*
 * A Country is both a Jackson model and a countryData row; because id is the primary key,
 * inserting a duplicate id replaces the old row.
 */
package com.velsafen.app.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity(tableName = "countryData")
data class Country (
    @PrimaryKey var id: Int = 0,
    var code: String = ""
)

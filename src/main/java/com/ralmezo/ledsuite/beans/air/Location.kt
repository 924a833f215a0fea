/*
 * Describes the place a reading belongs to, with Gson binding each field to its snake_case JSON
 * key.
 */
package com.ralmezo.ledsuite.beans.air

import com.google.gson.annotations.SerializedName

data class Location(
    @SerializedName("country")
    val country: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("path")
    val path: String,
    @SerializedName("timezone")
    val timezone: String,
    @SerializedName("timezone_offset")
    val timezoneOffset: String
)

/*
 * Holds one city's air readings as Gson-mapped strings, keyed by the snake_case JSON names in each
 * SerializedName.
 */
package com.ralmezo.ledsuite.beans.air

import com.google.gson.annotations.SerializedName

/**
 * Every value, aqi included, stays a String, so callers must parse numbers themselves.
 */
data class City(
    @SerializedName("aqi")
    val aqi: String,
    @SerializedName("co")
    val co: String,
    @SerializedName("last_update")
    val lastUpdate: String,
    @SerializedName("no2")
    val no2: String,
    @SerializedName("o3")
    val o3: String,
    @SerializedName("pm10")
    val pm10: String,
    @SerializedName("pm25")
    val pm25: String,
    @SerializedName("primary_pollutant")
    val primaryPollutant: String,
    @SerializedName("quality")
    val quality: String,
    @SerializedName("so2")
    val so2: String
)

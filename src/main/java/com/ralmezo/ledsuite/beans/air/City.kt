package com.ralmezo.ledsuite.beans.air

import e5.c_2

/**
 * Every reading, including aqi, is a non-null String; parse before numeric comparison.
 */
data class City(
    @c_2("aqi")
    val aqi: String,
    @c_2("co")
    val co: String,
    @c_2("last_update")
    val lastUpdate: String,
    @c_2("no2")
    val no2: String,
    @c_2("o3")
    val o3: String,
    @c_2("pm10")
    val pm10: String,
    @c_2("pm25")
    val pm25: String,
    @c_2("primary_pollutant")
    val primaryPollutant: String,
    @c_2("quality")
    val quality: String,
    @c_2("so2")
    val so2: String
)

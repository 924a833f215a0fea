package com.ralmezo.ledsuite.beans.weather

import e5.c_2

/**
 * One day's weather; every value is a String, so codeDay and codeNight are parsed before they
 * index the weather icons.
 */
data class Daily(
    @c_2("date")
    val date: String,
    @c_2("text_day")
    val textDay: String,
    @c_2("code_day")
    val codeDay: String,
    @c_2("text_night")
    val textNight: String,
    @c_2("code_night")
    val codeNight: String,
    @c_2("high")
    val high: String,
    @c_2("low")
    val low: String,
    @c_2("high2")
    val high2: String,
    @c_2("low2")
    val low2: String,
    @c_2("wind_direction")
    val windDirection: String,
    @c_2("wind_speed")
    val windSpeed: String,
    @c_2("wind_scale")
    val windScale: String
)

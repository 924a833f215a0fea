package com.ralmezo.ledsuite.beans.weather

import e5.c_2

/**
 * The days of the forecast, in the order the renderer draws them.
 */
data class WeatherDaily(
    @c_2("daily")
    val daily: List<Daily>
)

package com.ralmezo.ledsuite.beans.weather

import com.google.gson.annotations.SerializedName

/**
 * The days of the forecast, in the order the renderer draws them.
 */
data class WeatherDaily(
    @SerializedName("daily")
    val daily: List<Daily>
)

package com.ralmezo.ledsuite.beans.weather

import com.google.gson.annotations.SerializedName

/**
 * One day's weather; every value is a String, so codeDay and codeNight are parsed before they
 * index the weather icons.
 */
data class Daily(
    @SerializedName("date")
    val date: String,
    @SerializedName("text_day")
    val textDay: String,
    @SerializedName("code_day")
    val codeDay: String,
    @SerializedName("text_night")
    val textNight: String,
    @SerializedName("code_night")
    val codeNight: String,
    @SerializedName("high")
    val high: String,
    @SerializedName("low")
    val low: String,
    @SerializedName("high2")
    val high2: String,
    @SerializedName("low2")
    val low2: String,
    @SerializedName("wind_direction")
    val windDirection: String,
    @SerializedName("wind_speed")
    val windSpeed: String,
    @SerializedName("wind_scale")
    val windScale: String
)

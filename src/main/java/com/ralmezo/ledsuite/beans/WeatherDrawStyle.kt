/*
 * Holds the settings for drawing weather: window size, font and text styling, border, effect
 * timing, which weather items to show, alignment, and the data to draw.
 */
package com.ralmezo.ledsuite.beans

import com.ralmezo.ledsuite.beans.air.AirDaily
import com.ralmezo.ledsuite.beans.country.CountryData
import com.ralmezo.ledsuite.beans.weather.WeatherDaily

/**
 * The country, daily weather and air fields are nullable, so any reader must handle each one being
 * absent.
 */
data class WeatherDrawStyle(
    var windowWidth:Int,
    var windowHeight:Int,
    var font:String,
    var borderEnable:Boolean,
    var borderHeight:Int,
    var fontColor:Long,
    var isBold:Boolean,
    var isItalic:Boolean,
    var isUnderLine:Boolean,
    var fontSize:Int,
    var style:Int,
    var effect:String,
    var speed:Int,
    var stayTime:Int,
    var showIcon:Boolean,
    var showTemp:Boolean,
    var fahDegree:Boolean,
    var showWind:Boolean,
    var showAQI:Boolean,
    var showPM25:Boolean,
    var layoutAlign:Int,
    var countryData:CountryData?,
    var weatherDaily: WeatherDaily?,
    var airDaily:AirDaily?,
)

package com.ralmezo.ledsuite.beans.air

import e5.c_2

/**
 * timezoneOffset is text, so any offset arithmetic needs parsing first.
 */
data class Location(
    @c_2("country")
    val country: String,
    @c_2("id")
    val id: String,
    @c_2("name")
    val name: String,
    @c_2("path")
    val path: String,
    @c_2("timezone")
    val timezone: String,
    @c_2("timezone_offset")
    val timezoneOffset: String
)

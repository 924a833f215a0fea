package com.ralmezo.ledsuite.beans.air

import e5.c_2

/**
 * Holds its own lastUpdate, separate from the one inside City.
 */
data class AirDaily(
    @c_2("air")
    val air: Air,
    @c_2("last_update")
    val lastUpdate: String,
    @c_2("location")
    val location: Location
)

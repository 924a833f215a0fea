package com.ralmezo.ledsuite.beans.air

import e5.c_2

/**
 * Equality and hashCode come from the single City value.
 */
data class Air(
    @c_2("city")
    val city: City
)

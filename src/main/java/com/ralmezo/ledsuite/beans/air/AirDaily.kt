/*
 * Gson-bound record pairing an Air reading with its update time and Location.
 */
package com.ralmezo.ledsuite.beans.air

import com.google.gson.annotations.SerializedName

data class AirDaily(
    @SerializedName("air")
    val air: Air,
    @SerializedName("last_update")
    val lastUpdate: String,
    @SerializedName("location")
    val location: Location
)

/*
 * Gson maps a JSON object's "city" key onto the City field.
 */
package com.ralmezo.ledsuite.beans.air

import com.google.gson.annotations.SerializedName

data class Air(
    @SerializedName("city")
    val city: City
)

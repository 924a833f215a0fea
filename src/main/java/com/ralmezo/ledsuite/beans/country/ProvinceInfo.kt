/*
 * Carries the same flat fields as CityInfo, with a cityList of CityInfo below; Gson fills
 * properties by reflection, so a key missing from the JSON can leave a non-null String holding
 * null.
 */
package com.ralmezo.ledsuite.beans.country

import com.google.gson.annotations.SerializedName

data class ProvinceInfo(
    @SerializedName("areaid") val areaid: String,
    @SerializedName("city") val city: String,
    @SerializedName("city_cn") val cityCn: String,
    @SerializedName("code") val code: String,
    @SerializedName("district") val district: String,
    @SerializedName("district_cn") val districtCn: String,
    @SerializedName("province") val province: String,
    @SerializedName("province_cn") val provinceCn: String,
    @SerializedName("cityList") var cityList: List<CityInfo>
)

/*
 * Top node of the region tree parsed by Gson; its provinceList holds CityInfo records, each of
 * which carries its own districtList.
 */
package com.ralmezo.ledsuite.beans.country

import com.google.gson.annotations.SerializedName

data class CountryInfo(
    @SerializedName("big_state") val bigState: String,
    @SerializedName("code") val code: String,
    @SerializedName("district_cn") val districtCn: String,
    @SerializedName("country_en") val countryEn: String,
    @SerializedName("country_hk") val countryHk: String,
    @SerializedName("provinceList") var provinceList: List<CityInfo>
)

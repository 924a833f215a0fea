/*
 * Gson maps each JSON key named in @SerializedName onto a city's codes, names and nested
 * districtList; ProvinceInfo.cityList and CountryInfo.provinceList hold these records, and
 * CountryData keeps one.
 */
package com.ralmezo.ledsuite.beans.country

import com.google.gson.annotations.SerializedName

data class CityInfo(
    @SerializedName("areaid") val areaid: String,
    @SerializedName("city") val city: String,
    @SerializedName("city_cn") val cityCn: String,
    @SerializedName("code") val code: String,
    @SerializedName("district") val district: String,
    @SerializedName("district_cn") val districtCn: String,
    @SerializedName("province") val province: String,
    @SerializedName("province_cn") val provinceCn: String,
    @SerializedName("districtList") var districtList: List<DistrictInfo>
)

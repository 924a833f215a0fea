package com.ralmezo.ledsuite.beans.country

import e5.c_2

/**
 * provinceList holds CityInfo, so entries carry districtList, not cityList.
 */
data class CountryInfo(
    @c_2("big_state") val bigState: String,
    @c_2("code") val code: String,
    @c_2("district_cn") val districtCn: String,
    @c_2("country_en") val countryEn: String,
    @c_2("country_hk") val countryHk: String,
    @c_2("provinceList") var provinceList: List<CityInfo>
)

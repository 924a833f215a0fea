package com.ralmezo.ledsuite.beans.country

import e5.c_2

/**
 * Same eight fields as DistrictInfo plus districtList, the only mutable field; all non-null.
 */
data class CityInfo(
    @c_2("areaid") val areaid: String,
    @c_2("city") val city: String,
    @c_2("city_cn") val cityCn: String,
    @c_2("code") val code: String,
    @c_2("district") val district: String,
    @c_2("district_cn") val districtCn: String,
    @c_2("province") val province: String,
    @c_2("province_cn") val provinceCn: String,
    @c_2("districtList") var districtList: List<DistrictInfo>
)

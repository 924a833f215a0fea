package com.ralmezo.ledsuite.beans.country

import e5.c_2

/**
 * Leaf level: CityInfo's eight string fields without any child list.
 */
data class DistrictInfo(
    @c_2("areaid") val areaid: String,
    @c_2("city") val city: String,
    @c_2("city_cn") val cityCn: String,
    @c_2("code") val code: String,
    @c_2("district") val district: String,
    @c_2("district_cn") val districtCn: String,
    @c_2("province") val province: String,
    @c_2("province_cn") val provinceCn: String
)

/*
 * Groups one chosen country, province, city and district entry together.
 */
package com.ralmezo.ledsuite.beans.country

data class CountryData(
    var country: CountryInfo,
    var province: ProvinceInfo,
    var city: CityInfo,
    var district: DistrictInfo
)

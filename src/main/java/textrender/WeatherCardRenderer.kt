/*
 * Draws a weather card described by a WeatherDrawStyle onto an ARGB bitmap and returns it as PNG
 * bytes. renderWeather is the only public entry point. It builds one typeface and three text
 * paints of rising size, finds today's Daily entry, and loads a day or night icon. It then
 * dispatches on style.style to one of five private drawing routines, each of which wraps the same
 * bitmap in its own Canvas and lays text out from windowWidth, windowHeight, fontSize and
 * iconSize. Every bitmap created along the way, forecast icons included, goes into one list that
 * is recycled after encoding; any exception yields an empty array instead.
 */
package textrender

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.Log

import com.ralmezo.ledsuite.R
import com.ralmezo.ledsuite.beans.WeatherDrawStyle
import com.ralmezo.ledsuite.beans.weather.Daily

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 天气 Canvas 渲染器
 */
class WeatherCardRenderer {

    /**
     * All members live in the companion, so callers use renderWeather without an instance. Day and
     * night codes from Daily index straight into weatherIcons, so usable codes run from 0 to 38.
     * Any other value throws inside renderWeather and ends in its catch.
     */
    companion object {
        // 天气图标资源ID数组
        private var weatherIcons: IntArray = intArrayOf(
                R.drawable.weather_0, R.drawable.weather_1, R.drawable.weather_2,
                R.drawable.weather_3, R.drawable.weather_4, R.drawable.weather_5,
                R.drawable.weather_6, R.drawable.weather_7, R.drawable.weather_8,
                R.drawable.weather_9, R.drawable.weather_10, R.drawable.weather_11,
                R.drawable.weather_12, R.drawable.weather_13, R.drawable.weather_14,
                R.drawable.weather_15, R.drawable.weather_16, R.drawable.weather_17,
                R.drawable.weather_18, R.drawable.weather_19, R.drawable.weather_20,
                R.drawable.weather_21, R.drawable.weather_22, R.drawable.weather_23,
                R.drawable.weather_24, R.drawable.weather_25, R.drawable.weather_26,
                R.drawable.weather_27, R.drawable.weather_28, R.drawable.weather_29,
                R.drawable.weather_30, R.drawable.weather_31, R.drawable.weather_32,
                R.drawable.weather_33, R.drawable.weather_34, R.drawable.weather_35,
                R.drawable.weather_36, R.drawable.weather_37, R.drawable.weather_38
        )

        /**
         * Puts everything on one horizontal line: an optional icon at the left edge, then a single
         * concatenated string of district, weather, temperature, wind and air fields, each segment
         * led by a space.
         */
        private fun drawSingleLine(
                style: WeatherDrawStyle,
                iconSize: Float,
                bitmap: Bitmap,
                icon: Bitmap?,
                today: Daily?,
                textPaint: TextPaint,
                isNight: Boolean
        ) {
            // With a border, content starts borderHeight pixels in so it does not overlap the
            // frame; without one it starts at x = 0.
            val leftAlignedX = if (style.borderEnable) style.borderHeight.toFloat() else 0f
            val canvas = Canvas(bitmap)
            icon?.let {
                if (style.showIcon) {
                    // The top edge comes from integer arithmetic. For windowHeight 64 and fontSize
                    // 16: (64 - 16) / 2 = 24, minus 32 / 3 = 10, gives y = 14.
                    canvas.drawBitmap(
                            it,
                            leftAlignedX,
                            ((style.windowHeight - style.fontSize) / 2 - style.fontSize * 2 / 3).toFloat(),
                            null
                    )
                }
            }

            // The country-code test picks districtCn or district. A null result becomes an empty
            // string, so the line still starts with a single space.
            var innerTextTemp =
                    " ${(if (style.countryData?.country?.code == "") style.countryData?.district?.districtCn else style.countryData?.district?.district) ?: ""}"
            // A null today still leaves a placeholder segment, so the field count stays the same
            // whether or not today's forecast was found.
            today?.let {
                innerTextTemp +=
                        " ${if (isNight) {it.textNight} else {it.textDay}}"
            } ?: run {
                innerTextTemp += " -"
            }
            // Low and high come from the Fahrenheit fields when fahDegree is set. Each falls back
            // to "-" on its own, giving for example " 18/25 " or " -/- ".
            if (style.showTemp) {
                innerTextTemp +=
                        " ${(if (style.fahDegree) {today?.low2} else {today?.low}) ?: "-"}/${(if (style.fahDegree) {today?.high2} else {today?.high}) ?: "-"} ${if (style.fahDegree) {""} else {""}}"
            }
            // The two wind forms differ. One branch shows direction then scale with a fixed suffix
            // character; the other shows direction, a space and windSpeed.
            if (style.showWind) {
                innerTextTemp +=
                        if (style.countryData?.country?.code == "") {
                            " ${today?.windDirection ?: "-"}${""}${today?.windScale ?: "-"}${'\u7ea7'}"
                        } else {
                            " ${today?.windDirection ?: "-"} ${today?.windSpeed ?: "-"}${""}"
                        }
            }
            // AQI and quality are added only on the districtCn branch of the country-code test,
            // and with no separating space before them.
            if (style.showAQI && style.countryData?.country?.code == "") {
                innerTextTemp +=
                        "${""}${style.airDaily?.air?.city?.aqi ?: "-"} ${style.airDaily?.air?.city?.quality ?: "-"}"
            }
            if (style.showPM25 && style.countryData?.country?.code == "") {
                innerTextTemp += "${""}${style.airDaily?.air?.city?.pm25 ?: "-"}"
            }
            // The baseline is (windowHeight + fontSize / 2) / 2, which is 36 for 64 and 16. The x
            // position moves right by iconSize only when an icon was both loaded and enabled, so
            // the text never overlaps a drawn icon.
            canvas.drawText(
                    innerTextTemp,
                    leftAlignedX + if (icon == null || !style.showIcon) {
                        0f
                    } else {
                        iconSize
                    },
                    ((style.windowHeight + style.fontSize / 2) / 2).toFloat(),
                    textPaint
            )
            canvas.save()
            canvas.restore()
        }

        /**
         * Stacks the fields vertically, one per line, and centres the block in the window height.
         * Horizontal placement follows layoutAlign: 0 is left, 1 is centred, and any other value
         * is right-aligned.
         */
        private fun drawAlignedLayout(
                style: WeatherDrawStyle,
                iconSize: Float,
                bitmap: Bitmap,
                icon: Bitmap?,
                today: Daily?,
                textPaint: TextPaint,
                isNight: Boolean
        ) {
            // Estimates the block height from the flags alone. District and weather always count
            // as two lines of fontSize + 6, the icon counts as 1.5 × iconSize, and each enabled
            // optional field adds another line.
            var yPosition = 0f
            yPosition += (style.fontSize + 6) * 2
            if (style.showIcon) {
                yPosition += (iconSize * 1.5).toFloat()
            }
            if (style.showWind) {
                yPosition += (style.fontSize + 6)
            }
            if (style.showTemp) {
                yPosition += (style.fontSize + 6)
            }
            if (style.showAQI) {
                yPosition += (style.fontSize + 6)
            }
            if (style.showPM25) {
                yPosition += (style.fontSize + 6)
            }
            // Turns the height into a top offset. For example, fontSize 16, iconSize 32, with icon
            // and temperature shown: 44 + 48 + 22 = 114, so windowHeight 160 gives a start of 23.
            yPosition = (style.windowHeight - yPosition) / 2

            val canvas = Canvas(bitmap)
            val leftAlignedX = if (style.borderEnable) style.borderHeight.toFloat() else 0f

            // 准备所有文本内容
            val districtText =
                    if (style.countryData?.country?.code == "") {
                        style.countryData?.district?.districtCn
                    } else {
                        style.countryData?.district?.district
                    }

            val weatherText =
                    today?.let { if (isNight) it.textNight else it.textDay }
                            ?: "-"

            // Same low/high text as the single-line form, but without leading spaces, so it can be
            // measured for centring and right alignment.
            val tempText =
                    "${(if (style.fahDegree) today?.low2 else today?.low) ?: "-"}/${(if (style.fahDegree) today?.high2 else today?.high) ?: "-"}${if (style.fahDegree) "" else ""}"

            val windText =
                    if (style.countryData?.country?.code == "") {
                        "${today?.windDirection ?: "-"}${""}${today?.windScale ?: "-"}${'\u7ea7'}"
                    } else {
                        "${today?.windDirection ?: "-"} ${today?.windSpeed ?: "-"}${""}"
                    }

            // Built whatever the country test says; the drawing branches below decide whether it
            // is shown.
            val aqiText =
                    "${style.airDaily?.air?.city?.aqi ?: "-"} ${style.airDaily?.air?.city?.quality ?: "-"}"

            val pm25Text = "${""}${style.airDaily?.air?.city?.pm25 ?: "-"}"

            // tempY is the running cursor. Each drawn line advances it, and skipped lines leave it
            // unchanged, so later lines move up.
            var tempY = yPosition

            // 根据layoutAlign值选择绘制方式
            when (style.layoutAlign) {
                0 -> { // 左对齐
                    // 绘制天气图标
                    if (style.showIcon) {
                        icon?.let {
                            canvas.drawBitmap(it, leftAlignedX, tempY, null)
                            // After the icon, the cursor moves down 1.5 × iconSize. Text is drawn
                            // at its baseline, so the first text line sits just under the icon's
                            // area.
                            tempY += (iconSize * 1.5).toFloat()
                        }
                    }

                    // 绘制城市名称
                    districtText?.let {
                        // A null district draws nothing and does not advance the cursor.
                        canvas.drawText(it, leftAlignedX, tempY, textPaint)
                        tempY += style.fontSize + 6
                    }

                    // 绘制天气
                    canvas.drawText(weatherText, leftAlignedX, tempY, textPaint)
                    tempY += style.fontSize + 6

                    // 绘制气温
                    if (style.showTemp) {
                        canvas.drawText(tempText, leftAlignedX, tempY, textPaint)
                        tempY += style.fontSize + 6
                    }

                    // 绘制风速
                    if (style.showWind) {
                        canvas.drawText(windText, leftAlignedX, tempY, textPaint)
                        tempY += style.fontSize + 6
                    }

                    // 绘制空气质量
                    if (style.showAQI && style.countryData?.country?.code == "") {
                        // Besides the flag, AQI and PM2.5 lines need the districtCn branch of the
                        // country-code test.
                        canvas.drawText(aqiText, leftAlignedX, tempY, textPaint)
                        tempY += style.fontSize + 6
                    }

                    // 绘制PM2.5
                    if (style.showPM25 && style.countryData?.country?.code == "") {
                        canvas.drawText(pm25Text, leftAlignedX, tempY, textPaint)
                        tempY += style.fontSize
                    }
                }
                1 -> { // 居中对齐
                    // 绘制天气图标
                    if (style.showIcon) {
                        icon?.let {
                            canvas.drawBitmap(
                                    it,
                                    (style.windowWidth - iconSize) / 2,
                                    tempY,
                                    null
                            )
                            tempY += (iconSize * 1.5).toFloat()
                        }
                    }

                    // 绘制城市名称
                    districtText?.let {
                        // The x position centres the measured text in the full window width; for
                        // windowWidth 128 and a 40-pixel string, it is 44. A border needs no inset
                        // here because centring is symmetric.
                        canvas.drawText(
                                it,
                                (style.windowWidth - textPaint.measureText(it)) / 2,
                                tempY,
                                textPaint
                        )
                        tempY += style.fontSize + 6
                    }

                    // 绘制天气
                    canvas.drawText(
                            weatherText,
                            (style.windowWidth - textPaint.measureText(weatherText)) / 2,
                            tempY,
                            textPaint
                    )
                    tempY += style.fontSize + 6

                    // 绘制气温
                    if (style.showTemp) {
                        canvas.drawText(
                                tempText,
                                (style.windowWidth - textPaint.measureText(tempText)) / 2,
                                tempY,
                                textPaint
                        )
                        tempY += style.fontSize + 6
                    }

                    // 绘制风速
                    if (style.showWind) {
                        canvas.drawText(
                                windText,
                                (style.windowWidth - textPaint.measureText(windText)) / 2,
                                tempY,
                                textPaint
                        )
                        tempY += style.fontSize + 6
                    }

                    // 绘制空气质量
                    if (style.showAQI && style.countryData?.country?.code == "") {
                        canvas.drawText(
                                aqiText,
                                (style.windowWidth - textPaint.measureText(aqiText)) / 2,
                                tempY,
                                textPaint
                        )
                        tempY += style.fontSize + 6
                    }

                    // 绘制PM2.5
                    if (style.showPM25 && style.countryData?.country?.code == "") {
                        canvas.drawText(
                                pm25Text,
                                (style.windowWidth - textPaint.measureText(pm25Text)) / 2,
                                tempY,
                                textPaint
                        )
                        tempY += style.fontSize
                    }
                }
                else -> { // 右对齐
                    // 绘制天气图标
                    if (style.showIcon) {
                        icon?.let {
                            canvas.drawBitmap(
                                    it,
                                    (style.windowWidth - iconSize - leftAlignedX),
                                    tempY,
                                    null
                            )
                            tempY += (iconSize * 1.5).toFloat()
                        }
                    }

                    // 绘制城市名称
                    districtText?.let {
                        canvas.drawText(
                                it,
                                (style.windowWidth - textPaint.measureText(it) - leftAlignedX),
                                tempY,
                                textPaint
                        )
                        tempY += style.fontSize + 6
                    }

                    // 绘制天气
                    canvas.drawText(
                            weatherText,
                            (style.windowWidth - textPaint.measureText(weatherText) - leftAlignedX),
                            tempY,
                            textPaint
                    )
                    tempY += style.fontSize + 6

                    // 绘制气温
                    if (style.showTemp) {
                        canvas.drawText(
                                tempText,
                                (style.windowWidth - textPaint.measureText(tempText) - leftAlignedX),
                                tempY,
                                textPaint
                        )
                        tempY += style.fontSize + 6
                    }

                    // 绘制风速
                    if (style.showWind) {
                        canvas.drawText(
                                windText,
                                (style.windowWidth - textPaint.measureText(windText) - leftAlignedX),
                                tempY,
                                textPaint
                        )
                        tempY += style.fontSize + 6
                    }

                    // 绘制空气质量
                    if (style.showAQI && style.countryData?.country?.code == "") {
                        canvas.drawText(
                                aqiText,
                                (style.windowWidth - textPaint.measureText(aqiText) - leftAlignedX),
                                tempY,
                                textPaint
                        )
                        tempY += style.fontSize + 6
                    }

                    // 绘制PM2.5
                    if (style.showPM25 && style.countryData?.country?.code == "") {
                        canvas.drawText(
                                pm25Text,
                                (style.windowWidth - textPaint.measureText(pm25Text) - leftAlignedX),
                                tempY,
                                textPaint
                        )
                        tempY += style.fontSize
                    }
                }
            }

            canvas.save()
            canvas.restore()
        }

        /**
         * Splits the card into two rows around a horizontal line at mid-height. The upper row
         * holds the large district name, then the weather text and icon. The lower row holds the
         * temperature, followed by air and wind stacked on top of each other.
         */
        private fun drawBannerStyle(
                style: WeatherDrawStyle,
                iconSize: Float,
                bitmap: Bitmap,
                icon: Bitmap?,
                today: Daily?,
                textPaint: TextPaint,
                font2TextPaint: TextPaint,
                fontBoldTextPaint: TextPaint,
                isNight: Boolean
        ) {
            // The temperature uses the 1.5× paint in one country branch and the large bold paint
            // in the other.
            val font2Paint =
                    if (style.countryData?.country?.code != "") font2TextPaint else fontBoldTextPaint

            val gap = style.fontSize
            val temp =
                    "${(if (style.fahDegree) today?.low2 else today?.low) ?: "-"}/${(if (style.fahDegree) today?.high2 else today?.high) ?: "-"}${if (style.fahDegree) "" else ""}"
            // In the branch other than districtCn, the air slot holds the day or night weather
            // text and weather below is empty, so the condition moves into the lower right column.
            val air =
                    if (style.countryData?.country?.code == "") {
                        "${""}${style.airDaily?.air?.city?.aqi ?: "-"} ${style.airDaily?.air?.city?.quality ?: "-"}"
                    } else {
                        today?.let { if (isNight) it.textNight else it.textDay }
                                ?: "-"
                    }
            val wind =
                    if (style.countryData?.country?.code == "") {
                        "${today?.windDirection ?: "-"}${""}${today?.windScale ?: "-"}${'\u7ea7'}"
                    } else {
                        "${today?.windDirection ?: "-"} ${today?.windSpeed ?: "-"}${""}"
                    }
            val district =
                    if (style.countryData?.country?.code == "") {
                        style.countryData?.district?.districtCn ?: ""
                    } else {
                        style.countryData?.district?.district ?: ""
                    }
            val weather =
                    if (style.countryData?.country?.code == "") {
                        today?.let { if (isNight) it.textNight else it.textDay }
                                ?: "-"
                    } else {
                        ""
                    }
            // Upper-row width: district + gap + weather + icon size. The icon size counts even
            // when no icon is drawn.
            var bannerWidth =
                    fontBoldTextPaint.measureText(district)
                            .plus(gap)
                            .plus(textPaint.measureText(weather))
                            .plus(iconSize)
            // Lower-row width: temperature + gap + the wider of air and wind, since those two
            // share one column.
            val rightTxtWidth =
                    font2Paint.measureText(temp)
                            .plus(gap)
                            .plus(
                                    if (textPaint.measureText(air) > textPaint.measureText(wind)) {
                                        textPaint.measureText(air)
                                    } else {
                                        textPaint.measureText(wind)
                                    }
                            )
            // The banner takes the wider row. For example, upper 80 + 16 + 40 + 32 = 168 and lower
            // 60 + 16 + 70 = 146 give 168. With windowWidth 256, startX is (256 - 168) / 2 = 44.
            bannerWidth =
                    if (bannerWidth > rightTxtWidth) {
                        bannerWidth
                    } else {
                        rightTxtWidth
                    }
            val startX = (style.windowWidth - bannerWidth) / 2
            // Integer halving of windowHeight before conversion. This is the y of the divider
            // line, and the reference for both rows.
            val y = (style.windowHeight / 2).toFloat()
            val canvas = Canvas(bitmap)
            // 画中间线
            canvas.drawLine(
                    startX,
                    y,
                    startX + bannerWidth,
                    y,
                    textPaint
            )

            // 画左侧大文字
            canvas.drawText(
                    district,
                    startX,
                    y - (style.fontSize / 3) - 12f,
                    fontBoldTextPaint
            )

            // The weather text starts one gap past whichever is wider, the district or the
            // temperature. This keeps it aligned with the air and wind column in the lower row.
            val weatherX =
                    (if (fontBoldTextPaint.measureText(district) > font2Paint.measureText(temp)
                    ) {
                        (fontBoldTextPaint.measureText(district).plus(gap))
                    } else {
                        (font2Paint.measureText(temp).plus(gap))
                    })
                            .plus(startX)
            // Sits fontSize / 3 higher than the district baseline, which is itself fontSize / 3 +
            // 12 above the divider.
            canvas.drawText(
                    weather,
                    weatherX,
                    y - (style.fontSize / 3) - 12f - (style.fontSize / 3),
                    textPaint
            )

            // The icon follows the weather text. Its top is 3/4 of iconSize above the weather
            // baseline, which puts it roughly level with the text.
            icon?.let {
                canvas.drawBitmap(
                        it,
                        weatherX + textPaint.measureText(weather),
                        y - (style.fontSize / 3) - 12f - 3 * iconSize / 4,
                        null
                )
            }
            // Temperature baseline is 2.2 × fontSize below the divider; for fontSize 16 and y 32,
            // that is 67.2.
            canvas.drawText(
                    temp,
                    startX,
                    (y + style.fontSize * 2.2).toFloat(),
                    font2Paint
            )

            // Air is drawn one fontSize above the temperature baseline (51.2 in the example), and
            // wind 1.2 × fontSize below air (70.4). The two form a stacked pair to the right of
            // the temperature.
            canvas.drawText(
                    air,
                    startX +
                            font2Paint.measureText(temp)
                                    .plus(gap),
                    (y + style.fontSize * 2.2).toFloat() - style.fontSize,
                    textPaint
            )
            canvas.drawText(
                    wind,
                    startX +
                            font2Paint.measureText(temp)
                                    .plus(gap),
                    (y + style.fontSize * 2.2).toFloat() - style.fontSize + (style.fontSize * 1.2).toFloat(),
                    textPaint
            )

            canvas.save()
            canvas.restore()
        }

        /**
         * Lays everything out in one centred row: district, weather, icon, temperature, a vertical
         * divider, then air above wind. The text values and the country-dependent swap between air
         * and weather are built the same way as in drawBannerStyle.
         */
        private fun drawInlineStyle(
                style: WeatherDrawStyle,
                iconSize: Float,
                bitmap: Bitmap,
                icon: Bitmap?,
                today: Daily?,
                textPaint: TextPaint,
                font2TextPaint: TextPaint,
                fontBoldTextPaint: TextPaint,
                isNight: Boolean
        ) {
            val font2Paint =
                    if (style.countryData?.country?.code != "") font2TextPaint else fontBoldTextPaint
            val gap = style.fontSize
            val temp =
                    "${(if (style.fahDegree) today?.low2 else today?.low) ?: "-"}/${(if (style.fahDegree) today?.high2 else today?.high) ?: "-"}${if (style.fahDegree) "" else ""}"
            val air =
                    if (style.countryData?.country?.code == "") {
                        "${""}${style.airDaily?.air?.city?.aqi ?: "-"} ${style.airDaily?.air?.city?.quality ?: "-"}"
                    } else {
                        today?.let { if (isNight) it.textNight else it.textDay }
                                ?: "-"
                    }
            val wind =
                    if (style.countryData?.country?.code == "") {
                        "${today?.windDirection ?: "-"}${""}${today?.windScale ?: "-"}${'\u7ea7'}"
                    } else {
                        "${today?.windDirection ?: "-"} ${today?.windSpeed ?: "-"}${""}"
                    }
            val weather =
                    if (style.countryData?.country?.code == "") {
                        today?.let { if (isNight) it.textNight else it.textDay }
                                ?: "-"
                    } else {
                        ""
                    }

            val district =
                    if (style.countryData?.country?.code == "") {
                        style.countryData?.district?.districtCn ?: ""
                    } else {
                        style.countryData?.district?.district ?: ""
                    }
            // Estimates the row width to centre it. Terms are district, an optional gap, weather,
            // gap, icon, gap, temperature, a fixed 25 pixels for the divider area, and the wider
            // of air and wind.
            val contentWidth =
                    fontBoldTextPaint.measureText(district)
                            .plus(
                                    if (style.countryData?.country?.code == "") {
                                        gap
                                    } else {
                                        0
                                    }
                            )
                            .plus(textPaint.measureText(weather))
                            .plus(gap)
                            .plus(iconSize)
                            .plus(gap)
                            .plus(font2Paint.measureText(temp))
                            .plus(25)
                            .plus(
                                    if (textPaint.measureText(air) > textPaint.measureText(wind))
                                            textPaint.measureText(air)
                                    else textPaint.measureText(wind)
                            )
            val startX = (style.windowWidth - contentWidth) / 2
            // Baseline for the row: (windowHeight + 1.5 × fontSize) / 2, which is 44 for
            // windowHeight 64 and fontSize 16.
            val y = ((style.windowHeight + style.fontSize * 1.5) / 2).toFloat()

            val canvas = Canvas(bitmap)

            // 左侧城市地点
            canvas.drawText(
                    district,
                    startX,
                    y,
                    fontBoldTextPaint
            )
            // positionF is the x cursor. Each drawn item advances it by its measured width plus
            // spacing.
            var positionF =
                    fontBoldTextPaint.measureText(district)
                            .plus(startX)
                            .plus(gap)

            // 左侧天气

            canvas.drawText(
                    weather,
                    positionF,
                    y - (style.fontSize / 3),
                    textPaint
            )
            // The gap after the weather text applies only on the districtCn branch. In the other
            // branch, weather is empty, so the icon follows the district directly.
            positionF +=
                    textPaint.measureText(weather)
                            .plus(
                                    if (style.countryData?.country?.code == "") {
                                        gap
                                    } else {
                                        0
                                    }
                            )

            // 天气图标
            icon?.let {
                // The icon's top is 3/4 of iconSize above the baseline. Its width and a gap are
                // added only when an icon exists.
                canvas.drawBitmap(it, positionF, y - 3 * iconSize / 4, null)
                positionF += iconSize.plus(gap)
            }

            // 左侧温度
            canvas.drawText(temp, positionF, y, font2Paint)
            // The divider is drawn at the cursor just past the temperature and its gap. It spans
            // from 1.6 × fontSize + 6 above the baseline to 6 below.
            positionF += font2Paint.measureText(temp).plus(gap)

            // 左侧分割线
            canvas.drawLine(
                    positionF,
                    (y - (style.fontSize * 1.6) - 6).toFloat(),
                    positionF,
                    y + 6,
                    textPaint
            )
            // One more gap separates the divider from the stacked air and wind text, which sit one
            // fontSize above the baseline and 3 pixels below it.
            positionF += gap

            // 右侧空气信息
            canvas.drawText(air, positionF, y - style.fontSize, textPaint)
            // 右侧风速信息
            canvas.drawText(wind, positionF, y + 3, textPaint)
            canvas.save()
            canvas.restore()
        }

        /**
         * Draws one column per Daily entry, each column a third of the usable width. Rows hold
         * date, icon, weather text, temperature and wind, and vertical lines separate the columns.
         * Icons it loads are added to bitmapList so renderWeather recycles them.
         */
        private fun drawForecast(
                context: Context,
                style: WeatherDrawStyle,
                iconSize: Float,
                bitmap: Bitmap,
                bitmapList: MutableList<Bitmap>,
                textPaint: TextPaint,
                isNight: Boolean
        ) {
            val leftAlignedX = if (style.borderEnable) style.borderHeight.toFloat() else 0f
            // A border takes space on both sides, so twice borderHeight is removed before
            // splitting the width.
            val offsetX = if (style.borderEnable) style.borderHeight * 2f else 0f
            val columnWidth = (style.windowWidth - offsetX) / 3
            // Five row steps share the height left after two font sizes. Integer division applies
            // first: for windowHeight 160 and fontSize 16, the step is 128 / 5 = 25.
            val rowHeight = ((style.windowHeight - style.fontSize * 2) / 5).toFloat()
            val canvas = Canvas(bitmap)
            // A null or empty daily list draws nothing but the empty bitmap.
            style.weatherDaily?.daily?.takeIf { it.isNotEmpty() }?.let { _ ->
                var forIndex = 1
                // forIndex is 1-based. Column n starts at leftAlignedX + columnWidth × (n - 1).
                style.weatherDaily!!.daily.forEach {
                    // Each entry gets its own icon, chosen by the same day/night rule and index
                    // table as renderWeather. An out-of-range code throws and is caught there.
                    val icon =
                            scaleBitmap(
                                    BitmapFactory.decodeResource(
                                            context.resources,
                                            weatherIcons[
                                                    if (isNight) it.codeNight.toInt()
                                                    else it.codeDay.toInt()]
                                    ),
                                    iconSize.toInt(),
                                    iconSize.toInt()
                            )

                    icon?.let {
                        bitmapList.add(it)
                    }
                    // substring(5) drops the first five characters; for a yyyy-MM-dd date, that
                    // leaves the month-day part. The text is centred in its column at the first
                    // row step.
                    canvas.drawText(
                            it.date.substring(5),
                            (columnWidth.minus(textPaint.measureText(it.date.substring(5))) / 2) +
                                    (columnWidth * (forIndex - 1)) +
                                    leftAlignedX,
                            rowHeight,
                            textPaint
                    )
                    // With a 25-pixel step, the icon's bottom sits at 62.5. The later rows follow
                    // at 87.5, 112.5 and 137.5, or one step higher each when no icon is drawn.
                    var loopY = rowHeight + (rowHeight * 1.5).toFloat()

                    icon?.let {
                        canvas.drawBitmap(
                                it,
                                (columnWidth - iconSize) / 2 + (columnWidth * (forIndex - 1)) +
                                        leftAlignedX,
                                loopY - iconSize,
                                null
                        )
                        loopY += rowHeight
                    }
                    canvas.drawText(
                            (if (isNight) it.textNight else it.textDay),
                            (columnWidth.minus(
                                    textPaint.measureText(if (isNight) it.textNight else it.textDay)
                            ) / 2) +
                                    (columnWidth * (forIndex - 1)) +
                                    leftAlignedX,
                            loopY,
                            textPaint
                    )
                    loopY += rowHeight

                    // Unlike the single-day layouts, these fields have no "-" fallback. The same
                    // string is built twice: once to draw and once to measure for centring.
                    canvas.drawText(
                            "${if (style.fahDegree) it.low2 else it.low}/${if (style.fahDegree) it.high2 else it.high}${if (style.fahDegree) "" else ""}",
                            (columnWidth.minus(
                                    textPaint.measureText(
                                            "${if (style.fahDegree) it.low2 else it.low}/${if (style.fahDegree) it.high2 else it.high}${if (style.fahDegree) "" else ""}"
                                    )
                            ) / 2) +
                                    (columnWidth * (forIndex - 1)) +
                                    leftAlignedX,
                            loopY,
                            textPaint
                    )
                    loopY += rowHeight

                    canvas.drawText(
                            if (style.countryData?.country?.code == "") {
                                "${it.windDirection}${""}${it.windScale}${'\u7ea7'}"
                            } else {
                                "${it.windDirection} ${it.windSpeed}${""}"
                            },
                            (columnWidth.minus(
                                    textPaint.measureText(
                                            if (style.countryData?.country?.code == "") {
                                                "${it.windDirection}${""}${it.windScale}${'\u7ea7'}"
                                            } else {
                                                "${it.windDirection} ${it.windSpeed}${""}"
                                            }
                                    )
                            ) / 2) +
                                    (columnWidth * (forIndex - 1)) +
                                    leftAlignedX,
                            loopY,
                            textPaint
                    )
                    // A full-height divider goes on the right edge of every column except the
                    // last, so n entries get n - 1 lines.
                    if (forIndex != style.weatherDaily!!.daily.size) {
                        canvas.drawLine(
                                leftAlignedX + (columnWidth * forIndex),
                                0f,
                                leftAlignedX + (columnWidth * forIndex),
                                style.windowHeight.toFloat(),
                                textPaint
                        )
                    }

                    forIndex++
                }
            }

            canvas.save()
            canvas.restore()
        }

        /**
         * Encodes the whole bitmap losslessly. The quality argument of 100 has no effect for PNG.
         */
        private fun toPngBytes(bitmap: Bitmap): ByteArray {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            return stream.toByteArray()
        }

        /**
         * The string "default" selects the system default typeface; any other value is treated as
         * a font file path. Bold and italic flags then pick one of four style variants of that
         * face.
         */
        private fun createTypeface(style: WeatherDrawStyle): Typeface {
            val mainFont: Typeface
            if (style.font == "default") {
                mainFont = Typeface.DEFAULT
            } else {
                mainFont = Typeface.createFromFile(style.font)
            }

            return if (style.isBold && style.isItalic) {
                Typeface.create(mainFont, Typeface.BOLD_ITALIC)
            } else if (style.isBold) {
                Typeface.create(mainFont, Typeface.BOLD)
            } else if (style.isItalic) {
                Typeface.create(mainFont, Typeface.ITALIC)
            } else {
                Typeface.create(mainFont, Typeface.NORMAL)
            }
        }

        /**
         * All three paints in renderWeather share colour, typeface and underline setting, and
         * differ only in text size. Anti-aliasing is turned off.
         */
        private fun createPaint(
                style: WeatherDrawStyle,
                typeface: Typeface,
                textSize: Int,
                isStroke: Boolean
        ): TextPaint {
            return TextPaint().apply {
                isAntiAlias = false
                // fontColor is converted with toInt(), so it is expected to hold a packed ARGB
                // colour value.
                color = style.fontColor.toInt()
                this.textSize = textSize.toFloat()
                isFilterBitmap = true
                this.typeface = typeface
                if (style.isUnderLine) {
                    flags = Paint.UNDERLINE_TEXT_FLAG
                }
                isFakeBoldText = isStroke
            }
        }

        /**
         * Stretches a bitmap to exactly newWidth × newHeight, with independent x and y factors, so
         * the aspect ratio is not kept. For example, a 128 × 128 source scaled to 40 uses 40 / 128
         * = 0.3125 on both axes.
         */
        private fun scaleBitmap(bitmap: Bitmap, newWidth: Int, newHeight: Int): Bitmap? {
            val width = bitmap.width
            val height = bitmap.height
            val scaleWidth = newWidth.toFloat() / width
            val scaleHeight = newHeight.toFloat() / height
            val matrix = Matrix().apply { postScale(scaleWidth, scaleHeight) }
            // Passing true enables filtering, so the downscaled icon is smoothed rather than
            // nearest-neighbour sampled.
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        }

        /**
         * 从 WeatherDrawStyle 渲染天气卡片为 PNG 字节数组。
         */
        fun renderWeather(context: Context, param: WeatherDrawStyle): ByteArray {
            // Every bitmap created during the call is collected here so the finally block can
            // recycle them all, whether drawing succeeded or failed.
            val bitmapList = mutableListOf<Bitmap>()
            // The canvas bitmap starts fully transparent. If weatherDaily is null, it is encoded
            // unchanged.
            val bitmap = Bitmap.createBitmap(param.windowWidth, param.windowHeight, Bitmap.Config.ARGB_8888)
            bitmapList.add(bitmap)

            try {
                val mainTypeface = createTypeface(param)
                val normalPaint = createPaint(param, mainTypeface, param.fontSize, false)
                // For fontSize 20, the three paints are 20, 30 and 41 pixels. The middle and large
                // ones are used only by the banner and inline layouts.
                val mixPaint = createPaint(param, mainTypeface, (param.fontSize * 1.5).toInt(), false)
                val boldPaint = createPaint(param, mainTypeface, param.fontSize * 2 + 1, false)

                // iconSize is twice fontSize; for example, 40 for fontSize 20.
                param.weatherDaily?.let { weatherDaily ->
                    val iconSize = param.fontSize * 2
                    val date = Date()
                    // Hour comes from the device clock in 24-hour form, 0 to 23.
                    val hour = SimpleDateFormat("HH", Locale.getDefault()).format(date).toInt()
                    val dateString = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
                    // Hours 7 through 18 count as day, so 18:59 uses the day fields and 19:00
                    // switches to night.
                    val isNight = hour !in 7..18

                    // Matches today's entry by exact yyyy-MM-dd string. When none matches,
                    // todayWeather is null and the single-day layouts show "-" placeholders.
                    val todayWeather = weatherDaily.daily.firstOrNull { it.date == dateString }
                    // Style 6 skips the single icon because it goes to drawForecast, which loads
                    // its own icons per day. The scaled icon is registered for recycling; the
                    // decoded source is not.
                    val todayIcon = todayWeather
                        ?.takeIf { param.style != 6 }
                        ?.let {
                            val codeIndex = if (isNight) it.codeNight.toInt() else it.codeDay.toInt()
                            val resId = weatherIcons[codeIndex]
                            val loadedIcon = BitmapFactory.decodeResource(context.resources, resId)
                            scaleBitmap(loadedIcon, iconSize, iconSize)?.also { bitmapList.add(it) }
                        }

                    // Style 0 is one line, 1 to 3 are the stacked layout, 4 is the banner, 5 is
                    // the inline row, and any other value is the multi-day forecast.
                    when (param.style) {
                        0 -> drawSingleLine(param, iconSize.toFloat(), bitmap, todayIcon, todayWeather, normalPaint, isNight)
                        1, 2, 3 -> drawAlignedLayout(param, iconSize.toFloat(), bitmap, todayIcon, todayWeather, normalPaint, isNight)
                        4 -> drawBannerStyle(param, iconSize.toFloat(), bitmap, todayIcon, todayWeather, normalPaint, mixPaint, boldPaint, isNight)
                        5 -> drawInlineStyle(param, iconSize.toFloat(), bitmap, todayIcon, todayWeather, normalPaint, mixPaint, boldPaint, isNight)
                        else -> drawForecast(context, param, iconSize.toFloat(), bitmap, bitmapList, normalPaint, isNight)
                    }
                }

                // The PNG bytes are produced before the finally block runs, so recycling the
                // bitmaps afterwards does not affect the returned array.
                return toPngBytes(bitmap)
            } catch (e: Exception) {
                // Any exception in typeface loading, icon decoding, index lookup or drawing is
                // only logged. The method then falls through to the empty result.
                Log.e("Weather", "fail to draw weather ," + e.message)
            } finally {
                // 回收 Bitmap 释放内存
                bitmapList.forEach { it.recycle() }
            }
            // A zero-length array is the failure signal callers see; no exception escapes this
            // method.
            return ByteArray(0)
        }
    }
}

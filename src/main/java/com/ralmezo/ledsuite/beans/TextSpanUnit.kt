/*
 * Holds one coloured run of text, a start-to-end range with font and background colours, and
 * applies both colours as spans over that range of a SpannableString.
 */
package com.ralmezo.ledsuite.beans

import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan

data class TextSpanUnit(
    var start: Int,
    var end: Int,
    var fontColor: Long,
    var backgroundColor: Long,
) {
    fun addToSpannable(source: SpannableString) {
        // toInt keeps the low 32 bits, so a Long such as 0xFFFF0000 becomes the ARGB int for
        // opaque red.
        val bgSpan = BackgroundColorSpan(backgroundColor.toInt())
        val fontSpan = ForegroundColorSpan(fontColor.toInt())

        source.setSpan(
            bgSpan,
            start,
            end,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        source.setSpan(
            fontSpan,
            start,
            end,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
    }
}

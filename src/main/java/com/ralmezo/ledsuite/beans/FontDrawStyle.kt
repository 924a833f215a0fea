/*
 * Holds the settings for drawing styled text: picture and window size, text and font attributes,
 * spacing, effect and timing, alignment, spans and an optional background color.
 */
package com.ralmezo.ledsuite.beans

/**
 * Every field is a var, so each can be changed in place, and equals and copy cover all of them.
 */
data class FontDrawStyle(
    var updateAll: Boolean,
    var picWidth: Double,
    var picHeight: Double,
    var textString: String,
    var textRotation: Int,
    var font: String,
    var fontColor: Long,
    var isBold: Boolean,
    var isItalic: Boolean,
    var isUnderLine: Boolean,
    var fontSize: Int,
    var isShowSingleLine: Boolean,
    var letterSpacing: Int,
    var wordSpacing: Int,
    var specialEffect: String,
    var specialEffectVal: Int,
    var specialEffectSpeed: Int,
    var standingTime: Int,
    var isMirror: Boolean,
    var textAlign: Int,
    var layoutAlign: Int,
    var textContentSpanList: List<TextSpanUnit>,
    var windowWidth: Int,
    var windowHeight: Int,
    var isContinuousShift: Boolean,
    var offSetY: Int,
    var stretchNum: Int,
    var backgroundColor: Long?,
)

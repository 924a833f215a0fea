package bridge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextPaint
import com.google.gson.Gson
import com.ralmezo.ledsuite.MainActivity
import com.ralmezo.ledsuite.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Each call goes through the engine's messenger, as the Dart side sends it. */
@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private class Reply : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode }
        override fun notImplemented() { notImplemented = true }
    }

    private fun call(method: String, argument: Any? = null) = Reply().also {
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(ChannelRegistrar.CHANNEL, MethodCall(method, argument), it)
    }

    private val red = 0xFFFF0000.toInt()
    private val green = 0xFF00FF00.toInt()

    private fun text(vararg changes: Pair<String, Any?>) = Gson().toJson(mapOf(
        "updateAll" to true, "picWidth" to 64, "picHeight" to 16, "textString" to "AB\nCD", "textRotation" to 0,
        "font" to "default", "fontColor" to 0xFFFF0000L, "isBold" to false, "isItalic" to false, "isUnderLine" to false,
        "fontSize" to 12, "isShowSingleLine" to false, "letterSpacing" to 0, "wordSpacing" to 0, "specialEffect" to "",
        "specialEffectVal" to 0, "specialEffectSpeed" to 0, "standingTime" to 0, "isMirror" to false, "textAlign" to 0,
        "layoutAlign" to 1, "textContentSpanList" to listOf<Any>(), "windowWidth" to 64, "windowHeight" to 16,
        "isContinuousShift" to false, "offSetY" to 0, "stretchNum" to 0, "backgroundColor" to 0xFF000000L,
    ) + changes)

    @Suppress("UNCHECKED_CAST")
    private fun rendered(reply: Reply) = reply.value as Map<String, Any>

    @Suppress("UNCHECKED_CAST")
    private fun images(reply: Reply) = rendered(reply)["images"] as List<ByteArray>

    private fun pages(reply: Reply) = images(reply).map { decode(it) }

    private fun assertMd5IsFirstPages(reply: Reply) = assertEquals(
        MessageDigest.getInstance("MD5").digest(images(reply)[0]).joinToString("") { "%02x".format(it) }, rendered(reply)["md5"])

    private fun decode(png: ByteArray) = BitmapFactory.decodeByteArray(png, 0, png.size)!!

    private fun pixels(bmp: Bitmap) = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }

    private fun inkColumns(bmp: Bitmap, colour: Int) = (0 until bmp.width).filter { x -> (0 until bmp.height).any { bmp.getPixel(x, it) == colour } }

    private fun flipped(bmp: Bitmap) = pixels(bmp).toList().chunked(bmp.width).flatMap { it.reversed() }.toIntArray()

    private fun assertWindowPages(pages: List<Bitmap>, width: Int, height: Int) =
        pages.forEach { assertEquals(width to height, it.width to it.height) }

    @Test
    fun launchRegistersTheChannel() {
        assertTrue(call("drawClock").notImplemented)
        // Only the registered handler can answer an error: the style's JSON is unreadable.
        assertEquals("error", call("renderText", "{").error)
    }

    @Test
    fun renderTextStaticGivesOnePagePerLine() {
        val span = mapOf("start" to 0, "end" to 1, "fontColor" to 0xFF00FF00L, "backgroundColor" to 0L)
        val reply = call("renderText", text("textContentSpanList" to listOf(span)))
        val pages = pages(reply)
        assertEquals(2, pages.size)
        assertWindowPages(pages, 64, 16)
        pages.forEach { assertTrue(red in pixels(it)) }
        // The span colours "A" alone: green ink stands left of the red "B".
        assertTrue(inkColumns(pages[0], green).max() < inkColumns(pages[0], red).min())
        assertTrue(green !in pixels(pages[1]))
        assertEquals(0, rendered(reply)["lastWH"])
        assertMd5IsFirstPages(reply)
        assertEquals(1, pages(call("renderText", text("updateAll" to false))).size)
        // "\r\n" breaks a line once, and a line wider than the window breaks at the character that
        // overflows it, not at the space before the long word.
        assertEquals(2, pages(call("renderText", text("textString" to "AB\r\nCD"))).size)
        assertEquals(2, pages(call("renderText", text("textString" to "A BBBBBBBBBB"))).size)
    }

    @Test
    fun renderTextStaticMirrorsAndRotates() {
        val plain = pages(call("renderText", text()))[0]
        assertArrayEquals(flipped(plain), pixels(pages(call("renderText", text("isMirror" to true)))[0]))
        // Turned 90 degrees, a line runs along the window's height: it fits one tall page.
        val turned = pages(call("renderText", text("textString" to "ABC DEF", "windowWidth" to 16, "windowHeight" to 64, "textRotation" to 1)))
        assertEquals(1, turned.size)
        assertWindowPages(turned, 16, 64)
        val rows = (0 until 64).filter { y -> (0 until 16).any { turned[0].getPixel(it, y) == red } }
        assertTrue(rows.last() - rows.first() > inkColumns(turned[0], red).let { it.last() - it.first() })
    }

    @Test
    fun renderTextScrollingCutsTheStripIntoWindows() {
        val string = "ABCDEFGHIJKLMNOP"
        val width = TextPaint().apply { textSize = 12f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL) }
            .measureText(string).toInt()
        val count = ceil(width / 32.0).toInt()
        val scrolling = arrayOf("isContinuousShift" to true, "textString" to string, "windowWidth" to 32)
        val reply = call("renderText", text(*scrolling))
        val pages = pages(reply)
        assertEquals(count, pages.size)
        assertWindowPages(pages, 32, 16)
        val lastWH = rendered(reply)["lastWH"] as Int
        assertEquals(width - 32 * (count - 1), lastWH)
        assertTrue(inkColumns(pages.last(), red).max() < lastWH)
        // Upside down the text is as wide; turned 270 degrees a page is a full window.
        assertEquals(lastWH, rendered(call("renderText", text(*scrolling, "textRotation" to 2)))["lastWH"])
        assertEquals(32, rendered(call("renderText", text(*scrolling, "textRotation" to 3)))["lastWH"])
    }

    @Test
    fun renderTextScrollingMirroredPagesComeLastWindowFirst() {
        val scrolling = arrayOf("isContinuousShift" to true, "textString" to "ABCDEFGHIJKLMNOP", "windowWidth" to 32)
        // Mirrored text is laid out right-aligned, as textAlign 2 is without the mirror.
        val plain = pages(call("renderText", text(*scrolling, "textAlign" to 2)))
        val mirrored = pages(call("renderText", text(*scrolling, "isMirror" to true)))
        assertEquals(plain.size, mirrored.size)
        mirrored.forEachIndexed { i, page -> assertArrayEquals(flipped(plain[plain.size - 1 - i]), pixels(page)) }
    }

    @Test
    fun stretchOfMinusTenOrLessLeavesNoText() {
        val pages = pages(call("renderText", text("stretchNum" to -10)))
        assertEquals(2, pages.size)
        pages.forEach { assertTrue(red !in pixels(it)) }
        assertTrue(red in pixels(pages(call("renderText", text("stretchNum" to 3)))[0]))
    }

    @Test
    fun buildPageMapPagesByWindowOfRows() {
        // About 16 px a line: a 40 px window holds 2 of the 5 lines.
        val reply = call("buildPageMap", text("textString" to "A\nB\nC\nD\nE", "windowHeight" to 40))
        val pages = pages(reply)
        assertEquals(3, pages.size)
        assertWindowPages(pages, 64, 40)
        pages.forEach { assertTrue(red in pixels(it)) }
        assertMd5IsFirstPages(reply)
        assertEquals(1, pages(call("buildPageMap", text("textString" to "A\nB\nC\nD\nE", "windowHeight" to 40, "updateAll" to false))).size)

        val scrolling = call("buildPageMap", text("textString" to "A\nB\nC\nD\nE", "isContinuousShift" to true))
        val strip = pages(scrolling)
        assertTrue(strip.size > 1)
        assertWindowPages(strip, 64, 16)
        assertTrue((rendered(scrolling)["lastWH"] as Int) in 1..16)
    }

    private fun weather(style: Int, vararg days: Pair<String, Int>, district: String? = "Lyon") = Gson().toJson(mapOf(
        "windowWidth" to 192, "windowHeight" to 96, "font" to "default", "borderEnable" to true, "borderHeight" to 2,
        "fontColor" to 0xFFFFFFFFL, "isBold" to false, "isItalic" to false, "isUnderLine" to false, "fontSize" to 10,
        "style" to style, "effect" to "", "speed" to 0, "stayTime" to 0, "showIcon" to true, "showTemp" to true,
        "fahDegree" to false, "showWind" to true, "showAQI" to false, "showPM25" to false, "layoutAlign" to 0,
        "countryData" to mapOf("country" to mapOf("code" to "FR"), "district" to mapOf("district" to district)),
        "weatherDaily" to mapOf("daily" to days.map { (date, code) ->
            mapOf("date" to date, "text_day" to "Sun", "code_day" to "$code", "text_night" to "Sun", "code_night" to "$code",
                "high" to "8", "low" to "1", "high2" to "46", "low2" to "34", "wind_direction" to "N", "wind_speed" to "12", "wind_scale" to "2")
        }),
    ))

    private fun iconColour(resId: Int) = BitmapFactory.decodeResource(activity.resources, resId).let { it.getPixel(it.width / 2, it.height / 2) }

    private fun card(json: String) = call("renderWeather", json).value.let { decode(it as ByteArray) }.also {
        assertEquals(192 to 96, it.width to it.height)
        assertTrue(Color.WHITE in pixels(it))
    }

    @Test
    fun renderWeatherDrawsCardsWithIcons() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        assertTrue(iconColour(R.drawable.weather_9) in pixels(card(weather(0, today to 9))))

        val forecast = pixels(card(weather(6, "2026-01-01" to 3, "2026-01-02" to 20, "2026-01-03" to 38)))
        listOf(R.drawable.weather_3, R.drawable.weather_20, R.drawable.weather_38).forEach { assertTrue(iconColour(it) in forecast) }

        // Without today in the list the card still comes, with no icon.
        assertTrue(iconColour(R.drawable.weather_9) !in pixels(card(weather(0, "2000-01-01" to 9))))
        // A missing district is drawn as an empty one.
        listOf(0, 4, 5).forEach { assertArrayEquals(pixels(card(weather(it, today to 9, district = ""))), pixels(card(weather(it, today to 9, district = null)))) }
    }

    @Test
    fun requestMediaPermissionAnswersTheDialog() {
        val selected = android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        // "Select photos" grants the selected-photos permission alone, and that is access too.
        for ((granted, answer) in listOf(listOf<String>() to false, listOf(selected) to true, listOf(android.Manifest.permission.READ_MEDIA_IMAGES, selected) to true)) {
            val reply = call("requestMediaPermission")
            assertNull(reply.value)
            DartSide.answerPermissionRequest(activity, shadowOf(activity).lastRequestedPermission, granted)
            assertEquals(answer, reply.value)
            shadowOf(activity.application).denyPermissions(selected)
        }
    }

    @Test
    fun requestMediaPermissionAlreadyHeldAsksNothing() {
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        assertEquals(true, call("requestMediaPermission").value)
        assertNull(shadowOf(activity).lastRequestedPermission)
        // Below Android 14 there is no selected-photos permission to ask for.
        shadowOf(activity.application).denyPermissions(android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 33)
        assertEquals(true, call("requestMediaPermission").value)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun throwableHelperAddsSuppressed() {
        val cause = IllegalStateException("cause")
        val other = RuntimeException("other")
        support.exception.ThrowableHelper().addSuppressed(cause, other)
        assertArrayEquals(arrayOf<Throwable>(other), cause.suppressed)
        assertNotNull(support.exception.ThrowableHelper().createReporter() as? report.DefaultReporter)
    }
}

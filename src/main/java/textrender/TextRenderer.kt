/*
 * Turns the text of a FontDrawStyle into PNG page images for a fixed-size window, either as
 * separate static pages or as window-sized slices of one long scrolling bitmap. render sends
 * scrolling styles to renderScrolling and the rest to renderStatic, while buildPageMap handles
 * both modes itself in a different way. Every path builds a TextPaint from createTypeface and
 * createPaint, applies the style's content spans, lays the text out with StaticLayout, then
 * rotates and translates a Canvas by textRotation (quarter turns 1 to 3, anything else horizontal)
 * before drawing, cropping or mirroring. toPngBytes compresses and recycles each bitmap, and the
 * result map holds the pages, lastWH and an MD5 of the first page. The static paths write the
 * wrapped text back into style.textString, and createPaint can rewrite stretchNum.
 */
package textrender

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint

import com.ralmezo.ledsuite.beans.FontDrawStyle

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

import kotlin.math.ceil

/**
 * TextRenderer - renders the text of a [FontDrawStyle] with android.graphics.Canvas.
 *
 * Produces PNG byte arrays, one per page.
 */
class TextRenderer {

    /**
     * All members live in the companion, so callers use TextRenderer.render or buildPageMap
     * without an instance; no state is kept between calls except what they write back into the
     * FontDrawStyle passed in.
     */
    companion object {

        /** Wraps each line of the text to the given width, keeping the spans of spanned input. */
        private fun wrapText(text: CharSequence, style: Paint, fontSize: Float): CharSequence {
            // Collects the wrapped text; a '\n' in it marks every row break, whether it came from
            // the input or was added here.
            val sb = StringBuilder()
            // The third argument is used as the row width in pixels; the callers pass the window
            // width, or the window height for rotated text.
            val maxLength = fontSize
            // Carriage returns are dropped before splitting, so "\r\n" and "\n" both end a source
            // line.
            val textLines = text.toString().replace("\r", "").split("\n")

            // A source line that fits is copied whole; otherwise it is split greedily, character
            // by character.
            textLines.forEach { str ->
                if (style.measureText(str) <= maxLength) {
                    sb.append(str)
                } else {
                    // Running pixel width of the row being built in the current source line.
                    var temp = 0f
                    var index = 0
                    while (index != str.length) {
                        val c = str[index]
                        // Each character is measured on its own and the widths are added up, so
                        // the total can differ slightly from measuring the whole row at once.
                        val lc = style.measureText(c.toString())
                        temp += lc
                        if (temp <= maxLength) {
                            sb.append(c)
                        } else {
                            // A character wider than the whole row can never fit, so wrapping is
                            // abandoned and the untouched input, spans and carriage returns
                            // included, is returned.
                            if (lc > maxLength) {
                                // Fallback: a character wider than the line can't be wrapped, so
                                // the original text is kept
                                return text
                            }
                            // The row break goes in, and index is stepped back so the same
                            // character is tried again as the first of the next row with temp
                            // reset. Example with width 10 and 4 px characters: "abcd" gives a=4,
                            // b=8, c=12 (too wide), so a break is added, then c=4, d=8, giving
                            // "ab\ncd".
                            sb.append("\n")
                            index--
                            temp = 0f
                        }
                        index++
                    }
                }
                // Every source line, including the last one, gets a trailing newline here; the
                // extra ones are trimmed below.
                sb.append("\n")
            }

            // Trim trailing newlines
            while (sb.toString().endsWith("\n") && sb.isNotEmpty()) {
                sb.deleteCharAt(sb.length - 1)
            }

            // Preserve span information from original text
            if (text is Spanned) {
                // The span copy keeps the input's spans; newlines are inserted into it at the row
                // breaks of sb so the spans stay on the right characters.
                val textCopy = SpannableStringBuilder(text)
                // Carriage returns are dropped here too, so the offsets of sb fit the span copy.
                for (i in textCopy.length - 1 downTo 0) if (textCopy[i] == '\r') textCopy.delete(i, i + 1)
                // With no row breaks at all, the span copy needs no inserts.
                if (sb.toString().contains("\n")) {
                    val ref = sb.toString()
                    val refList = ref.split("\n")
                    // Offset in textCopy where the break after row index belongs, advanced by each
                    // row's length.
                    var startIndex = 0
                    refList.forEachIndexed { index, s ->
                        if (index != refList.size - 1) {
                            // Every row after the first also moves past the newline that comes
                            // before it. Example: sb "ab\ncd\nef" over "abcdef" gives offset 2
                            // (insert, giving "ab\ncdef") and then 2 + 2 + 1 = 5 (insert, giving
                            // "ab\ncd\nef").
                            val preIndex = if (index == 0) 0 else 1
                            startIndex += s.length + preIndex
                            // Insert newline into span copy if needed
                            if (textCopy.length <= startIndex) {
                                // An offset at or past the end of the copy has no character to
                                // break before, so that row is skipped.
                                return@forEachIndexed
                            }
                            // Breaks that already exist in the input are left alone, so they are
                            // not doubled.
                            if (textCopy[startIndex] != '\n') {
                                textCopy.insert(startIndex, "\n")
                            }
                        }
                    }
                }

                // Returned with its spans; both callers in this class pass a SpannableString, so
                // they reach this return unless wrapping was abandoned above.
                return textCopy
            }

            // Plain wrapped text, returned only for input without spans.
            return sb
        }

        /**
         * Returns the MD5 digest of the bytes as lowercase hex, two characters per byte, 32 in
         * all.
         */
        private fun md5Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(bytes, 0, bytes.size)
            val result = digest.digest()
            val sb = StringBuilder()
            for (byte in result) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
                // keeps a leading zero: byte 0x0A gives 266 = "10a" and so "0a"; byte -1 gives 511
                // = "1ff" and so "ff".
                val hex = ((byte.toInt() and 0xFF) + 0x100).toString(16).substring(1)
                sb.append(hex)
            }
            return sb.toString()
        }

        /** Renders the text range [startIndex, endIndex) of the paragraph as one page. */
        private fun renderPage(
            style: FontDrawStyle,
            startIndex: Int,
            endIndex: Int,
            paragraph: StaticLayout
        ): ByteArray {
            // Build a sub-layout from the paragraph's text slice
            val lastIndex = endIndex - 1
            // The slice ends one character early when its last character is '\n', so the page does
            // not gain an empty trailing line; endIndex must therefore be at least 1, since the
            // character before it is read.
            val paragraphBuilder = StaticLayout.Builder.obtain(
                paragraph.text,
                startIndex,
                if (paragraph.text[lastIndex] == '\n') lastIndex else endIndex,
                paragraph.paint,
                if (style.isShowSingleLine) {
                    // Single-line rotated text is laid out in a column about one font size wide,
                    // forced odd: 16 becomes 15 and 15 stays 15.
                    if (style.textRotation == 1 || style.textRotation == 3) {
                        // vertical: width is the font size, made odd
                        if (style.fontSize % 2 == 0) style.fontSize - 1 else style.fontSize
                    } else {
                        paragraph.width
                    }
                } else {
                    paragraph.width
                }
            )
            // Alignment and spacing are copied from the parent layout so each page looks like its
            // part of the full paragraph; include-pad matches the builders that made it.
            paragraphBuilder.setAlignment(paragraph.alignment)
            paragraphBuilder.setLineSpacing(paragraph.spacingAdd, paragraph.spacingMultiplier)
            paragraphBuilder.setIncludePad(true)
            val subLayout = paragraphBuilder.build()

            // The page is always window-sized, whatever the rotation; rotated text is fitted into
            // it by the transform below.
            val bmp = Bitmap.createBitmap(style.windowWidth, style.windowHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            style.backgroundColor?.let {
                // A null or zero background leaves the new bitmap transparent; otherwise the low
                // 32 bits of the Long are used as the ARGB colour.
                if (it != 0L) canvas.drawColor(it.toInt())
            }

            // The rotation and translation below are undone by restore after drawing; canvas.width
            // and height stay the bitmap size even while rotated.
            canvas.save()
            if (style.isShowSingleLine) {
                when (style.textRotation) {
                    1 -> {
                        // After rotating 90° and translating by (t, -width), layout point (x, y)
                        // lands at (width - y, x + t): the layout's top sits on the right edge and
                        // its text runs down the page.
                        canvas.rotate(90f)
                        val offsetH = when (style.textAlign) {
                            0 -> 0f
                            // textAlign places the column along the vertical axis: 0 at the top, 1
                            // centred, any other value at the bottom.
                            1 -> ((canvas.height - subLayout.width) / 2).toFloat()
                            else -> (canvas.height - subLayout.width).toFloat()
                        }
                        canvas.translate(0f + style.offSetY + offsetH, -canvas.width.toFloat())
                    }
                    2 -> {
                        // After rotating 180° and translating, layout point (x, y) lands at (width
                        // - x, offset + offSetY - y), so the text is upside down and its bottom
                        // edge is at offset - height.
                        canvas.rotate(180f)
                        val offset = when (style.layoutAlign) {
                            // layoutAlign 0 puts the layout against the top of the page, 1 centres
                            // it, and any other value puts it against the bottom; a larger offSetY
                            // moves it down.
                            0 -> subLayout.height.toFloat()
                            1 -> ((canvas.height + subLayout.height) / 2).toFloat()
                            else -> canvas.height.toFloat()
                        }
                        canvas.translate(-canvas.width.toFloat(), -offset + -style.offSetY)
                    }
                    3 -> {
                        // After rotating 270°, layout point (x, y) lands at (y, offset + offSetY -
                        // x): the text reads upward and starts at screen y = offset.
                        canvas.rotate(270f)
                        val offset = when (style.textAlign) {
                            // textAlign 0 starts the text at the bottom edge, 1 centres its span,
                            // and any other value ends it at the top edge (occupying 0 to width).
                            0 -> canvas.height.toFloat()
                            1 -> ((canvas.height + subLayout.width) / 2).toFloat()
                            else -> subLayout.width.toFloat()
                        }
                        canvas.translate(-offset + -style.offSetY, 0f)
                    }
                    else -> {
                        // horizontal
                        val offset = when (style.layoutAlign) {
                            // layoutAlign 0 bottom-aligns a layout that fits and top-aligns one
                            // that is taller than the page.
                            0 -> if (subLayout.height > canvas.height) {
                                0f + style.offSetY
                            } else {
                                (canvas.height - subLayout.height).toFloat() + style.offSetY
                            }
                            // Centred with integer division: page height 32 and layout height 20
                            // give (32 - 20 - 1) / 2 = 5.
                            1 -> ((canvas.height - subLayout.height - 1) / 2).toFloat() + style.offSetY
                            else -> if (subLayout.height <= canvas.height) {
                                0f + style.offSetY
                            } else {
                                (canvas.height - subLayout.height).toFloat() + style.offSetY
                            }
                        }
                        canvas.translate(0f, offset)
                    }
                }
            } else {
                when (style.textRotation) {
                    2 -> {
                        canvas.rotate(180f)
                        val offset = when (style.layoutAlign) {
                            0 -> subLayout.height.toFloat()
                            1 -> ((canvas.height + subLayout.height) / 2).toFloat()
                            else -> canvas.height.toFloat()
                        }
                        canvas.translate(-canvas.width.toFloat(), -offset + -style.offSetY)
                    }
                    1 -> {
                        canvas.rotate(90f)
                        // In multi-line mode, rotated text gets no alignment; only offSetY shifts
                        // it along the vertical axis.
                        val offset = 0f + style.offSetY
                        canvas.translate(offset, -canvas.width.toFloat())
                    }
                    3 -> {
                        canvas.rotate(270f)
                        // Rotation 3 always starts the text at the bottom edge, reading upward.
                        val offset = canvas.height.toFloat()
                        canvas.translate(-offset + -style.offSetY, 0f)
                    }
                    else -> {
                        val offset = when (style.layoutAlign) {
                            // layoutAlign 0 bottom-aligns even a layout that overflows, so its
                            // first lines fall above the page.
                            0 -> (canvas.height - subLayout.height).toFloat() + style.offSetY
                            // Centred offset clamped at 0, so an overflowing layout starts at the
                            // top instead of being cut at both ends.
                            1 -> ((canvas.height - subLayout.height - 1) / 2).coerceAtLeast(0).toFloat() + style.offSetY
                            else -> 0f + style.offSetY
                        }
                        canvas.translate(0f, offset)
                    }
                }
            }
            subLayout.draw(canvas)
            canvas.restore()

            // Mirror before converting to PNG
            val result = if (style.isMirror) {
                val matrix = Matrix()
                // isMirror is always true inside this branch, so the scale flips the page
                // horizontally into a new bitmap of the same size, and the original is recycled.
                matrix.setScale(if (style.isMirror) -1f else 1f, 1f)
                val mirrored = Bitmap.createBitmap(
                    bmp, 0, 0, bmp.width, bmp.height, matrix, false
                )
                bmp.recycle()
                mirrored
            } else {
                bmp
            }

            // toPngBytes recycles the bitmap, so none of the bitmaps made here outlive the call.
            return toPngBytes(result)
        }

        /** Static (non-scrolling) rendering: one page per line. */
        private fun renderStatic(style: FontDrawStyle): Pair<List<ByteArray>, String> {
            // Non-scrolling path behind render: wraps the text, lays it out once, and makes each
            // layout line its own page.
            val pages = mutableListOf<ByteArray>()
            val typeface = createTypeface(style)
            val paint = createPaint(style, typeface)

            // textAlign values: 0=left (ALIGN_NORMAL), 1=center (ALIGN_CENTER), 2=right (ALIGN_OPPOSITE)
            val align = if (style.textRotation == 0 || style.textRotation == 2) {
                when (style.textAlign) {
                    0 -> android.text.Layout.Alignment.ALIGN_NORMAL
                    1 -> android.text.Layout.Alignment.ALIGN_CENTER
                    else -> android.text.Layout.Alignment.ALIGN_OPPOSITE
                }
            } else {
                android.text.Layout.Alignment.ALIGN_CENTER
            }
            // wordSpacing is applied as extra pixels between lines, not between words.
            val lineSpacing = style.wordSpacing.toFloat()

            // Resolve content spans into a SpannableString
            val fullText = SpannableString(style.textString)
            // Each span object applies itself to fullText before wrapping, so spans follow the
            // text into the wrapped copy.
            style.textContentSpanList.forEach { span -> span.addToSpannable(fullText) }

            // Rotated text (1 or 3) runs along the window's vertical axis, so it is wrapped to the
            // window height instead of the width.
            val paragraph = SpannableString(
                wrapText(
                    fullText,
                    paint,
                    if (style.textRotation == 0 || style.textRotation == 2) {
                        style.windowWidth.toFloat()
                    } else {
                        style.windowHeight.toFloat()
                    }
                )
            )
            // Update textString with wrapped version (includes newlines inserted for wrapping)
            style.textString = paragraph.toString()

            // The width here matches the wrap width, so rows that wrapText has already broken
            // should not wrap again.
            val paragraphBuilder = StaticLayout.Builder.obtain(
                paragraph,
                0,
                style.textString.length,
                paint,
                if (style.textRotation == 0 || style.textRotation == 2) {
                    style.windowWidth
                } else {
                    style.windowHeight
                }
            )
            paragraphBuilder.setAlignment(align)
            paragraphBuilder.setLineSpacing(lineSpacing, 1f)
            paragraphBuilder.setIncludePad(true)
            val layoutWithP = paragraphBuilder.build()

            // Compute the text range of each line
            val lineBreaks = mutableListOf<Pair<Int, Int>>()
            // Records the [start, end) character range of each laid-out line, ready for
            // renderPage.
            for (i in 0 until layoutWithP.lineCount) {
                val lineStart = layoutWithP.getLineStart(i)
                val lineEnd = layoutWithP.getLineEnd(i)
                lineBreaks.add(Pair(lineStart, lineEnd))
            }

            // updateAll renders every line as a page; otherwise only the first line is drawn, and
            // the page list has a single entry.
            if (style.updateAll) {
                lineBreaks.forEach { lb ->
                    pages.add(renderPage(style, lb.first, lb.second, layoutWithP))
                }
            } else {
                pages.add(renderPage(style, lineBreaks[0].first, lineBreaks[0].second, layoutWithP))
            }

            // The hash covers only the first page.
            val md5 = md5Hex(pages[0])
            return Pair(pages, md5)
        }

        /** Scrolling rendering: the text is drawn once and cut into window-sized pages. */
        private fun renderScrolling(
            style: FontDrawStyle,
            onLastWidth: (Int) -> Unit
        ): Pair<List<ByteArray>, String> {
            // Scrolling path behind render: draws all the text once into a strip pageNum windows
            // wide and cuts window-sized pages from it.
            val pages = mutableListOf<ByteArray>()
            val typeface = createTypeface(style)
            val paint = createPaint(style, typeface)

            // Resolve content spans into a SpannableString
            val fullText = SpannableString(style.textString)
            style.textContentSpanList.forEach { span -> span.addToSpannable(fullText) }

            // First pass: measure the unwrapped text to compute the pages needed
            val travelLayout = buildLayout(style, paint, Int.MAX_VALUE, 0, fullText.length, fullText)
            // Line width of the single-line layout, plus a quarter of the font size (integer
            // division, 18 gives 4) when italic.
            val width = travelLayout.getLineWidth(0) + (if (style.isItalic) (style.fontSize / 4) else 0)
            val height = travelLayout.height
            // For rotations 1 and 3 the layout's height lies horizontally once rotated, so it is
            // measured against windowWidth as well.
            val pageNum = pageCount(style.windowWidth, if (style.textRotation == 0 || style.textRotation == 2) width else height.toFloat())
            // lastWH is what remains for the last page. Width 250 with window 64 gives 4 pages and
            // 250 - 3 * 64 = 58. Rotations 1 and 3 report a full window instead.
            val lastWH = if (style.textRotation == 0 || style.textRotation == 2) {
                (width.toInt() - style.windowWidth * (pageNum - 1))
            } else {
                style.windowWidth
            }
            // Hands the remaining last-page size back to render, which returns it as "lastWH".
            onLastWidth(lastWH)

            // Second pass: render full scrolling bitmap
            val recorderWidth = style.windowWidth * pageNum
            // The strip's height comes from picHeight, not windowHeight; pages are cut
            // windowHeight tall from it, so picHeight must be at least windowHeight.
            val recorderHeight = style.picHeight.toInt()
            val fullBmp = Bitmap.createBitmap(
                recorderWidth,
                recorderHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(fullBmp)
            style.backgroundColor?.let {
                if (it != 0L) canvas.drawColor(it.toInt())
            }
            // For rotations 0 and 2 the layout is as wide as the strip, so the text fits on one
            // row across all pages; buildLayout ignores this width for rotated text.
            val travelLayout2 = buildLayout(style, paint, style.windowWidth * pageNum, 0, fullText.length, fullText)

            drawLayout(canvas, travelLayout2, style, paint)

            if (style.updateAll) {
                if (style.isMirror) {
                    // Pages are cut from the last window back to the first and each is flipped,
                    // which gives the same pages as slicing the whole flipped strip left to right.
                    var i = pageNum
                    while (i > 0) {
                        // Clamps the slice to whatever width is left in the strip to the right of
                        // its x position.
                        val pictureWidth = if (i * style.windowWidth > fullBmp.width) {
                            fullBmp.width - style.windowWidth * (i - 1)
                        } else {
                            style.windowWidth
                        }
                        val matrix = Matrix()
                        // isMirror is always true in this loop, so each slice is flipped
                        // horizontally.
                        matrix.setScale(if (style.isMirror) -1f else 1f, 1f)
                        val cropped = Bitmap.createBitmap(
                            fullBmp,
                            style.windowWidth * (i - 1),
                            0,
                            pictureWidth,
                            style.windowHeight,
                            matrix,
                            false
                        )
                        pages.add(toPngBytes(cropped))
                        i--
                    }
                } else {
                    // Without mirroring, pages are taken left to right; the scale below is 1, so
                    // each crop is a plain copy.
                    for (j in 0 until pageNum) {
                        val pictureWidth = if ((j + 1) * style.windowWidth > fullBmp.width) {
                            fullBmp.width - style.windowWidth * j
                        } else {
                            style.windowWidth
                        }
                        val matrix = Matrix()
                        matrix.setScale(if (style.isMirror) -1f else 1f, 1f)
                        val cropped = Bitmap.createBitmap(
                            fullBmp,
                            style.windowWidth * j,
                            0,
                            pictureWidth,
                            style.windowHeight,
                            matrix,
                            false
                        )
                        pages.add(toPngBytes(cropped))
                    }
                }
            } else if (style.isMirror && style.specialEffectVal == 4) {
                // Mirrored style with specialEffectVal 4 and no updateAll: only the last window is
                // cut and flipped, the one that comes first in the mirrored strip.
                val pictureWidth = if (pageNum * style.windowWidth > fullBmp.width) {
                    fullBmp.width - style.windowWidth * (pageNum - 1)
                } else {
                    style.windowWidth
                }
                val matrix = Matrix()
                matrix.setScale(if (style.isMirror) -1f else 1f, 1f)
                val cropped = Bitmap.createBitmap(
                    fullBmp,
                    style.windowWidth * (pageNum - 1),
                    0,
                    pictureWidth,
                    style.windowHeight,
                    matrix,
                    false
                )
                pages.add(toPngBytes(cropped))
            } else {
                // Otherwise only the first window is kept, cut no wider than the strip and flipped
                // if mirrored.
                val pictureWidth = if (style.windowWidth <= fullBmp.width) {
                    style.windowWidth
                } else {
                    fullBmp.width
                }
                val matrix = Matrix()
                matrix.setScale(if (style.isMirror) -1f else 1f, 1f)
                val cropped = Bitmap.createBitmap(
                    fullBmp, 0, 0, pictureWidth, style.windowHeight, matrix, false
                )
                pages.add(toPngBytes(cropped))
            }

            // Compute MD5
            val md5 = md5Hex(pages[0])
            return Pair(pages, md5)
        }

        /** Draws the layout onto the canvas, rotated and offset as the style asks. */
        private fun drawLayout(
            canvas: Canvas,
            layout: StaticLayout,
            style: FontDrawStyle,
            paint: TextPaint
        ) {
            // Number of font-height rows that fit in picHeight, as a Float.
            val lineCount = (style.picHeight / fontHeight(paint))
            // How many screen rows the layout's lines need, rounded up: 3 lines, picHeight 32 and
            // font height 20 give 1.6 rows and ceil(3 / 1.6) = 2; it is kept at least 1 because it
            // is used as a divisor below.
            var rowLine = ceil(layout.lineCount * 1.0 / lineCount).toInt()
            if (rowLine == 0) rowLine = 1

            canvas.save()
            when (style.textRotation) {
                1 -> {
                    // Same rotation mapping as renderPage: the layout's top sits at the right
                    // edge, and textAlign (0 top, 1 centre, other bottom) plus offSetY places it
                    // along the vertical axis.
                    canvas.rotate(90f)
                    val offset = when (style.textAlign) {
                        0 -> 0f + style.offSetY
                        1 -> ((canvas.height - layout.width) / 2).toFloat() + style.offSetY
                        else -> (canvas.height - layout.width).toFloat() + style.offSetY
                    }
                    canvas.translate(offset, -canvas.width.toFloat())
                }
                2 -> {
                    // Upside-down text: layoutAlign 0 top, 1 centre, any other value bottom, each
                    // shifted by offSetY.
                    canvas.rotate(180f)
                    val offset = when (style.layoutAlign) {
                        0 -> layout.height.toFloat()
                        1 -> ((canvas.height + layout.height) / 2).toFloat()
                        else -> canvas.height.toFloat()
                    }
                    canvas.translate(-canvas.width.toFloat(), -offset + -style.offSetY)
                }
                3 -> {
                    // Reads upward: textAlign 0 starts at the bottom edge, 1 centres, and any
                    // other value ends at the top.
                    canvas.rotate(270f)
                    val offset = when (style.textAlign) {
                        0 -> canvas.height.toFloat()
                        1 -> ((canvas.height + layout.width) / 2).toFloat()
                        else -> layout.width.toFloat()
                    }
                    canvas.translate(-offset + -style.offSetY, 0f)
                }
                else -> {
                    when (style.layoutAlign) {
                        0 -> {
                            if (layout.height > canvas.height) {
                                val offset = 0f + style.offSetY
                                // The x shift canvas.width - layout.width is 0 for the layout
                                // renderScrolling passes with rotations 0 and 2, since both widths
                                // are windowWidth * pageNum.
                                canvas.translate((canvas.width - layout.width).toFloat(), offset)
                            } else {
                                val offset = (canvas.height - layout.height).toFloat() + style.offSetY
                                canvas.translate((canvas.width - layout.width).toFloat(), offset)
                            }
                        }
                        1 -> {
                            // The centring gap is divided by rowLine and then halved with integer
                            // division: height 32, layout 20 and rowLine 1 give 11 / 1 / 2 = 5.
                            val offset = ((canvas.height - layout.height - 1) / rowLine / 2).toFloat()
                            canvas.translate((canvas.width - layout.width).toFloat(), offset + style.offSetY)
                        }
                        else -> {
                            // Top-aligned when it fits and bottom-aligned when it overflows, as in
                            // renderPage.
                            if (layout.height <= canvas.height) {
                                canvas.translate((canvas.width - layout.width).toFloat(), 0f + style.offSetY)
                            } else {
                                val offset = (canvas.height - layout.height).toFloat() + style.offSetY
                                canvas.translate((canvas.width - layout.width).toFloat(), offset)
                            }
                        }
                    }
                }
            }
            layout.draw(canvas)
            canvas.restore()
        }

        // ─── Helpers ────────────────────────────────────────────────────────

        private fun toPngBytes(bmp: Bitmap): ByteArray {
            val bos = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)
            // The bitmap is recycled here, so callers must not touch it after passing it in.
            bmp.recycle()
            return bos.toByteArray()
        }

        /** Build a typeface from the FontDrawStyle */
        private fun createTypeface(style: FontDrawStyle): Typeface {
            // The exact string "default" selects the system default typeface; any other value is
            // treated as a font file path.
            val typeface = if (style.font == "default") {
                Typeface.DEFAULT
            } else {
                Typeface.createFromFile(style.font)
            }
            // Applies the bold and italic flags to the chosen base typeface.
            return when {
                style.isBold && style.isItalic -> Typeface.create(typeface, Typeface.BOLD_ITALIC)
                style.isBold -> Typeface.create(typeface, Typeface.BOLD)
                style.isItalic -> Typeface.create(typeface, Typeface.ITALIC)
                else -> Typeface.create(typeface, Typeface.NORMAL)
            }
        }

        /** Get font height (bottom - top) from TextPaint FontMetrics */
        private fun fontHeight(paint: TextPaint): Float {
            // Full extent from top to bottom, which is taller than ascent to descent.
            val metrics = paint.fontMetrics
            return metrics.bottom - metrics.top
        }

        /** Compute the total pages needed for scrolling text */
        private fun pageCount(windowWidth: Int, contentSize: Float): Int {
            // Ceiling division after truncating contentSize: 250 / 64 = 3 remainder 58, so 4
            // pages; windowWidth must not be zero.
            val total = contentSize.toInt() / windowWidth
            return if (contentSize.toInt() % windowWidth > 0) total + 1 else total
        }

        /** Create a TextPaint from FontDrawStyle */
        private fun createPaint(style: FontDrawStyle, typeface: Typeface): TextPaint {
            val paint = TextPaint()
            // Anti-aliasing is turned off, so glyphs have hard pixel edges.
            paint.isAntiAlias = false
            paint.color = style.fontColor.toInt()
            paint.textSize = style.fontSize.toFloat()
            paint.isFilterBitmap = true
            paint.typeface = typeface
            // Paint.letterSpacing is in ems, so the pixel value is divided by the font size: 2 px
            // at size 16 gives 0.125.
            paint.letterSpacing = style.letterSpacing.toFloat() / style.fontSize
            if (style.isUnderLine) {
                // The assignment replaces the paint's flag set with only the underline flag.
                paint.flags = Paint.UNDERLINE_TEXT_FLAG
            }
            // stretchNum scales text height in steps of 10%: 3 gives 1.3 times the size, -2 gives
            // 0.8 times.
            if (style.stretchNum != 0) {
                val baseHeight = fontHeight(paint)
                val targetHeight = baseHeight * (1 + style.stretchNum * 0.1)
                // A stretch of -10 or less would make the height zero or negative, so the size is
                // set to 0 and the style's stretchNum is rewritten to -1.
                if (targetHeight <= 0) {
                    paint.textSize = 0f
                    style.stretchNum = -1
                } else {
                    // textScaleX below is the old height divided by the new one (about 1 / 1.3 for
                    // stretch 3), so glyphs keep roughly their original width while growing
                    // taller.
                    paint.textSize = (style.fontSize * (1 + style.stretchNum * 0.1)).toFloat()
                }
                // Keep the original width while the height is stretched
                paint.textScaleX = baseHeight / fontHeight(paint)
            }
            return paint
        }

        /** Build a StaticLayout with alignment and spacing */
        private fun buildLayout(
            style: FontDrawStyle,
            paint: TextPaint,
            width: Int,
            start: Int,
            end: Int,
            text: CharSequence
        ): StaticLayout {
            // Rotated text is laid out in a column one odd font size wide, as in renderPage; the
            // width argument is used only for rotations 0 and 2.
            val w = if (style.textRotation == 0 || style.textRotation == 2) {
                width
            } else {
                if (style.fontSize % 2 == 0) style.fontSize - 1 else style.fontSize
            }
            val builder = StaticLayout.Builder.obtain(text, start, end, paint, w)
            // When mirrored, left and right alignment are swapped so the text ends up on the
            // requested side after the horizontal flip; rotated text is always centred.
            val align = if (style.textRotation == 0 || style.textRotation == 2) {
                when (style.textAlign) {
                    0 -> if (style.isMirror) android.text.Layout.Alignment.ALIGN_OPPOSITE else android.text.Layout.Alignment.ALIGN_NORMAL
                    1 -> android.text.Layout.Alignment.ALIGN_CENTER
                    else -> if (style.isMirror) android.text.Layout.Alignment.ALIGN_NORMAL else android.text.Layout.Alignment.ALIGN_OPPOSITE
                }
            } else {
                android.text.Layout.Alignment.ALIGN_CENTER
            }
            builder.setAlignment(align)
            // Extra line spacing comes from wordSpacing, in pixels, as in renderStatic.
            builder.setLineSpacing(style.wordSpacing.toFloat(), 1f)
            builder.setIncludePad(true)
            return builder.build()
        }

        // ─── PageMap ────────────────────────────────────────────────────────

        /**
         * Renders the text to PNG pages.
         *
         * @return Map with "images" key containing List<ByteArray>,
         *         "lastWH" (Int), and "md5" (String)
         */
        fun buildPageMap(param: FontDrawStyle): Map<String, Any> {
            // A separate entry point from render: it wraps the text once, then either draws a
            // scrolling strip (stacked vertically for rotations 0 and 2) or groups lines into
            // pages that fit the window.
            val typeface = createTypeface(param)
            val paint = createPaint(param, typeface)

            // Alignment follows textAlign whatever the rotation, unlike renderStatic, which
            // centres rotated text.
            val align = when (param.textAlign) {
                0 -> android.text.Layout.Alignment.ALIGN_NORMAL
                1 -> android.text.Layout.Alignment.ALIGN_CENTER
                else -> android.text.Layout.Alignment.ALIGN_OPPOSITE
            }
            val lineSpacing = param.wordSpacing.toFloat()

            // Resolve content spans
            val fullText = SpannableString(param.textString)
            param.textContentSpanList.forEach { span -> span.addToSpannable(fullText) }

            // Wrap width is the window width for rotations 0 and 2 and the window height
            // otherwise, and the wrapped text is written back into param.textString.
            val paragraph = SpannableString(
                wrapText(
                    fullText,
                    paint,
                    if (param.textRotation == 0 || param.textRotation == 2) {
                        param.windowWidth.toFloat()
                    } else {
                        param.windowHeight.toFloat()
                    }
                )
            )
            // Update textString with wrapped version (includes newlines for wrapping)
            param.textString = paragraph.toString()

            val paragraphBuilder = StaticLayout.Builder.obtain(
                paragraph,
                0,
                param.textString.length,
                paint,
                if (param.textRotation == 0 || param.textRotation == 2) {
                    param.windowWidth
                } else {
                    param.windowHeight
                }
            )
            paragraphBuilder.setAlignment(align)
            paragraphBuilder.setLineSpacing(lineSpacing, 1f)
            paragraphBuilder.setIncludePad(true)
            val layoutWithP = paragraphBuilder.build()

            var lastWH = 0
            val images = mutableListOf<ByteArray>()

            if (param.isContinuousShift) {
                // Scrolling mode
                val pageNum = pageCount(
                    if (param.textRotation == 0 || param.textRotation == 2) {
                        param.windowHeight
                    } else {
                        param.windowWidth
                    },
                    layoutWithP.height.toFloat()
                )
                val recorderW: Int
                val recorderH: Int
                // Horizontal text gets a strip picWidth wide and pageNum windows tall; rotated
                // text gets a strip pageNum windows wide and picHeight tall.
                if (param.textRotation == 0 || param.textRotation == 2) {
                    recorderW = param.picWidth.toInt()
                    recorderH = param.windowHeight * pageNum
                } else {
                    recorderW = param.windowWidth * pageNum
                    recorderH = param.picHeight.toInt()
                }
                val fullBmp = Bitmap.createBitmap(
                    recorderW, recorderH, Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(fullBmp)
                param.backgroundColor?.let {
                    if (it != 0L) canvas.drawColor(it.toInt())
                }
                canvas.save()
                when (param.textRotation) {
                    1 -> {
                        // The same quarter-turn transforms as renderPage, fixed to top or bottom
                        // alignment for rotations 1 and 3.
                        canvas.rotate(90f)
                        val offset = 0f + param.offSetY
                        canvas.translate(offset, -canvas.width.toFloat())
                    }
                    2 -> {
                        canvas.rotate(180f)
                        val offset = when (param.layoutAlign) {
                            0 -> layoutWithP.height.toFloat()
                            1 -> ((canvas.height + layoutWithP.height) / 2).toFloat()
                            else -> canvas.height.toFloat()
                        }
                        canvas.translate(-canvas.width.toFloat(), -offset + -param.offSetY)
                    }
                    3 -> {
                        canvas.rotate(270f)
                        val offset = param.windowHeight.toFloat()
                        canvas.translate(-offset + -param.offSetY, 0f)
                    }
                    else -> {
                        val yOffset = when (param.layoutAlign) {
                            // Alignment is measured against the whole strip's height, not one
                            // window.
                            0 -> (canvas.height - layoutWithP.height).toFloat() + param.offSetY
                            1 -> ((canvas.height - layoutWithP.height - 1) / 2).toFloat() + param.offSetY
                            else -> 0f + param.offSetY
                        }
                        canvas.translate(0f, yOffset)
                    }
                }
                layoutWithP.draw(canvas)
                canvas.restore()

                // Each page is one window cut from the strip, moving down for rotations 0 and 2
                // and right otherwise; the strip must be at least windowWidth wide and
                // windowHeight tall.
                if (param.updateAll) {
                    (0 until pageNum).forEach { i ->
                        val startX: Int
                        val startY: Int
                        when (param.textRotation) {
                            0, 2 -> {
                                startX = 0
                                startY = i * param.windowHeight
                            }
                            else -> {
                                startX = i * param.windowWidth
                                startY = 0
                            }
                        }
                        val subBmp = Bitmap.createBitmap(fullBmp, startX, startY, param.windowWidth, param.windowHeight, Matrix(), false)
                        images.add(toPngBytes(subBmp))
                    }
                } else {
                    val subBmp = Bitmap.createBitmap(fullBmp, 0, 0, param.windowWidth, param.windowHeight, Matrix(), false)
                    images.add(toPngBytes(subBmp))
                }
                // What the last page holds: a 70 px layout with 32 px windows and 3 pages gives 70
                // - 64 = 6.
                lastWH = layoutWithP.height - param.windowHeight * (pageNum - 1)
                // The page crops were already recycled inside toPngBytes; this frees the full
                // strip.
                fullBmp.recycle()
            } else {
                // Static mode
                val lineCount = layoutWithP.lineCount
                // Average line height with integer division: a layout 60 px tall with 3 lines
                // gives 20.
                val fontHeightPx = layoutWithP.height / lineCount
                // Lines per page are the window extent divided by the line height, at least 1: a
                // 32 px window with 20 px lines holds 1.
                var rowLine = (if (param.textRotation == 0 || param.textRotation == 2) {
                    param.windowHeight
                } else {
                    param.windowWidth
                }) / fontHeightPx
                if (rowLine == 0) rowLine = 1
                // Ceiling division of lines by lines per page: 5 lines with 2 per page give 3
                // pages.
                val pageNum = lineCount / rowLine + (if (lineCount % rowLine > 0) 1 else 0)

                if (param.updateAll) {
                    (0 until pageNum).forEach { p ->
                        val startIndex = if (lineCount > rowLine * p) {
                            layoutWithP.getLineEnd(rowLine * p - 1)
                        } else {
                            layoutWithP.getLineStart(0)
                        }
                        val endIndex = if (lineCount > rowLine * (p + 1)) {
                            layoutWithP.getLineEnd(rowLine * (p + 1) - 1)
                        } else {
                            layoutWithP.getLineEnd(lineCount - 1)
                        }
                        images.add(renderPage(param, startIndex, endIndex, layoutWithP))
                    }
                } else {
                    // Without updateAll only the first page is rendered: it ends with the last
                    // line that fits, or with the last line when all of them fit.
                    val startIndex = if (rowLine > lineCount) {
                        layoutWithP.getLineEnd(-1)
                    } else {
                        layoutWithP.getLineStart(0)
                    }
                    val endIndex = if (rowLine > lineCount) {
                        layoutWithP.getLineEnd(lineCount - 1)
                    } else {
                        layoutWithP.getLineEnd(rowLine - 1)
                    }
                    images.add(renderPage(param, startIndex, endIndex, layoutWithP))
                }
            }

            // As in render, the hash covers only the first image.
            val md5 = md5Hex(images[0])
            return mapOf("images" to images, "lastWH" to lastWH, "md5" to md5)
        }

        // ─── Public API ─────────────────────────────────────────────────────

        /** Main entry point */
        fun render(param: FontDrawStyle): Map<String, Any> {
            // Page list returned under "images".
            val images = mutableListOf<ByteArray>()
            var lw = 0
            // Scrolling styles report the last-page size through the callback into lw; static
            // styles leave lw at 0.
            val res = if (param.isContinuousShift) {
                renderScrolling(param) { w -> lw = w }
            } else {
                renderStatic(param)
            }
            images.addAll(res.first)
            // Same keys as buildPageMap, so callers can read either result the same way.
            return mapOf(
                "images" to images,
                "lastWH" to lw,
                "md5" to res.second
            )
        }
    }
}

/*
 * Draws one emoji string as a drawable that reports a square intrinsic size of 30 times the
 * density and centers the text in whatever bounds it gets. Alpha and color filter are applied to
 * the shared Paint, so they affect every later draw.
 */
package it.bradalia.mirror

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Una bandiera disegnata come emoji, centrata in un quadrato di 30 dp.
 */
internal class DisegnoBandiera(
    private val emoji: String,
    densita: Float,
) : Drawable() {

    private val lato: Int = (30 * densita).toInt()

    private val pennello: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 21 * densita
        textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        val area = bounds
        // Ascent is negative, so subtracting half of descent plus ascent puts the glyph's vertical
        // middle on the bounds' center.
        val baseline = area.exactCenterY() - (pennello.descent() + pennello.ascent()) / 2f
        canvas.drawText(emoji, area.exactCenterX(), baseline, pennello)
    }

    override fun getIntrinsicWidth(): Int = lato

    override fun getIntrinsicHeight(): Int = lato

    override fun setAlpha(alpha: Int) { pennello.alpha = alpha }

    override fun setColorFilter(colorFilter: ColorFilter?) { pennello.colorFilter = colorFilter }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

package it.bradalia.mirror

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Sostituisce l'ultima occorrenza della parola "PayPal" in un testo con il logo, disegnato in
 * linea tramite uno span. Se la parola manca o il logo non è disponibile, il testo resta com'è.
 *
 * L'altezza del logo è riferita alla maiuscola "P" del testo circostante, così scala con il font.
 */
object LogoPayPal {

    private const val PAROLA = "PayPal"
    /** Frazione dell'altezza del logo che sta sopra la linea di base. */
    private const val BASE = 0.7473182f
    /** Frazione dell'altezza del logo occupata dalla maiuscola "P". */
    private const val MAIUSCOLA = 0.7473182f
    /** Ingrandimento del logo rispetto alla maiuscola del testo. */
    private const val SPINTA = 1.13f

    /** Mette il logo al posto dell'ultima "PayPal" del testo. */
    fun nellaScritta(context: Context, testo: CharSequence): CharSequence {
        // Only the last occurrence gets the logo; any earlier "PayPal" stays as plain text.
        val inizio = testo.toString().lastIndexOf(PAROLA)
        val logo = ContextCompat.getDrawable(context, R.drawable.logo_paypal)
        if (inizio < 0 || logo == null) return testo
        return SpannableString(testo).apply {
            setSpan(Logo(logo), inizio, inizio + PAROLA.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** Span in linea che disegna il logo scalato sul font del testo intorno. */
    private class Logo(private val logo: Drawable) : ReplacementSpan() {
        /**
         * Reused for every measurement, so measuring and drawing allocate nothing.
         */
        private val lettera = Rect()

        private fun alto(paint: Paint): Float {
            // Altezza reale della "P"; se non misurabile, una stima dalla dimensione del testo.
            paint.getTextBounds("P", 0, 1, lettera)
            val cap = if (lettera.height() > 0) lettera.height().toFloat()
                      else paint.textSize * 0.7f
            // Example: with a "P" 20 px tall, the logo is 20 × 1.13 / 0.7473182 ≈ 30.2 px tall.
            return cap * SPINTA / MAIUSCOLA
        }
        /**
         * coerceAtLeast(1) avoids dividing by zero, and by the -1 returned when the drawable has
         * no intrinsic height.
         */
        private fun largo(alto: Float): Float = alto * logo.intrinsicWidth / logo.intrinsicHeight.coerceAtLeast(1)

        override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            val alto = alto(paint)
            // Allarga le metriche della riga quanto basta per contenere il logo.
            if (fm != null) {
                // Starts from the font's own metrics, so the min/max below can only widen the
                // line, never shrink it.
                paint.getFontMetricsInt(fm)
                // Ascent is negative above the baseline. Example: a logo 30.2 px tall needs ascent
                // ≤ -23 and descent ≥ 8.
                fm.ascent = min(fm.ascent, -(alto * BASE).roundToInt())
                fm.top = min(fm.top, fm.ascent)
                fm.descent = max(fm.descent, (alto * (1f - BASE)).roundToInt())
                fm.bottom = max(fm.bottom, fm.descent)
            }
            return largo(alto).roundToInt()
        }

        override fun draw(
            canvas: Canvas, text: CharSequence, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: Paint
        ) {
            val alto = alto(paint)
            // Puts the BASE fraction of the logo's height above the baseline y, matching the
            // ascent reserved in getSize.
            val fondo = y - alto * BASE
            logo.setBounds(x.roundToInt(), fondo.roundToInt(), (x + largo(alto)).roundToInt(), (fondo + alto).roundToInt())
            logo.draw(canvas)
        }
    }
}

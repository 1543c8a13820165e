/*
 * Styles a fuel tile from a label, an optional number inside it and a stale flag. The flag picks
 * the background, the colours and whether the caption band shows; the band text then shrinks until
 * it fits in two lines. When the number is found in the text, the text is split just after it and
 * shrunk in half-dp steps until the digits plus the reduced unit fit; otherwise it shrinks until
 * every word fits and the text takes at most two lines. The icon size and the value's negative
 * margins are then derived from the final text size.
 */
package it.bradalia.mirror

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

object RiquadroBenzina {

    /**
     * Taken off the tile width to get the largest width the value may use.
     */
    private const val LATI_DP = 10
    private const val FASCIA_DP = 8.2f
    private const val DENTRO_DP = 64
    /**
     * Fraction of the value's text size used as a negative top and bottom margin.
     */
    private const val TAGLIO = 0.15f

    // dimensioni dei pezzi: valore e unità
    private const val VALORE_DP = 30f
    private const val VALORE_VECCHIO_DP = 24f
    /**
     * The same ratio is used to measure the unit and to render it in the span, so what is measured
     * matches what is drawn.
     */
    private const val UNITA = 0.62f

    // testo senza numero: al massimo due righe
    private const val MINIMO_DP = 6f
    private const val DUE_RIGHE_MAX_DP = 20f

    // margine in alto del contenuto
    private const val CIMA_DP = 1
    private const val CIMA_VECCHIO_DP = 4

    private const val ICONA_GRANDE_DP = 28
    private const val ICONA_PICCOLA_DP = 18

    const val ALTO_DP = 74

    fun larghezzaDp(ctx: Context) = RiquadroGomme.larghezzaDp(ctx)

    /**
     * Disegna il riquadro benzina: con [numero] il valore resta grande e
     * l'unità che lo segue si riduce, senza il testo va su al massimo due
     * righe. [grigio] mostra la fascia e i colori del dato vecchio.
     */
    fun dipingi(
        v: View,
        testo: String,
        numero: String?,
        grigio: Boolean,
        largoDp: Int
    ) {
        val d = v.resources.displayMetrics.density
        val colore = ContextCompat.getColor(
            v.context,
            if (grigio) R.color.kf_benzina_vecchio else R.color.kf_benzina_testo
        )

        v.setBackgroundResource(
            if (grigio) R.drawable.riquadro_benzina_vecchio else R.drawable.riquadro_benzina
        )

        val fascia = v.findViewById<TextView>(R.id.txtBenzinaFascia)
        fascia.visibility = if (grigio) View.VISIBLE else View.GONE
        if (grigio) {
            // la fascia si rimpicciolisce finché il testo sta in due righe
            val disponibile =
                (largoDp * d).roundToInt() - v.paddingLeft - v.paddingRight -
                        fascia.paddingLeft - fascia.paddingRight
            val nome = fascia.text.toString().uppercase(v.resources.configuration.locales[0])
            var px = FASCIA_DP * d
            fascia.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
            // Steps down half a dp at a time; the floor is checked before each step, so at d=2 the
            // size goes 16.4, 15.4, 14.4, 13.4, 12.4 and can end at 11.4px, below the 12px floor.
            while (px > MINIMO_DP * d && !RiquadroGomme.inDueRighe(fascia, nome, disponibile)) {
                px -= d / 2
                fascia.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
            }
        }

        val contenuto = v.findViewById<LinearLayout>(R.id.contenutoBenzina)
        contenuto.gravity = if (grigio) Gravity.CENTER_HORIZONTAL or Gravity.TOP else Gravity.CENTER
        contenuto.setPadding(
            contenuto.paddingLeft, ((if (grigio) CIMA_VECCHIO_DP else CIMA_DP) * d).toInt(),
            contenuto.paddingRight, (1 * d).toInt()
        )

        val img = v.findViewById<ImageView>(R.id.imgBenzina)
        img.imageTintList = ColorStateList.valueOf(colore)
        val txt = v.findViewById<TextView>(R.id.txtBenzinaValore)
        txt.setTextColor(colore)

        // il valore e la sua unità si impiccioliscono finché stanno nella larghezza
        val max = (largoDp - LATI_DP) * d
        var dimensione: Float

        val paint = TextPaint(txt.paint)
        // Only the first match counts; if the number is missing from the text, the else branch
        // handles it as plain text.
        val l = if (numero != null) testo.indexOf(numero) else -1
        if (numero != null && l >= 0) {
            // The digits part also holds any text before the number, which stays at full size.
            val cifre = testo.substring(0, l + numero.length)
            val unita = testo.substring(l + numero.length)
            dimensione = (if (grigio) VALORE_VECCHIO_DP else VALORE_DP) * d
            while (dimensione > MINIMO_DP * d) {
                paint.textSize = dimensione
                val largoCifre = paint.measureText(cifre)
                paint.textSize = dimensione * UNITA
                // The unit is measured at UNITA times the size; if there is no fit even near the
                // floor, the loop ends at its last step without a final check.
                if (largoCifre + paint.measureText(unita) <= max) break
                dimensione -= d / 2
            }
            val frase = SpannableString(testo)
            // Without a unit there is nothing after the number to shrink.
            if (unita.isNotEmpty()) {
                frase.setSpan(
                    RelativeSizeSpan(UNITA), cifre.length, testo.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensione)
            txt.text = frase
        } else {
            // testo senza numero: ogni parola intera su una riga, al massimo due righe
            val tetto = 44 * d
            dimensione = DUE_RIGHE_MAX_DP * d
            while (dimensione > MINIMO_DP * d) {
                paint.textSize = dimensione
                // Checking each word against the width stops a single long word from being broken
                // across lines.
                val sta = testo.split(' ').all { paint.measureText(it) <= max }
                val builder = StaticLayout.Builder.obtain(testo, 0, testo.length, paint, max.toInt())
                    .setIncludePad(false)
                // On API 35 and later the measuring layout copies the TextView's bounds setting,
                // so its line count matches what the view shows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    builder.setUseBoundsForWidth(txt.useBoundsForWidth)
                }
                val riga = builder.build()
                if (sta && riga.lineCount <= 2 && riga.height <= tetto) break
                dimensione -= d / 2
            }
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensione)
            txt.text = testo
        }
        txt.maxWidth = max.toInt()

        // l'icona si riduce insieme al valore
        val scala = if (numero != null && l >= 0) {
            dimensione / ((if (grigio) VALORE_VECCHIO_DP else VALORE_DP) * d)
        } else 1f
        // l is -1 whenever numero is null, so the large icon is used only for a number that was
        // found, on a tile that is not grey.
        val px = ((if (l >= 0 && !grigio) ICONA_GRANDE_DP else ICONA_PICCOLA_DP) *
                d * scala.coerceAtMost(1f)).toInt()
        (img.layoutParams as LinearLayout.LayoutParams).let {
            // Layout params are reassigned only on change, which avoids a fresh layout pass on
            // every repaint.
            if (it.width != px) {
                it.width = px; it.height = px; img.layoutParams = it
            }
        }
        // margini negativi per togliere lo spazio vuoto sopra e sotto il valore
        val spinta = if (l >= 0) (dimensione * TAGLIO).toInt() else 0
        margine(txt, -spinta)
    }

    /**
     * Sets the top and bottom margins together, and reassigns the params only when either one
     * differs.
     */
    private fun margine(v: View, px: Int) {
        (v.layoutParams as LinearLayout.LayoutParams).let {
            if (it.topMargin != px || it.bottomMargin != px) {
                it.topMargin = px; it.bottomMargin = px; v.layoutParams = it
            }
        }
    }
}

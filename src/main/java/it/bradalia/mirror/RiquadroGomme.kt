/*
 * Draws the front and rear tyre pressure and temperature panel onto a view inflated from
 * widget_gomme.xml, and works out how many dp wide that panel must be so the band text breaks into
 * at most two lines. larghezzaDp checks a single cached result, keyed on languages, units and
 * density, before measuring anything. On a miss, misura inflates the layout, fills it through
 * dipingi with a widest-case row and widens it step by step until inDueRighe accepts the band
 * text. dipingi picks one of two Misure size sets and a colour, then sizes the rows, icons and
 * labels and writes the four values through scrivi.
 */
package it.bradalia.mirror

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.roundToInt

object RiquadroGomme {

    /** Altezza fissa del riquadro. */
    const val ALTO_DP = 80

    /** Larghezza usata se la misura fallisce. */
    private const val LARGO_RISERVA_DP = 100

    /** Tetto della ricerca della larghezza. */
    private const val LARGO_MASSIMO_DP = 200

    /**
     * Riga di una ruota. `pressioneFuori` e `temperaturaFuori` indicano valori da evidenziare.
     */
    data class Riga(
        val pressione: String?,
        val unitaPressione: String,
        val pressioneFuori: Boolean,
        val temperatura: String?,
        val unitaTemperatura: String,
        val temperaturaFuori: Boolean,
    )

    /**
     * Sizes used when grigio is false. The unit span scale in scrivi is unita / numero, here 8.6 /
     * 14 ≈ 0.61.
     */
    private val AZZURRO = Misure(
        sopra = 7f, etichetta = 12f, testoEtichetta = 8.2f, icona = 12f,
        valori = 16f, numero = 14f, unita = 8.6f,
    )
    /**
     * Sizes for the grigio look, with a unit scale of 8 / 12 ≈ 0.67.
     */
    private val GRIGIO = Misure(
        sopra = 1f, etichetta = 9.5f, testoEtichetta = 7.6f, icona = 11f,
        valori = 14f, numero = 12f, unita = 8f,
    )

    /**
     * Ultima misura fatta, con la sua chiave (lingua | locale di sistema | bar | celsius | densità).
     */
    @Volatile
    private var memo: Pair<String, Int>? = null

    /**
     * Dp da dare al riquadro perché il testo della fascia resti su due righe.
     * La misura si fa col [TextView] dentro `widget_gomme.xml`.
     */
    fun larghezzaDp(ctx: Context): Int {
        val bar = SensoriPneumatici.inBar()
        val cel = SensoriPneumatici.inCelsius()
        val schermo = ctx.resources.displayMetrics
        val lingua = ctx.resources.configuration.locales[0].toString()
        val locale = Locale.getDefault().toString()
        val chiave = "$lingua|$locale|$bar|$cel|${schermo.density}"
        // A hit returns without inflating anything. Concurrent misses may each measure, and the
        // last write wins.
        memo?.let { if (it.first == chiave) return it.second }
        // Any exception while measuring gives 100 dp, and that fallback is cached under the same
        // key, so it is not retried until the key changes.
        return runCatching { misura(ctx, bar, cel) }
            .getOrElse { LARGO_RISERVA_DP }
            .also { memo = chiave to it }
    }

    private fun misura(ctx: Context, bar: Boolean, cel: Boolean): Int {
        val dm = ctx.resources.displayMetrics
        // Sample row with wide two- or three-digit values. Both out-of-range flags are true, so
        // the pill backgrounds are present while measuring. The bar value follows the locale's
        // decimal separator, for example "8,8".
        val riga = Riga(
            pressione = if (bar) String.format(Locale.getDefault(), "%.1f", 8.8) else "88",
            unitaPressione = ctx.getString(if (bar) R.string.gomme_widget_bar else R.string.gomme_widget_psi),
            pressioneFuori = true,
            temperatura = String.format(Locale.getDefault(), "%d", if (cel) 88 else 188),
            unitaTemperatura = ctx.getString(
                if (cel) R.string.gomme_widget_celsius else R.string.gomme_widget_fahrenheit
            ),
            temperaturaFuori = true,
        )
        val contenitore = LayoutInflater.from(ctx).inflate(R.layout.widget_gomme, null)
        dipingi(contenitore, riga, riga, grigio = false, lampeggioAcceso = true)

        // The width is left unspecified to get the natural width, and the height is fixed at 80 dp
        // in pixels, for example 220 px at density 2.75.
        contenitore.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(Math.round(ALTO_DP * dm.density), View.MeasureSpec.EXACTLY),
        )
        // The container padding and the TextView padding are both subtracted from each candidate
        // width to get the room left for the band text.
        val spazioOrizzontale = contenitore.paddingLeft + contenitore.paddingRight

        val tv = contenitore.findViewById<TextView>(R.id.txtGommeFascia)
        // A StaticLayout serve il testo piatto.
        val testo   = tv.text.toString()
        val padding = tv.paddingLeft + tv.paddingRight
        // One dp in pixels, rounded and never below 1. Density 0.75 gives 1 and density 2.75 gives
        // 3.
        val passo   = Math.round(dm.density).coerceAtLeast(1)
        val inizio  = contenitore.measuredWidth
        val fine    = Math.round(LARGO_MASSIMO_DP * dm.density)

        // Si allarga di un passo alla volta finché il testo della fascia sta su due righe,
        // senza superare il tetto.
        var w = inizio
        // Stops when the text fits or w reaches the 200 dp cap. w can pass the cap by less than
        // one step.
        while (w < fine && !inDueRighe(tv, testo, w - spazioOrizzontale - padding)) w += passo
        // Rounds up to whole dp. For example, 331 px at density 2.75 is about 120.4, which gives
        // 121.
        return Math.ceil((w / dm.density).toDouble()).toInt()
    }

    /**
     * Vero se nessuna parola supera [largoPx] e il testo, a quella larghezza, sta in al più due righe.
     */
    internal fun inDueRighe(tv: TextView, testo: String, largoPx: Int): Boolean {
        // A width of zero or less never fits, so the caller keeps widening.
        if (largoPx <= 0) return false
        val p = tv.paint
        // StaticLayout would split an over-long word across lines, so each space-separated word
        // must fit whole. Only single spaces separate words here.
        if (testo.split(' ').any { p.measureText(it) > largoPx }) return false
        val builder = StaticLayout.Builder.obtain(testo, 0, testo.length, p, largoPx)
            .setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .setIncludePad(false)
        // setUseBoundsForWidth exists only from API 35. Copying the TextView's setting keeps this
        // layout measuring width the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            builder.setUseBoundsForWidth(tv.useBoundsForWidth)
        }
        return builder.build().lineCount <= 2
    }

    /**
     * Disegna [anteriore]/[posteriore] sopra un riquadro già gonfiato con `widget_gomme.xml`.
     * [grigio] usa colori e misure del riquadro vecchio e mostra la fascia; [lampeggioAcceso]
     * accende l'evidenza dei valori fuori soglia.
     */
    fun dipingi(
        v: View,
        anteriore: Riga,
        posteriore: Riga,
        grigio: Boolean,
        lampeggioAcceso: Boolean,
    ) {
        // The text and tint colour come from the old-panel colour in grigio mode and from the
        // normal colour otherwise. bianco is used only for text on the pill.
        val azzurro = ContextCompat.getColor(
            v.context, if (grigio) R.color.kf_gomme_vecchio_testo else R.color.kf_gomme_testo,
        )
        val bianco = ContextCompat.getColor(v.context, R.color.kf_gomme_su_allarme)
        val misure = if (grigio) GRIGIO else AZZURRO

        v.setBackgroundResource(if (grigio) R.drawable.riquadro_gomme_vecchio else R.drawable.riquadro_gomme)
        // Only the top padding changes, to misure.sopra. The other three sides keep their current
        // values.
        v.findViewById<View>(R.id.contenutoGomme).setPadding(
            v.findViewById<View>(R.id.contenutoGomme).paddingLeft,
            v.dp(misure.sopra),
            v.findViewById<View>(R.id.contenutoGomme).paddingRight,
            v.findViewById<View>(R.id.contenutoGomme).paddingBottom,
        )
        for (id in intArrayOf(R.id.rigaAntEtichetta, R.id.rigaPostEtichetta)) {
            v.altezza(id, misure.etichetta)
        }
        for (id in intArrayOf(R.id.rigaAntValori, R.id.rigaPostValori)) {
            v.altezza(id, misure.valori)
        }
        v.ruota(R.id.txtGommeAnteriore, R.id.imgGommaAnteriore, azzurro, misure)
        v.ruota(R.id.txtGommePosteriore, R.id.imgGommaPosteriore, azzurro, misure)
        // The band shows only in grigio mode.
        v.findViewById<View>(R.id.txtGommeFascia).visibility =
            if (grigio) View.VISIBLE else View.GONE

        // Each value uses its own out-of-range flag, so pressure and temperature of the same wheel
        // light up independently.
        v.scrivi(R.id.txtGommeAntPressione, anteriore.pressione, anteriore.unitaPressione, anteriore.pressioneFuori, grigio, lampeggioAcceso, azzurro, bianco, misure)
        v.scrivi(R.id.txtGommeAntTemperatura, anteriore.temperatura, anteriore.unitaTemperatura, anteriore.temperaturaFuori, grigio, lampeggioAcceso, azzurro, bianco, misure)
        v.scrivi(R.id.txtGommePostPressione, posteriore.pressione, posteriore.unitaPressione, posteriore.pressioneFuori, grigio, lampeggioAcceso, azzurro, bianco, misure)
        v.scrivi(R.id.txtGommePostTemperatura, posteriore.temperatura, posteriore.unitaTemperatura, posteriore.temperaturaFuori, grigio, lampeggioAcceso, azzurro, bianco, misure)
    }

    private fun View.ruota(etichetta: Int, icona: Int, azzurro: Int, m: Misure) {
        // Sets the label colour and text size, and tints the icon square to m.icona dp on each
        // side.
        findViewById<TextView>(etichetta).apply { setTextColor(azzurro); setTextSize(TypedValue.COMPLEX_UNIT_DIP, m.testoEtichetta) }
        findViewById<ImageView>(icona).apply {
            imageTintList = ColorStateList.valueOf(azzurro)
            layoutParams = layoutParams.apply { width = dp(m.icona); height = dp(m.icona) }
        }
    }

    /** Scrive valore e unità; i valori fuori soglia, col lampeggio acceso, vanno su fondo a pillola. */
    private fun View.scrivi(id: Int, valore: String?, unita: String, fuori: Boolean, grigio: Boolean, lampeggioAcceso: Boolean, azzurro: Int, bianco: Int, m: Misure) {
        val tv = findViewById<TextView>(id)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, m.numero)
        // A null value shows the gomme_widget_vuoto text instead.
        val numero = valore ?: tv.context.getString(R.string.gomme_widget_vuoto)
        val testo = "$numero $unita"
        tv.text = SpannableString(testo).apply {
            // The spans start at the space after the number. For "2.4 bar", da is 3 and the span
            // 3..7 shrinks and bolds " bar".
            val da = numero.length
            setSpan(RelativeSizeSpan(m.unita / m.numero), da, testo.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(TypefaceSpan("sans-serif"), da, testo.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), da, testo.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // A value is highlighted only when it is present, out of range, not in grigio mode and in
        // the lit blink phase.
        val lampo = valore != null && fuori && !grigio && lampeggioAcceso
        tv.setTextColor(if (lampo) bianco else azzurro)
        // Clearing the background matters when the same view is painted again after a lit frame.
        if (lampo) tv.setBackgroundResource(R.drawable.pillola_gomme) else tv.background = null
    }

    private fun View.altezza(id: Int, altaDp: Float) {
        val v = findViewById<LinearLayout>(id)
        // Only the height of the LinearLayout is replaced. Its other layout params are kept.
        v.layoutParams = v.layoutParams.apply { height = dp(altaDp) }
    }

    /**
     * Converts dp to whole pixels with the view's display density, rounding to the nearest pixel.
     */
    private fun View.dp(valore: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valore, resources.displayMetrics).roundToInt()

    /** Misure in dp del riquadro. */
    private class Misure(
        val sopra: Float,
        val etichetta: Float,
        val testoEtichetta: Float,
        val icona: Float,
        val valori: Float,
        val numero: Float,
        val unita: Float,
    )
}

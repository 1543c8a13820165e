package it.bradalia.mirror

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/**
 * Miniatura del display che mostra come la mappa verrà deformata, calcolata da
 * un'[Inquadratura].
 *
 * Se l'immagine `anteprima_mappa` è disponibile la si disegna nel riquadro
 * dell'inquadratura; se manca o non si decodifica, si ripiega su un disegno
 * vettoriale.
 */
class AnteprimaInquadratura @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    stileDefault: Int = 0,
) : View(context, attrs, stileDefault) {

    private var inquadratura: Inquadratura? = null

    // Caricata al primo utilizzo, poi tenuta. Anche un fallimento si
    // "memorizza": niente tentativi ripetuti a ogni draw.
    private var mappa: Bitmap? = null
    private var mappaTentata = false

    private val pennelloDisplay = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = AndroidColor.BLACK // cornice: il nero attorno al vetro
    }

    private val pennelloBordo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.kf_surface_border)
    }

    // Filtrato: la miniatura è molto più piccola del PNG sorgente.
    private val pennelloImmagine = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    // Pennelli del disegno vettoriale di riserva.
    private val pennelloSchermo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFF1E2A45.toInt()
    }
    private val pennelloFascia = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0x9900FFBA.toInt() // fasce semitrasparenti
    }
    private val pennelloCerchio = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = AndroidColor.WHITE
    }

    private val riquadro = RectF()
    private val schermo = RectF()
    private val sorgente = Rect()

    fun imposta(nuova: Inquadratura) {
        inquadratura = nuova
        invalidate()
    }

    override fun onMeasure(misuraLarghezza: Int, misuraAltezza: Int) {
        // L'altezza segue il rapporto dell'uscita (larga 600), entro un tetto.
        val larghezza = MeasureSpec.getSize(misuraLarghezza)
        // Tetto: ALTEZZA_MASSIMA_DP, o una quota dell'altezza dello schermo se minore.
        val tetto = minOf(
            ALTEZZA_MASSIMA_DP * resources.displayMetrics.density,
            resources.displayMetrics.heightPixels * QUOTA_MASSIMA_SCHERMO,
        )
        // Height is width times altezzaVisibile / 600. Example: 600 px wide with a visible height
        // of 300 gives 300 px, unless the cap is lower.
        val altezza = minOf(larghezza / (Formato.LARGHEZZA.toFloat() / Inquadrature.altezzaVisibile()), tetto)
        setMeasuredDimension(larghezza, altezza.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val mira = inquadratura ?: return
        val densita = resources.displayMetrics.density
        // Stroke widths follow the density, so lines keep the same thickness in dp.
        pennelloBordo.strokeWidth = densita
        pennelloCerchio.strokeWidth = 1.6f * densita

        // Scala che fa stare nella view l'uscita (600 di larghezza per l'altezza visibile).
        val altezzaVisibile = Inquadrature.altezzaVisibile()
        val scala = minOf(
            width / Formato.LARGHEZZA.toFloat(),
            height / altezzaVisibile.toFloat(),
        )
        // Scale is zero before layout gives the view a size, so nothing is drawn. Returning here
        // is fine because nothing has been saved on the canvas yet.
        if (scala <= 0f) return
        val mostrataLarghezza = Formato.LARGHEZZA * scala
        val mostrataAltezza = altezzaVisibile * scala
        riquadro.set(
            (width - mostrataLarghezza) / 2f,
            (height - mostrataAltezza) / 2f,
            (width + mostrataLarghezza) / 2f,
            (height + mostrataAltezza) / 2f,
        )
        // The black frame is drawn first, and the content is drawn over it.
        canvas.drawRoundRect(riquadro, 3f * densita, 3f * densita, pennelloDisplay)

        // Il contenuto, centrato nel riquadro, limita il disegno con un clip.
        val larghSchermo = mira.larghezzaContenuto * scala
        val altSchermo = mira.altezzaContenuto * scala
        val centroX = riquadro.centerX()
        val sinistra = centroX - larghSchermo / 2f
        // The clip is undone by the restore below, so the border drawn after it is not clipped.
        val salvato = canvas.save()
        canvas.clipRect(
            sinistra,
            riquadro.centerY() - altSchermo / 2f,
            sinistra + larghSchermo,
            riquadro.centerY() + altSchermo / 2f,
        )

        // L'immagine si estende oltre il contenuto quanto il ritaglio
        // verticale ne toglie; il clip taglia la parte eccedente.
        val altRidotta = altSchermo / (1f - 2f * mira.ritaglioVerticale.coerceIn(0f, 0.45f))
        val centroY = riquadro.centerY()
        schermo.set(
            sinistra,
            centroY - altRidotta / 2f,
            sinistra + larghSchermo,
            centroY + altRidotta / 2f,
        )

        val mappaImmagine = mappa()
        if (mappaImmagine != null) {
            disegnaMappa(canvas, mappaImmagine, mira)
        } else {
            disegnaRiempitivo(canvas, larghSchermo, altSchermo, altRidotta, mira)
        }
        canvas.restoreToCount(salvato)
        // The border is drawn after the restore so it sits on top of the content, around the whole
        // frame.
        canvas.drawRoundRect(riquadro, 3f * densita, 3f * densita, pennelloBordo)
    }

    /** Disegna l'immagine nello schermo, ritagliata al centro sul rapporto
     *  d'ingresso dell'inquadratura. */
    private fun disegnaMappa(canvas: Canvas, immagine: Bitmap, mira: Inquadratura) {
        val rapportoIngresso = mira.larghezzaIngresso.toFloat() / mira.altezzaIngresso
        val rapportoImmagine = immagine.width.toFloat() / immagine.height.toFloat()
        // Crop the source to the input's ratio, centred. Example: a 1200x600 image (ratio 2) with
        // a 4:3 input keeps 800 columns, so the source rect is 200..1000 across the full height.
        if (rapportoImmagine > rapportoIngresso) {
            // Più larga dell'ingresso: si tagliano i bordi laterali.
            val visibile = (immagine.height * rapportoIngresso).toInt().coerceAtLeast(1)
            val taglio = (immagine.width - visibile) / 2
            sorgente.set(taglio, 0, taglio + visibile, immagine.height)
        } else {
            // Più stretta: si tagliano sopra e sotto.
            val visibile = (immagine.width / rapportoIngresso).toInt().coerceAtLeast(1)
            val taglio = (immagine.height - visibile) / 2
            sorgente.set(0, taglio, immagine.width, taglio + visibile)
        }
        canvas.drawBitmap(immagine, sorgente, schermo, pennelloImmagine)
    }

    /** Disegno vettoriale di riserva quando l'immagine non è disponibile. */
    private fun disegnaRiempitivo(
        canvas: Canvas,
        larghSchermo: Float,
        altSchermo: Float,
        altRidotta: Float,
        mira: Inquadratura,
    ) {
        canvas.drawRect(schermo, pennelloSchermo)

        val fascia = altRidotta * 0.075f
        canvas.drawRect(schermo.left, schermo.top, schermo.right, schermo.top + fascia, pennelloFascia)
        canvas.drawRect(schermo.left, schermo.bottom - fascia, schermo.right, schermo.bottom, pennelloFascia)

        // Marcatore centrale: il cerchio mostra la distorsione X.
        val diametro = minOf(larghSchermo, altSchermo) * 0.16f
        // Only the horizontal half-width is scaled by deformazione, so a value of 1 draws a
        // circle.
        canvas.drawOval(
            riquadro.centerX() - diametro * mira.deformazione,
            riquadro.centerY() - diametro,
            riquadro.centerX() + diametro * mira.deformazione,
            riquadro.centerY() + diametro,
            pennelloCerchio,
        )
    }

    /** L'immagine, caricata la prima volta che serve; `null` se non si può
     *  caricare, senza far cadere l'anteprima. */
    private fun mappa(): Bitmap? {
        mappa?.let { return it }
        // A failed load is not retried; the vector fallback is used from then on.
        if (mappaTentata) return null
        mappaTentata = true

        val raw = try {
            // Metà risoluzione e nessun ridimensionamento per densità:
            // basta per una miniatura.
            val opzioni = BitmapFactory.Options().apply {
                inSampleSize = 2
                inScaled = false
            }
            BitmapFactory.decodeResource(resources, R.drawable.anteprima_mappa, opzioni)
        } catch (ignota: Throwable) {
            null // resta il riempitivo vettoriale
        }
        mappa = raw
        return raw
    }

    private companion object {
        /** Tetto d'altezza della miniatura, in dp. */
        const val ALTEZZA_MASSIMA_DP = 330f

        // Tetto in quota dell'altezza dello schermo, per i display più bassi.
        const val QUOTA_MASSIMA_SCHERMO = 0.36f
    }
}

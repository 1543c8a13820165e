package it.bradalia.mirror

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Geometria delle "copie a pezzi" dell'immagine: dove finisce ogni ritaglio e quanto
 * e' grande.
 */
object Copie {

    /** Tolleranza nei confronti tra coordinate non arrotondate. */
    const val TOLLERANZA = 1e-6

    /** Margine della copia, in pixel, su ogni lato. */
    const val MARGINE_COPIA_PX = 2

    /** Distanza dei punti di controllo dall'orlo della copia, in dp. */
    const val DENTRO_DP = 3f

    /** Rettangolo in pixel. */
    data class Rettangolo(public val x: Int, public val y: Int, public val largo: Int, public val alto: Int) {
      public val destra: Int get() = x + largo
      public val sotto: Int get() = y + alto
    }

    /**
     * Dove sta la copia sullo schermo: posizione e misure in pixel, insieme alle misure
     * dello schermo stesso.
     */
    data class PostoCopia(
        val x: Int,
        val y: Int,
        val largo: Int,
        val alto: Int,
        val schermoLargo: Int,
        val schermoAlto: Int,
    )

    /**
     * Dove finisce il contenuto dell'immagine, centrato in una superficie larga [fl]
     * e alta [fa].
     */
    public fun contenuto(inq: Inquadratura, fl: Int, fa: Int): Rettangolo {
        /**
         * fl and fa must be at least 1: coerceIn throws when its upper bound is below 1. The
         * content is clamped to fit the surface, so it never spills past either edge.
         */
        val larghezza: Int = inq.larghezzaContenuto.coerceIn(1, fl)
        val altezza: Int = inq.altezzaContenuto.coerceIn(1, fa)
        /**
         * Integer halving puts any odd leftover pixel on the right or bottom. For example, fl 600
         * and width 599 give x 0.
         */
        return Rettangolo(
            x = (fl - larghezza) / 2,
            y = (fa - altezza) / 2,
            largo = larghezza,
            alto = altezza,
        )
    }

    /**
     * L'area del contenuto che corrisponde al posto della copia sullo schermo,
     * [x0, y0, x1, y1], non arrotondata.
     *
     * Lo schermo deve essere in verticale; il ritaglio verticale dell'inquadratura
     * toglie la stessa frazione sopra e sotto.
     *
     * Se qualcosa manca (dimensioni ancora zero, schermo in orizzontale) restituisce null.
     */
    public fun impronta(
        inq: Inquadratura,
        fl: Int,
        fa: Int,
        posto: PostoCopia
    ): DoubleArray? {
        val schermoLargo: Int = posto.schermoLargo
        val schermoAlto: Int = posto.schermoAlto
        if (fl <= 0 || fa <= 0 || schermoLargo <= 0 || schermoAlto <= 0 || schermoLargo > schermoAlto
            || posto.largo <= 0 || posto.alto <= 0
        ) {
            return null
        }
        val rettangolo: Rettangolo = contenuto(inq, fl, fa)
        // The cap at 0.45 keeps 1 - 2 * ritaglio at 0.1 or more, so the divisor below is never
        // zero.
        val ritaglio: Double = inq.ritaglioVerticale.coerceIn(0f, 0.45f).toDouble()
        // Example: content 600x1024, screen 1080x2400, ritaglio 0.1. That gives scalaLarghezza
        // 600/1080 ≈ 0.556 and scalaAltezza 1024/1920 ≈ 0.533.
        val scalaLarghezza: Double = rettangolo.largo.toDouble() / schermoLargo
        val altezzaContenuto: Double = rettangolo.alto.toDouble()
        // L'altezza che il ritaglio lascia in piedi, riportata sul contenuto.
        val scalaAltezza: Double =
            altezzaContenuto / (schermoAlto.toDouble() * (1.0 - 2.0 * ritaglio))

        // Both the start and the end use the same scale, so widths stay proportional to the
        // screen.
        val x0: Double = rettangolo.x + posto.x * scalaLarghezza
        // Viene dall'altezza che il ritaglio lascia davvero.
        val y0: Double = rettangolo.y + (posto.y / schermoAlto.toDouble() - ritaglio) * schermoAlto.toDouble() * scalaAltezza
        return doubleArrayOf(
            x0,
            y0,
            x0 + posto.largo * scalaLarghezza,
            y0 + posto.alto * scalaAltezza,
        )
    }

    /**
     * Stessa impronta, piu' il margine, portata su numeri interi, con la proporzione
     * del posto e spinta dentro il contenuto quando ne esce solo per arrotondamento.
     *
     * null se l'impronta manca o non tocca il contenuto.
     */
    fun rettangolo(inq: Inquadratura, fl: Int, fa: Int, posto: PostoCopia, margine: Int = MARGINE_COPIA_PX): Rettangolo? {
        val ds = impronta(inq, fl, fa, posto) ?: return null
        val rettangolo = contenuto(inq, fl, fa)
        // Non tocca il contenuto: niente da copiare.
        if (ds[3] <= rettangolo.y || ds[1] >= rettangolo.sotto) return null

        var x: Int = floor(ds[0]).toInt() - margine
        val yIniziale: Int = floor(ds[1]).toInt() - margine
        // The 1e-9 stops float noise from adding a pixel: a span of 10.0000000001 still counts as
        // 10. The +1 covers the floor of the start, so 10 + 1 + 2 * 2 = 15.
        val largoBruto: Int = ceil(ds[2] - ds[0] - 1e-9).toInt() + 1 + 2 * margine
        val altoBruto: Int = ceil(ds[3] - ds[1] - 1e-9).toInt() + 1 + 2 * margine
        // Stessa proporzione della destinazione: senza, il contenuto finisce
        // schiacciato.
        val alto: Int = max((largoBruto.toDouble() * posto.alto / posto.largo).roundToInt(), altoBruto)
        // La stessa copia con lo spazio aggiunto tutto sopra.
        val yRicalcolata: Int = yIniziale + altoBruto - alto

        // Se la copia esce dal fondo del contenuto: se l'impronta ci sta, si appoggia
        // sul fondo; altrimenti si sale al massimo fino a yRicalcolata.
        fun dentroDalFondo(inizio: Int): Int {
          if (inizio + alto <= rettangolo.sotto) return inizio
          if (ds[3] <= rettangolo.sotto + TOLLERANZA) return rettangolo.sotto - alto
          return max(rettangolo.sotto - alto, yRicalcolata)
        }
        // Se la copia esce dalla cima del contenuto: se l'impronta ci sta, si appoggia
        // sulla cima; altrimenti si torna al massimo fino a yIniziale.
        fun dentroDallaCima(inizio: Int): Int {
          if (inizio >= rettangolo.y) return inizio
          if (ds[1] >= rettangolo.y - TOLLERANZA) return rettangolo.y
          return min(rettangolo.y, yIniziale)
        }

        // The bottom is corrected first and the top second, so the top wins. If alto is taller
        // than the content, the copy can still pass the bottom.
        val y: Int = dentroDallaCima(dentroDalFondo(yIniziale))
        // The copy only moves when the footprint itself fits within TOLLERANZA. Overflow that
        // comes from margin or rounding is pulled back, while real overflow stays. The left check
        // runs last, so the left edge wins.
        if (x + largoBruto > rettangolo.destra && ds[2] <= rettangolo.destra + TOLLERANZA) {
            x = rettangolo.destra - largoBruto
        }
        if (x < rettangolo.x && ds[0] >= rettangolo.x - TOLLERANZA) {
            x = rettangolo.x
        }
        return Rettangolo(x = x, y = y, largo = largoBruto, alto = alto)
    }

    /**
     * La densita' (dpi) da dare alla copia, riportando quella del telefono dalla
     * larghezza del posto a quella della copia.
     */
    fun densitaDpi(dpiTelefono: Int, copia: Rettangolo, posto: PostoCopia): Int {
        if (posto.largo <= 0) return dpiTelefono
        // Example: 420 dpi, copy 300 px, place 600 px gives 210. The result is never below 1.
        return (dpiTelefono.toDouble() * copia.largo / posto.largo).roundToInt().coerceAtLeast(1)
    }

    /** Rapporto fra la scala orizzontale e quella verticale della copia (1 = nessuna deformazione). */
    fun stiramento(inq: Inquadratura, fl: Int, fa: Int, schermoLargo: Int, schermoAlto: Int): Double {
        // In landscape this reports no distortion, while impronta returns null for the same case.
        if (fl <= 0 || fa <= 0 || schermoLargo <= 0 || schermoAlto <= 0 || schermoLargo > schermoAlto) return 1.0
        val rettangolo: Rettangolo = contenuto(inq, fl, fa)
        val ritaglio: Double = inq.ritaglioVerticale.coerceIn(0f, 0.45f).toDouble()
        val scalaLarghezza: Double = rettangolo.largo.toDouble() / schermoLargo
        val altezzaVisibile: Double = rettangolo.alto / (schermoAlto.toDouble() * (1.0 - ritaglio * 2.0))
        // With the example numbers, 0.556 / 0.533 ≈ 1.04. Above 1, the copy is scaled more
        // horizontally than vertically.
        return if (altezzaVisibile > 0.0) scalaLarghezza / altezzaVisibile else 1.0
    }

    /**
     * I punti che il pannello automatico usa per giudicare un campione, come frazioni
     * della copia: tre coppie (x, y).
     */
    fun puntiControllo(largoPx: Int, altoPx: Int, densita: Float): FloatArray =
        puntiNellaCopia(largoPx, altoPx, densita)

    /**
     * I punti di controllo su una copia a densita' nota: stessi tre, a [DENTRO_DP]
     * dall'orlo.
     */
    fun puntiNellaCopia(largoPx: Int, altoPx: Int, densitaCopia: Float): FloatArray {
        // For an empty size, all six values are zero.
        if (largoPx <= 0 || altoPx <= 0) return FloatArray(6)
        // Distanza dall'orlo come frazione della larghezza.
        val margine: Float = (DENTRO_DP * densitaCopia / largoPx).coerceIn(0f, 0.5f)
        return floatArrayOf(
            margine, 0.25f,
            margine, 0.5f,
            1f - margine, 0.37f,
        )
    }

    /**
     * Dove cade sullo schermo un punto che nella copia sta a (fx, fy), frazioni della
     * sua larghezza e altezza; il risultato e' in frazioni dello schermo, con y
     * misurata dal basso.
     */
    fun puntoInCattura(posto: PostoCopia, fx: Float, fy: Float): FloatArray {
        // The y axis is flipped. Example: y 240, alto 200, fy 0.5 on a 2400 screen gives 1 -
        // 340/2400 ≈ 0.858.
        return floatArrayOf(
            (posto.x + fx * posto.largo) / posto.schermoLargo,
            1f - (posto.y + fy * posto.alto) / posto.schermoAlto,
        )
    }
}

package it.bradalia.mirror

import java.util.Locale
import kotlin.math.abs

/**
 * Contatori del disegno: fotogrammi, errori GL, scambi EGL falliti o con
 * tempo rifiutato e cambi della matrice. Per ogni tipo di evento finiscono
 * nel log al massimo [MAX_RIGHE] righe; il resto entra nel riepilogo.
 */
object StatoGrafico {
    private var disegnoAcceso = false
    private var primoIstante = 0L
    private var ultimoIstante = 0L
    private var fotogrammi = 0L
    private var nanoLettura = 0L

    private var erroreGlPrecedente = 0
    private var fotogrammiConErrore = 0L
    private var ultimoErroreGl = 0
    private var righeErroreGl = 0

    private var scambiFalliti = 0L
    private var tempiRifiutati = 0L
    private var ultimoErroreEgl = 0
    private var righeScambio = 0

    // Finché è vera, la prima matrice viene solo registrata, senza
    // contarla come cambiamento.
    private var matriceMaiVista = true
    
    private var cambiMatrice = 0L

    private var righeMatrice = 0

    // Le caselle della matrice confrontate tra un fotogramma e l'altro.
    private val CASELLE_UTILI = intArrayOf(0, 4, 12, 1, 5, 13)
    private val matriceVista = FloatArray(16)

    
    // Righe di log al massimo per ogni tipo di evento.
    private const val MAX_RIGHE = 3

    // Il riepilogo finale si scrive una volta sola, fino al prossimo azzera().
    private var giaRaccontato = false

    @Synchronized
    fun azzera() {
        disegnoAcceso = false
        primoIstante = 0; ultimoIstante = 0; fotogrammi = 0; nanoLettura = 0
        erroreGlPrecedente = 0; fotogrammiConErrore = 0; ultimoErroreGl = 0; righeErroreGl = 0
        scambiFalliti = 0; tempiRifiutati = 0; ultimoErroreEgl = 0; righeScambio = 0
        matriceMaiVista = true; cambiMatrice = 0; righeMatrice = 0
        giaRaccontato = false
    }

    /** Quanti fotogrammi sono stati contati finora. */
    @Synchronized
    fun fotogrammiComposti(): Long = fotogrammi

    /** Segna che il disegno è partito. */
    @Synchronized
    fun disegnoPartito() { disegnoAcceso = true }

    /** Tieni conto di un fotogramma: numeri sempre, righe solo quando
     *  cambiano.
     */
    @Synchronized
    fun fotogramma(
        erroreGl: Int,
        nanoCostoLettura: Long,
        tempoAccettato: Boolean,
        scambioRiuscito: Boolean,
        codiceEgl: Int,
        matrice: FloatArray,
        adesso: Long,
    ) {
        // Zero means "no frame yet", so a first timestamp of exactly 0 is taken again on the next
        // frame.
        if (primoIstante == 0L) primoIstante = adesso
        ultimoIstante = adesso
        fotogrammi += 1
        nanoLettura += nanoCostoLettura

        if (erroreGl != 0) { fotogrammiConErrore += 1; ultimoErroreGl = erroreGl }
        // Il cambiamento scatena, la ripetizione rimane in silenzio
        if (erroreGl != erroreGlPrecedente) {
            erroreGlPrecedente = erroreGl
            if (erroreGl != 0 && righeErroreGl < MAX_RIGHE) {
                righeErroreGl++
                EventLog.data(R.string.log_gl_errore, Integer.toHexString(erroreGl), fotogrammi)
            }
        }

        if (!scambioRiuscito) scambiFalliti += 1
        if (!tempoAccettato) tempiRifiutati += 1
        // Solo le prime MAX_RIGHE volte finisce nel log; l'ultimo codice
        // EGL resta per il riepilogo.
        if (!scambioRiuscito || !tempoAccettato) {
            // The code is kept even when only the time was rejected and the swap succeeded.
            ultimoErroreEgl = codiceEgl
            if (righeScambio < MAX_RIGHE) {
                righeScambio++
                EventLog.data(
                    R.string.log_gl_scambio_fallito, fotogrammi,
                    EventLog.Res(if (scambioRiuscito) R.string.log_dati_si else R.string.log_dati_no),
                    EventLog.Res(if (tempoAccettato) R.string.log_dati_si else R.string.log_dati_no),
                    Integer.toHexString(codiceEgl),
                )
            }
        }

        guardaLaMatrice(matrice)
    }

    /** Conta i cambi della matrice; la prima volta la registra soltanto. */
    private fun guardaLaMatrice(m: FloatArray) {
        // Shorter arrays are skipped entirely: not counted, not stored, and the first matrix stays
        // unseen.
        if (m.size < 16) return
        if (!matriceMaiVista) {
            var cambiata = false
            for (i in CASELLE_UTILI) {
                // Only these six cells are compared, against the last stored matrix rather than
                // the previous frame, so a slow drift adds up until it goes over the threshold.
                if (abs(m[i] - matriceVista[i]) > SCARTO_MATRICE) { cambiata = true; break }
            }
            if (!cambiata) return
            cambiMatrice += 1
        }
        matriceMaiVista = false
        m.copyInto(matriceVista, 0, 0, 16)
        // The first matrix also uses one of the MAX_RIGHE lines, even though it is not counted as
        // a change.
        if (righeMatrice >= MAX_RIGHE) return
        righeMatrice++
        EventLog.data(
            R.string.log_gl_matrice,
            cifra(m[0]), cifra(m[4]), cifra(m[12]), cifra(m[1]), cifra(m[5]), cifra(m[13]),
            fotogrammi,
        )
    }

    /** Scrive il riepilogo senza impedire quelli successivi. */
    @Synchronized
    fun riepilogaSenzaChiudere() { scriviRighe() }

    /** Scrive il riepilogo una volta sola, fino al prossimo azzera(). */
    @Synchronized
    fun riepiloga() {
        if (giaRaccontato) return
        giaRaccontato = true
        scriviRighe()
    }

    private fun scriviRighe() {
        if (fotogrammi == 0L) {
            // Disegno partito ma nessun fotogramma arrivato.
            if (disegnoAcceso) EventLog.data(R.string.log_gl_riepilogo_nessuno)
            return
        }
        // At least 1 ms so the division below cannot be by zero; with a single frame the duration
        // is 0, which gives 1 ms and 1000.0 fps. For example, 120 frames over 2,000,000,000 ns
        // give 2000 ms and 60.0 fps.
        val durataMs = ((ultimoIstante - primoIstante) / 1_000_000L).coerceAtLeast(1L)
        val fps = fotogrammi.toDouble() * 1000.0 / durataMs
        // Example: 3,000,000 ns over 100 frames gives 30.0 µs per frame.
        val costoLetturaUs = nanoLettura.toDouble() / fotogrammi / 1000.0
        EventLog.data(R.string.log_gl_riepilogo, fotogrammi, tempo(durataMs), cifra(fps), cifra(costoLetturaUs))
        if (fotogrammiConErrore > 0 || scambiFalliti > 0 || tempiRifiutati > 0 || cambiMatrice > 0) {
            EventLog.data(
                R.string.log_gl_riepilogo_guai, fotogrammiConErrore, Integer.toHexString(ultimoErroreGl),
                scambiFalliti, tempiRifiutati, Integer.toHexString(ultimoErroreEgl), cambiMatrice,
            )
        }
    }

    /**
     * Locale.US keeps the decimal point as "." whatever the device locale.
     */
    private fun cifra(v: Double) = String.format(Locale.US, "%.1f", v)
    private fun cifra(v: Float) = String.format(Locale.US, "%.3f", v)
    /**
     * Example: 125000 ms becomes "2m 5s"; anything under a second becomes "0s".
     */
    private fun tempo(ms: Long) = (ms / 1000).let { sec ->
        if (sec < 60) "${sec}s" else "${sec / 60}m ${sec % 60}s"
    }

    // Differenza minima perché una casella della matrice conti come cambiata.
    private const val SCARTO_MATRICE = 0.0005f
}

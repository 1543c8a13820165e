/*
 * Accumulates statistics on encoded blocks and writes them to the event log. It counts every
 * non-empty block, and for complete ones it also tracks their count, size range and total bytes.
 * Timing starts at the first counted block. riepiloga logs against the given time and resets,
 * while riepilogaSenzaChiudere logs against the current wall-clock time and keeps the totals.
 */
package it.bradalia.mirror

import java.util.Locale

object ContatoreCodifica {

    private var inizio = 0L
    private var blocchi = 0L
    private var completi = 0
    private var completoPiuGrande = 0
    private var completoPiuPiccolo = Int.MAX_VALUE
    private var completiByte = 0L

    @Synchronized
    fun azzera() {
        inizio = 0L
        blocchi = 0L
        completi = 0
        completoPiuGrande = 0
        completoPiuPiccolo = Int.MAX_VALUE
        completiByte = 0L
    }

    @Synchronized
    fun conta(quantiByte: Int, completo: Boolean, adesso: Long) {
        // Empty or negative sizes are ignored and do not start the clock.
        if (quantiByte <= 0) return
        if (inizio == 0L) inizio = adesso
        blocchi++
        if (!completo) return
        completi++
        completiByte += quantiByte
        if (quantiByte > completoPiuGrande) completoPiuGrande = quantiByte
        if (quantiByte < completoPiuPiccolo) completoPiuPiccolo = quantiByte
    }

    @Synchronized
    fun riepilogaSenzaChiudere() = scriviRighe(System.currentTimeMillis())

    @Synchronized
    fun riepiloga(adesso: Long) {
        scriviRighe(adesso)
        azzera()
    }

    private fun scriviRighe(adesso: Long) {
        if (blocchi == 0L || inizio == 0L) return

        // The duration is at least 1 ms, so the per-second rates never divide by zero; e.g. 450
        // blocks over 90 000 ms are logged as 1m 30s and 5.0 per second.
        val durato = (adesso - inizio).coerceAtLeast(1L)
        val durataSec = durato / 1000.0
        val fotogrammi = StatoGrafico.fotogrammiComposti()

        EventLog.data(
            R.string.log_enc_conto_blocchi,
            blocchi, tempo(durato),
            cifra(blocchi / durataSec), fotogrammi, cifra(fotogrammi / durataSec)
        )

        if (completi == 0) {
            EventLog.data(R.string.log_enc_conto_niente_completi)
        } else {
            EventLog.data(
                R.string.log_enc_conto_completi,
                completi, completoPiuGrande, completoPiuPiccolo,
                (completiByte / completi).toInt()
            )
        }
    }

    private fun tempo(ms: Long): String {
        val sec = ms / 1000
        return if (sec < 60) {
            "${sec}s"
        } else {
            "${sec / 60}m ${sec % 60}s"
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale is.
     */
    private fun cifra(v: Double) = String.format(Locale.US, "%.1f", v)
}

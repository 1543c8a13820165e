package it.bradalia.mirror

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Il cammino dei traguardi verso uno specchietto che funziona: i gradini raggiunti
 * e i contrattempi, salvati nelle preferenze e riassunti nel registro.
 */
object Traguardi {

    private const val MOTO_SCELTA = "trg_moto_scelta"       // la moto è stata scelta
    private const val BT_COLLEGATO = "trg_bt_collegato"     // collegamento Bluetooth riuscito
    private const val RETE_MOTO = "trg_rete_moto"           // raggiunta la rete della moto
    private const val MOSTRATO = "trg_mostrato"             // il display ha mostrato l'immagine
    private const val DA_QUANDO = "trg_da_quando"           // prima volta che i traguardi sono stati contati

    /** Quante uccisioni. */
    private const val UCCISIONI = "trg_uccisioni"
    /** Quanti avvii falliti. */
    private const val AVVII_FALLITI = "trg_avvii_falliti"
    /** Quante fughe. */
    private const val FUGHE = "trg_fughe"

    /** Marcatore: traguardo già raggiunto prima che si cominciasse a contare, senza data. */
    private const val DA_PRIMA = -1L

    private fun quandoEra(quando: Long): String =
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).format(Date(quando))

    fun motoScelta(c: Context) = segna(c, MOTO_SCELTA)
    fun bluetoothCollegato(c: Context) = segna(c, BT_COLLEGATO)
    fun reteMotoRaggiunta(c: Context) = segna(c, RETE_MOTO)

    /** Vero se la rete della moto è già stata raggiunta, anche in una sessione passata. */
    fun reteMotoGiaRaggiunta(c: Context): Boolean =
        Preferenze.di(c).getLong(RETE_MOTO, 0L) > 0L
    fun displayHaMostrato(c: Context) = segna(c, MOSTRATO)

    /** Quanti gradini della scala hai già salito (0 = appena cominciato). */
    fun livello(c: Context): Int {
        fun preso(p: SharedPreferences, chiave: String) = p.getLong(chiave, 0L) != 0L
        val p = Preferenze.di(c)
        return when {
            // Checks the highest step first, so a later step counts even if an earlier one was
            // never recorded.
            preso(p, MOSTRATO) -> 4
            preso(p, RETE_MOTO) -> 3
            preso(p, BT_COLLEGATO) -> 2
            preso(p, MOTO_SCELTA) -> 1
            else -> 0
        }
    }

    private fun primaAccensione(c: Context) {
        val p = Preferenze.di(c)
        // Only the first call writes anything, so DA_QUANDO keeps the moment counting began.
        if (!p.contains(DA_QUANDO)) {
            p.edit().putLong(DA_QUANDO, System.currentTimeMillis())
                // Se la moto era già scelta prima che si contasse, non si può datarla:
                // marcatore, non finta data.
                .also { e ->
                    if (p.getString("mac_cruscotto", "").isNullOrBlank().not()) {
                        // -1 means the bike was chosen before counting began. livello counts it as
                        // taken because it checks != 0.
                        e.putLong(MOTO_SCELTA, DA_PRIMA)
                    }
                }.apply()
        }
    }

    fun uccisione(c: Context) = incrementa(c, UCCISIONI)
    fun avvioFallito(c: Context) = incrementa(c, AVVII_FALLITI)
    fun fuga(c: Context) = incrementa(c, FUGHE)

    /**
     * Scrive nel registro il percorso dei traguardi e, se ce ne sono, i contrattempi;
     * poi il verbale della morte di Produttori.
     */
    fun scrivi(c: Context) {
        // Runs first so that on the first call the start time and any undated marker are already
        // in the preferences when they are read just below.
        primaAccensione(c)
        val p = Preferenze.di(c)
        EventLog.data(
            R.string.log_trg_percorso,
            passo(p.getLong(MOTO_SCELTA, 0L)), passo(p.getLong(BT_COLLEGATO, 0L)),
            passo(p.getLong(RETE_MOTO, 0L)), passo(p.getLong(MOSTRATO, 0L)),
            passo(p.getLong(DA_QUANDO, 0L))
        )
        val nUccisioni = p.getInt(UCCISIONI, 0)
        val nFalliti = p.getInt(AVVII_FALLITI, 0)
        val nFughe = p.getInt(FUGHE, 0)
        // The setbacks line is written only when at least one counter is above zero.
        if (nUccisioni > 0 || nFalliti > 0 || nFughe > 0) {
            EventLog.data(R.string.log_trg_contrattempi, nUccisioni, nFalliti, nFughe)
        }

        Produttori.scriviIlVerbaleDellaMorte(c)
    }

    private fun passo(quando: Long): Any = when {
        // Must come before the <= 0 test, or the -1 marker would read as never reached.
        quando == DA_PRIMA -> EventLog.Res(R.string.log_trg_da_prima)
        quando <= 0L -> EventLog.Res(R.string.log_trg_mai)
        // Meglio un '?' che un errore nella formattazione della data.
        else -> runCatching { quandoEra(quando) }.getOrDefault("?")
    }

    /**
     * Every call overwrites the stored time, including a -1 marker, so the value kept is the
     * latest occurrence. Any failure is swallowed.
     */
    private fun segna(c: Context, chiave: String) {
        // Mai un crash: meglio perdere un traguardo.
        runCatching { Preferenze.di(c).edit().putLong(chiave, System.currentTimeMillis()).apply() }
    }

    private fun incrementa(c: Context, chiave: String) {
        runCatching {
            val p = Preferenze.di(c)
            // A missing counter starts from 0, so the first call stores 1. Failures are swallowed.
            p.edit().putInt(chiave, p.getInt(chiave, 0) + 1).apply()
        }
    }
}

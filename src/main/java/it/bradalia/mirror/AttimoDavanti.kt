package it.bradalia.mirror

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.lang.ref.WeakReference

/**
 * Lo stato condiviso di [AttimoDavantiActivity], la schermata messa davanti per un attimo:
 * generazioni, apertura e motivo della chiusura.
 */
object AttimoDavanti {

    /** Per quanto si resta aperti dopo che la chiusura è stata chiesta. */
    private const val APERTA_DOPO_LA_CHIUSURA_MS = 1_000L

    /** La chiave dell'extra con la generazione. */
    const val EXTRA_GENERAZIONE = "it.bradalia.mirror.ATTIMO_GENERAZIONE"

    /** Vera mentre la schermata è davanti. */
    @Volatile var aperta = false
        private set

    /** Chiamata con la generazione quando la schermata arriva davanti; i suoi errori si ignorano. */
    var quandoDavanti: ((gen: Long) -> Unit)? = null
    private var attivita: WeakReference<AttimoDavantiActivity>? = null
    /** La generazione attesa; 0 dopo la chiusura. */
    var attesa = 0L
        private set
    /** La generazione con cui è nata l'attività. */
    var nataCon = 0L
        private set

    /** Una volta segnata non torna falsa. */
    var troppoGrande = false
        private set

    fun segnaTroppoGrande() { troppoGrande = true }
    /** Il primo motivo di chiusura, una risorsa stringa; 0 se non ce n'è. */
    private var perche = 0
    private val principale = Handler(Looper.getMainLooper())
    private val nonPiuAperta = Runnable { aperta = false }

    /** Una nuova generazione, sempre crescente. */
    fun nuova(adesso: Long): Long {
        // At least one more than the last, so a repeated or earlier clock still gives a new value,
        // and never 0: attesa 500 with adesso 500 gives 501.
        attesa = maxOf(adesso, attesa + 1)
        apertaAlle = adesso
        perche = 0
        return attesa
    }

    /**
     * 0 marks a closed screen, so it never validates.
     */
    fun valida(gen: Long): Boolean = gen != 0L && gen == attesa

    fun nata(a: AttimoDavantiActivity) {
        attivita = WeakReference(a)
        viva = true
    }

    fun nataCol(gen: Long) {
        nataCon = gen
    }

    /**
     * La schermata è davanti: vale solo con una generazione valida.
     */
    fun davanti(gen: Long): Boolean {
        if (!valida(gen)) return false
        // Cancels a pending nonPiuAperta from an earlier close request, which would otherwise
        // clear aperta after the screen came to the front.
        principale.removeCallbacks(nonPiuAperta)
        aperta = true
        quandoDavanti?.let { runCatching { it(gen) } }
        return true
    }

    /**
     * @param motivo  risorsa stringa del motivo; vale solo il primo.
     */
    fun chiudi(motivo: Int) {
        // Zeroing attesa invalidates every generation already handed out, so a late davanti with
        // one returns false.
        attesa = 0L
        if (perche == 0) perche = motivo
        attivita?.get()?.chiudi()
    }

    /** Segna il motivo senza chiudere. */
    fun siChiude(motivo: Int) {
        if (perche == 0) perche = motivo
    }

    /**
     * La chiusura è chiesta: resta aperta ancora per [APERTA_DOPO_LA_CHIUSURA_MS].
     */
    fun chiusaChiesta() {
        principale.removeCallbacks(nonPiuAperta)
        // Removed first so only the latest request's one-second countdown clears aperta; it runs
        // on the main thread.
        principale.postDelayed(nonPiuAperta, APERTA_DOPO_LA_CHIUSURA_MS)
    }

    /** Quando è stata chiesta l'ultima generazione. */
    var apertaAlle = 0L
        private set

    /** Vera fra [nata] e [distrutta]. */
    var viva = false
        private set

    /** Dimentica l'attività se è quella attuale e registra quanto è rimasta aperta e perché. */
    fun distrutta(a: AttimoDavantiActivity) {
        val attuale = attivita?.get()
        // A null reference means the activity is already gone; when a different live one has
        // replaced it, that one's state is kept.
        if (attuale === a || attuale == null) {
            attivita = null
            principale.removeCallbacks(nonPiuAperta)
            aperta = false
            viva = false
        }
        // Logged for every destroyed activity; with no reason recorded the error reason is used.
        EventLog.data(R.string.log_attimo_chiusa, SystemClock.elapsedRealtime() - apertaAlle,
            EventLog.Res(if (perche == 0) R.string.log_attimo_perche_errore else perche))
        perche = 0
    }
}

package it.bradalia.mirror

import java.util.Locale

/**
 * Conta i byte del flusso video, per capire quanti kbit/s passano davvero.
 *
 * Oltre alla media su tutta la sessione, ogni 30 secondi si chiude una finestra e si
 * tiene il suo valore. Nel riepilogo escono minimo e massimo delle finestre.
 *
 * Solo conteggio, mai il contenuto.
 */
object ContatoreVideo {

    /** Quanto dura una finestra in millisecondi. */
    private const val FINESTRA_MS = 30_000L

    private var inizioSessione = 0L
    private var byteTotali = 0L
    /** Letture arrivate da quando il contatore è stato azzerato. */
    private var blocchi = 0L
    /** Il blocco più grande contato in una sola lettura. */
    private var bloccoPiuGrande = 0

    /** Byte della finestra aperta e quando è cominciata. */
    private var finestraDa = 0L
    private var finestraByte = 0L

    /** Byte dell'ultima finestra chiusa (-1 se nessuna finestra si è ancora chiusa). */
    private var ultimoTrattoByte = -1L

    /** Il tratto più leggero e il più pesante, tra le finestre chiuse con dei byte. */
    private var minFinestra = Long.MAX_VALUE
    private var maxFinestra = 0L
    /** Quante finestre da 30 s si sono chiuse. */
    private var finestreIntere = 0
    /** Di cui con zero byte: un buco nel flusso, non un tratto leggero. */
    private var finestreVuote = 0

    /** Riporta il contatore a zero. */
    @Synchronized
    fun azzera() {
        inizioSessione = 0
        byteTotali = 0
        blocchi = 0
        bloccoPiuGrande = 0
        finestraDa = 0
        finestraByte = 0
        ultimoTrattoByte = -1
        // MAX_VALUE makes the first window closed with bytes always become the minimum.
        minFinestra = Long.MAX_VALUE
        maxFinestra = 0
        finestreIntere = 0
        finestreVuote = 0
    }

    @Synchronized
    fun conta(quantiByte: Int, adesso: Long) {
        // Empty or negative reads are dropped entirely, so they neither open the session nor count
        // as a read.
        if (quantiByte <= 0) return
        // Zero means no session yet, so the first real read opens the session and the first window
        // at its own time.
        if (inizioSessione == 0L) {
            inizioSessione = adesso
            finestraDa = adesso
        }
        byteTotali += quantiByte
        blocchi++
        if (quantiByte > bloccoPiuGrande) bloccoPiuGrande = quantiByte
        // Chiudo tutte le finestre che il tempo ha già oltrepassato prima di aggiungere questi
        // byte: vanno nella finestra in cui cadono, non in una precedente.
        while (adesso - finestraDa >= FINESTRA_MS) {
            chiudiFinestra()
            // Edges advance by whole windows so they stay on 30 s steps from the session start. A
            // 95 s gap closes three windows: the first keeps its bytes and the other two close
            // empty.
            finestraDa += FINESTRA_MS
        }
        finestraByte += quantiByte
    }

    private fun chiudiFinestra() {
        finestreIntere++
        ultimoTrattoByte = finestraByte
        if (finestraByte == 0L) {
            finestreVuote++
        } else {
            if (finestraByte < minFinestra) minFinestra = finestraByte
            if (finestraByte > maxFinestra) maxFinestra = finestraByte
        }
        finestraByte = 0
    }

    /** Byte totali e letture contate finora. */
    @Synchronized
    fun totaliFinora(): Pair<Long, Long> = byteTotali to blocchi

    /** Quanti kbit/s ha portato l'ultima finestra chiusa, o -1 se non lo so ancora. */
    @Synchronized
    fun kbitUltimoTratto(): Double {
        // Se la finestra aperta è più vecchia di una finestra intera, il tratto chiuso non
        // rappresenta più il traffico di adesso.
        if (ultimoTrattoByte < 0 || System.currentTimeMillis() - finestraDa > FINESTRA_MS)
            return -1.0
        // For example, 3,750,000 bytes are 30,000,000 bits over 30 s, which gives 1000.0 kbit/s.
        return ultimoTrattoByte * 8.0 / (FINESTRA_MS / 1000.0) / 1000.0
    }

    /** Stampa il riepilogo fino ad adesso. Non azzera. */
    @Synchronized
    fun riepilogaSenzaChiudere() = scriviRiga(System.currentTimeMillis())

    /** Come [riepilogaSenzaChiudere] ma poi azzera, per la sessione che riparte. */
    @Synchronized
    fun riepiloga(adesso: Long) {
        scriviRiga(adesso)
        // Written first and reset after, under the same lock, so no read lands between the two.
        azzera()
    }

    private fun scriviRiga(adesso: Long) {
        // With nothing counted there is no line to write.
        if (byteTotali == 0L || inizioSessione == 0L) return
        // At least 1 ms, so a summary in the same millisecond as the first read does not divide by
        // zero.
        val durata = (adesso - inizioSessione).coerceAtLeast(1)
        val mb = byteTotali / 1_000_000.0
        val kbitMedia = byteTotali * 8.0 / (durata / 1000.0) / 1000.0
        val bloccoK = bloccoPiuGrande / 1000.0
        // Se almeno due finestre hanno portato byte, scrivo la riga con minimo e massimo.
        // Se ne ha portata una sola, sul minimo e sul massimo non c'è nulla da dire.
        if (finestreIntere - finestreVuote >= 2) {
            val minK = minFinestra * 8.0 / (FINESTRA_MS / 1000.0) / 1000.0
            val maxK = maxFinestra * 8.0 / (FINESTRA_MS / 1000.0) / 1000.0
            EventLog.data(R.string.log_video_conto_finestre, cifra(mb), tempo(durata), cifra(kbitMedia), cifra(minK), cifra(maxK), blocchi, cifra(bloccoK))
        } else {
            EventLog.data(R.string.log_video_conto, cifra(mb), tempo(durata), cifra(kbitMedia), blocchi, cifra(bloccoK))
        }
    }

    /** Una cifra decimale, col punto. Locale italiano dà la virgola. */
    private fun cifra(v: Double): String = String.format(Locale.US, "%.1f", v)

    private fun tempo(ms: Long): String {
        val s = ms / 1000
        // For example, 125,000 ms gives "2m 5s".
        return if (s < 60) "${s}s" else "${s / 60}m ${s % 60}s"
    }
}

package it.bradalia.mirror

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import it.bradalia.mirror.ScatolaNeraRighe.BA
import it.bradalia.mirror.ScatolaNeraRighe.BA_BATTITO
import it.bradalia.mirror.ScatolaNeraRighe.BA_FALLITO
import it.bradalia.mirror.ScatolaNeraRighe.BI
import it.bradalia.mirror.ScatolaNeraRighe.BI_MESSAGGIO
import it.bradalia.mirror.ScatolaNeraRighe.BLOCCHI_PER_SESSIONE
import it.bradalia.mirror.ScatolaNeraRighe.BO
import it.bradalia.mirror.ScatolaNeraRighe.BO_PACCHETTO
import it.bradalia.mirror.ScatolaNeraRighe.BYTE_PER_BLOCCO
import it.bradalia.mirror.ScatolaNeraRighe.Blocco
import it.bradalia.mirror.ScatolaNeraRighe.CANALE_BATTITO
import it.bradalia.mirror.ScatolaNeraRighe.CANALE_COMANDI
import it.bradalia.mirror.ScatolaNeraRighe.CANALE_VIDEO
import it.bradalia.mirror.ScatolaNeraRighe.CI
import it.bradalia.mirror.ScatolaNeraRighe.CI_BINARIO
import it.bradalia.mirror.ScatolaNeraRighe.CI_JSON
import it.bradalia.mirror.ScatolaNeraRighe.CO
import it.bradalia.mirror.ScatolaNeraRighe.CO_FALLITO
import it.bradalia.mirror.ScatolaNeraRighe.CO_SCRITTO
import it.bradalia.mirror.ScatolaNeraRighe.Finestre
import it.bradalia.mirror.ScatolaNeraRighe.RA
import it.bradalia.mirror.ScatolaNeraRighe.RA_CADUTA
import it.bradalia.mirror.ScatolaNeraRighe.RA_RETE_MOTO_PERSA
import it.bradalia.mirror.ScatolaNeraRighe.SORGENTI
import it.bradalia.mirror.ScatolaNeraRighe.VC
import it.bradalia.mirror.ScatolaNeraRighe.VC_BLOCCO
import it.bradalia.mirror.ScatolaNeraRighe.VC_BUTTATI
import it.bradalia.mirror.ScatolaNeraRighe.VS
import it.bradalia.mirror.ScatolaNeraRighe.VS_BLOCCO
import it.bradalia.mirror.ScatolaNeraRighe.VS_FALLITO
import it.bradalia.mirror.ScatolaNeraRighe.VS_KEEPALIVE
import it.bradalia.mirror.ScatolaNeraRighe.VS_KEEPALIVE_FALLITO
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * La scatola nera: uno storico sempre acceso di ciò che è successo.
 *
 *  - **Anelli** (in memoria): il flusso di ogni canale, riga grezza a campi interi.
 *  - **Blocchi**: a ogni innesco (caduta di un canale o rete) si copia dagli anelli
 *    ciò che serve e lo si scrive nel log, al più tardi alla fine della finestra.
 *
 * Tutto scritto su un filo a parte.
 */
object ScatolaNera {
    private const val TIPO_CADUTA = 1
    private const val TIPO_RETE = 2
    /** Il margine oltre la fine del blocco che [programma] aspetta prima di chiuderlo. */
    private const val MARGINE_SCADENZA_MS = 1000L
    private val RIGHE = ScatolaNeraRighe

    /** Un innesco in coda: l'istante in us di [adesso], l'ora vera (epoca) in ms, il tipo,
     *  il canale e la generazione in cui è nato. */
    private class Innesco(val us: Long, val oraMs: Long, val tipo: Int, val canale: Int, val generazione: Int)
    /** Anelli, finestre e scritture dei blocchi passano sotto questo lucchetto, uno alla
     *  volta. La coda ([inCoda]) è concorrente e ne sta fuori. */
    private val lucchetto = Any()

    /** L'inizio della sessione, in us di [adesso]. */
    private var inizioUs = 0L

    @Volatile private var italiano: Context? = null
    @Volatile private var anelli: Array<AnelloEventi>? = null
    /**
     * Every ring stamps its rows with the same microsecond clock as adesso.
     */
    private val OROLOGIO = AnelloEventi.Orologio { adesso() }

    private var finestre = Finestre()

    private var filo: HandlerThread? = null
    @Volatile private var postino: Handler? = null

    /** Cresce a ogni [prepara] e [chiudi]: un innesco di una generazione passata non viene
     *  più gestito. */
    @Volatile private var generazione = 0

    /** Gli inneschi in attesa del filo; [chiudi] gestisce da sé quelli rimasti. */
    private val inCoda = ConcurrentLinkedQueue<Innesco>()

    /** L'orologio della scatola nera, in microsecondi. */
    fun adesso(): Long = SystemClock.elapsedRealtimeNanos() / 1000

    /**
     * Prepara la scatola nera per una nuova sessione: anelli nuovi, coda vuota, finestre
     * nuove e un filo nuovo su cui girano gli inneschi.
     */
    fun prepara(contesto: Context) {
        // A failure here leaves the black box without rings, and every recorder then returns
        // without writing.
        runCatching {
            synchronized(lucchetto) {
                chiudiFilo()
                italiano = Lingua.italiano(contesto.applicationContext)
                anelli = arrayOf(
                    AnelloEventi(9_000, 0),  // video in coda al mittente
                    AnelloEventi(9_000, 0),  // canale video: scritti, non scritti e keepalive
                    AnelloEventi(1_000, 0),  // battito
                    AnelloEventi(3_000, 48),  // comandi in arrivo
                    AnelloEventi(1_500, 32),  // comandi in partenza
                    AnelloEventi(1_500, 96),  // Bluetooth in arrivo
                    AnelloEventi(1_100, 64),  // pacchetti Bluetooth in uscita
                    AnelloEventi(1_000, 48)   // raro
                )
                // The generation is bumped before the queue is cleared and the new thread starts,
                // so nothing from the old session passes the check.
                generazione++
                inCoda.clear()
                inizioUs = adesso()
                finestre = Finestre(inizioSessioneUs = inizioUs)
                val h = HandlerThread("kove-scatola", Process.THREAD_PRIORITY_BACKGROUND)
                h.start()
                filo = h
                postino = Handler(h.looper)
            }
        }
    }

    /**
     * Chiude la sessione: gestisce gli inneschi ancora in coda, scrive il blocco rimasto in
     * attesa e il bilancio dei saltati, poi chiude il filo.
     */
    fun chiudi() {
        runCatching {
            synchronized(lucchetto) {
                // With no session there is nothing to drain or close.
                anelli ?: return
                try {
                    while (true) {
                        // Drain on the calling thread, current generation only. A runnable still
                        // posted for one of these later fails its remove in gestisci and does
                        // nothing. Entries from older generations stay queued until prepara clears
                        // them.
                        val i = inCoda.firstOrNull { it.generazione == generazione } ?: break
                        inCoda.remove(i)
                        runCatching { gestisciDentro(i) }
                    }
                    // sessioneFinita lets scriviBlocco mark a block that was cut short before its
                    // end.
                    runCatching { finestre.inAttesa?.let { scriviBlocco(it, sessioneFinita = true) } }
                    if (finestre.saltati > 0) EventLog.data(R.string.log_scatola_saltati, finestre.saltati, BLOCCHI_PER_SESSIONE)
                } finally {
                    // This runs in finally so that, even after a failure, any innesco posted
                    // earlier is rejected by the generation check in gestisci.
                    generazione++
                    anelli = null
                    chiudiFilo()
                }
            }
        }
    }

    /** Scrive quanto c'è finora del blocco in attesa, lasciandolo aperto. */
    fun scaricaFinora() {
        runCatching {
            synchronized(lucchetto) {
                // With no session there is nothing to write.
                anelli ?: return
                if (finestre.saltati > 0) EventLog.data(R.string.log_scatola_saltati_finora, finestre.saltati, BLOCCHI_PER_SESSIONE)
                val blocco = finestre.inAttesa ?: return
                scriviBlocco(blocco, finora = true)
            }
        }
    }
    /**
     * Toglie i messaggi in attesa e chiede al filo di chiudersi quando avrà finito.
     */
    private fun chiudiFilo() {
        // Removes every pending callback, including scadenza and queued gestisci. Their innesco
        // entries stay in inCoda.
        postino?.removeCallbacksAndMessages(null)
        postino = null
        filo?.quitSafely()
        filo = null
    }

    /** Segna nell'anello raro la caduta di un canale col suo motivo, e ne restituisce l'istante. */
    fun canaleCaduto(canale: Int, motivo: Any): Long {
        try {
            // Without a session the caller still gets an instant, taken from the same clock.
            val anelli = anelli ?: return adesso()
            // Un `Res` si scrive come testo in italiano.
            val perché = when (motivo) {
                is EventLog.Res -> italiano?.getString(motivo.id).orEmpty()
                else -> motivo.toString()
            }.toByteArray()
            return anelli[RA].scriviAdessoInsieme(
                OROLOGIO, RA_CADUTA, codiceCanale(canale), perché.size, 0, perché, 0, perché.size
            )
        } catch (e: Throwable) {
            return adesso()
        }
    }

    /** L'innesco per la caduta di un canale, all'istante `us`. */
    fun innescoCaduta(canale: Int, us: Long) = innesco(TIPO_CADUTA, canale, us)

    /** L'innesco per la rete: segnato nell'anello raro, all'istante in cui lo si scrive. */
    fun innescoRete() {
        // If the rings are missing or the write fails, the innesco falls back to the current
        // instant.
        val us = runCatching {
            anelli?.get(RA)?.scriviAdessoInsieme(OROLOGIO, RA_RETE_MOTO_PERSA)
        }.getOrNull() ?: adesso()
        innesco(TIPO_RETE, 0, us)
    }

    private fun innesco(tipo: Int, canale: Int, us: Long) {
        runCatching {
            // L'ora vera dell'innesco, tornando indietro da adesso.
            val oraMs = System.currentTimeMillis() - (adesso() - us) / 1000
            // L'innesco si accoda e lo si gestisce sul filo.
            val postino = postino ?: return
            // The generation is captured now, so a later prepara or chiudi can invalidate this
            // innesco.
            val i = Innesco(us, oraMs, tipo, canale, generazione)
            inCoda.add(i)
            postino.post {
                runCatching { gestisci(i) }
            }
        }
    }

    private fun gestisci(i: Innesco) = synchronized(lucchetto) {
        // Se non c'è, qualcuno lo ha già consumato: senza il controllo si gestirebbe due
        // volte lo stesso innesco.
        if (!inCoda.remove(i)) return
        // The innesco belongs to a session that has since been closed or restarted.
        if (i.generazione != generazione) return
        gestisciDentro(i)
    }

    private fun gestisciDentro(i: Innesco) {
        val us = i.us
        val oraMs = i.oraMs
        val tipo = i.tipo
        val canale = i.canale
        // The rings are null after chiudi, and then no block is touched.
        if (anelli == null) return
        val scelta = finestre.innesco(us)
        // Un blocco che la finestra chiude si scrive subito.
        scelta.daChiudere?.let { runCatching { scriviBlocco(it) } }
        val blocco = scelta.blocco ?: return
        // Un blocco nuovo o anticipato prende i dati di questo innesco.
        if (scelta.nuovo || scelta.anticipato) {
            blocco.tipoPrimo = tipo
            blocco.canalePrimo = canale
            blocco.oraPrimoMs = oraMs
            // Whole minutes since the session started. Example: 150_000_000 us gives 2.
            blocco.minutoPrimo = (us - inizioUs) / 60_000_000L
        }
        copia(blocco)
        programma(blocco)
    }

    /** Programma [scadenza] alla fine del blocco più [MARGINE_SCADENZA_MS]; a ogni nuovo
     *  innesco la si riprogramma. */
    private fun programma(b: Blocco) {
        val p = postino ?: return
        // Only one wake-up is pending at a time; each new innesco moves it.
        p.removeCallbacks(scadenza)
        // Example: fineUs 3_500_000 us from now gives 3_500 + 1_000 = 4_500 ms. A block already
        // past its end waits just the 1_000 ms margin.
        val ritardoMs = ((b.fineUs - adesso()) / 1_000).coerceAtLeast(0) + MARGINE_SCADENZA_MS
        p.postDelayed(scadenza, ritardoMs)
    }

    /** La sveglia di [programma]: scrive e chiude il blocco in attesa se è finito. */
    private val scadenza = Runnable {
        runCatching { synchronized(lucchetto) {
            val blocco = finestre.inAttesa ?: return@synchronized
            // The block's end may have moved after this wake-up was scheduled, so reschedule
            // instead of writing early.
            if (adesso() < blocco.fineUs) programma(blocco)  // non ancora finito
            else runCatching { scriviBlocco(blocco) }.onFailure { finestre.chiuso(blocco) }
        } }
    }

    /** Copia nel blocco il contenuto degli anelli. */
    private fun copia(b: Blocco) {
        val anelli = anelli ?: return
        b.copiaDagliAnelli(anelli)
    }

    /** Scrive nel log il blocco dal punto a cui era arrivato. Con `finora` il blocco resta
     *  aperto; altrimenti lo si chiude.
     */
    private fun scriviBlocco(b: Blocco, finora: Boolean = false, sessioneFinita: Boolean = false) {
        copia(b)
        // 1 us perchè deve riprendere da quello successivo
        val da = b.scrittoFinoUs + 1
        val fino = minOf(adesso(), b.fineUs)
        val t0 = b.t0
        // Al primo giro la testa, poi solo il seguito.
        if (b.scrittoFinoUs < b.inizioUs) {
            scriviTesta(b)
        } else {
            EventLog.data(R.string.log_scatola_seguito, b.numero, secondi(da - t0), secondi(fino - t0))
        }
        if (b.scrittoFinoUs < b.inizioUs) {
            for (sorgente in 0 until SORGENTI) {
                val u = b.coperturaUs[sorgente]
                if (u != 0L)
                    EventLog.data(R.string.log_scatola_copertura, b.numero, RIGHE.SIGLE[sorgente], secondi(u - t0))
            }
        }
        // I buchi non ancora scritti.
        while (b.buchiScritti < b.buchi.size) {
            val x = b.buchi[b.buchiScritti++]
            EventLog.data(R.string.log_scatola_buco, b.numero, RIGHE.SIGLE[x.sorgente], x.persi, secondi(x.daUs - t0), secondi(x.aUs - t0))
        }
        // Le righe nuove, tagliate al budget di byte rimasto al blocco.
        val righe = RIGHE.righe(b, b.giaScritti)
        // Each block gets at most 150_000 bytes in total. Once byteScritti reaches that, the
        // budget is 0 and every new row counts as cut.
        val budget = (BYTE_PER_BLOCCO - b.byteScritti).coerceAtLeast(0)
        val (daScrivere, tagliate) = RIGHE.taglia(righe, b.inneschi, budget, RIGHE.byteInizioRiga(b.numero))
        EventLog.blocco(R.string.log_scatola_riga, daScrivere.map { arrayOf<Any>(b.numero, it.testo) })
        b.byteScritti += RIGHE.peso(daScrivere, RIGHE.byteInizioRiga(b.numero))
        b.righeScritte += daScrivere.size
        // Rows are marked written before scrittoFinoUs moves, so the next pass starts from both
        // marks together.
        b.segnaScritti()
        b.scrittoFinoUs = fino
        // Righe rimaste fuori per il limite di byte.
        if (tagliate > 0) EventLog.data(R.string.log_scatola_tagliate, b.numero, tagliate, 146)
        if (finora) {
            EventLog.data(R.string.log_scatola_finora, b.numero, secondi(fino - t0))
        } else {
            if (sessioneFinita && fino < b.fineUs)
                EventLog.data(R.string.log_scatola_sessione_finita, b.numero, secondi(fino - t0))
            // Si chiude il blocco.
            EventLog.data(R.string.log_scatola_fine, b.numero, b.righeScritte, (b.byteScritti + 512) / 1024, secondi(t0 - b.inizioUs), secondi(fino - t0))
            finestre.chiuso(b)
            // The block is closed, so its pending wake-up is no longer needed.
            postino?.removeCallbacks(scadenza)
        }
    }

    /** La testa del blocco: il primo innesco, la sua ora e la copertura. */
    private fun scriviTesta(b: Blocco) {
        // Una caduta di un canale lo nomina; altrimenti è un innesco di rete.
        val ora = SimpleDateFormat("HH:mm:ss.SSS", Locale.ITALY).format(Date(b.oraPrimoMs))
        val dallInizio = secondi(b.t0 - b.inizioUs)
        val copertura = secondi(b.fineUs - b.t0)
        // A channel code of 0 is written as a network start, whatever the type.
        if (b.tipoPrimo == TIPO_RETE || b.canalePrimo == 0) {
            EventLog.data(R.string.log_scatola_inizio_rete, b.numero, ora, b.minutoPrimo, dallInizio, copertura)
        } else {
            EventLog.data(R.string.log_scatola_inizio_caduta, b.numero, EventLog.Res(b.canalePrimo), ora, b.minutoPrimo, dallInizio, copertura)
        }
    }

    /**
     * floorDiv rounds toward negative infinity. Example: -1 us gives -1 s, not 0, for instants
     * before t0.
     */
    private fun secondi(us: Long) = Math.floorDiv(us, 1_000_000L)

    /** Un NAL è arrivato in coda al mittente; `coda` è quanti ne ha davanti. */
    fun videoInCoda(dati: ByteArray, coda: Int) {
        runCatching {
            (anelli ?: return)[VC].scriviAdessoInsieme(
                OROLOGIO, VC_BLOCCO, dati.size, RIGHE.tipoNal(dati), coda
            )
        }
    }

    /** Frame buttati dalla coda senza spedirli. */
    fun videoButtati(quanti: Int, totale: Long) {
        runCatching {
            (anelli ?: return)[VC].scriviAdessoInsieme(
                OROLOGIO, VC_BUTTATI, quanti, totale.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            )
        }
    }

    /** Un NAL scritto sul canale video, con quanto ci è voluto da `inizioUs`. */
    fun videoScritto(dati: ByteArray, inizioUs: Long) {
        runCatching {
            val anelli = anelli ?: return
            val adesso = adesso()
            anelli[VS].scrivi(
                inizioUs, VS_BLOCCO, dati.size, RIGHE.tipoNal(dati), durata(inizioUs, adesso)
            )
        }
    }

    /** Un NAL che sul canale video non è stato scritto. */
    fun videoNonScritto(dati: ByteArray, inizioUs: Long) {
        runCatching {
            (anelli ?: return)[VS].scrivi(
                inizioUs, VS_FALLITO, dati.size, RIGHE.tipoNal(dati), durata(inizioUs, adesso())
            )
        }
    }

    /** Un keepalive scritto sul canale video. */
    fun keepalive(inizioUs: Long) {
        runCatching {
            (anelli ?: return)[VS].scrivi(inizioUs, VS_KEEPALIVE, 0, 0, durata(inizioUs, adesso()))
        }
    }

    /** Un keepalive che sul canale video non è stato scritto. */
    fun keepaliveNonScritto(inizioUs: Long) {
        runCatching {
            (anelli ?: return)[VS].scrivi(inizioUs, VS_KEEPALIVE_FALLITO, 0, 0, durata(inizioUs, adesso()))
        }
    }

    /** Un battito scritto. */
    fun battito(inizioUs: Long) {
        runCatching {
            (anelli ?: return)[BA].scrivi(inizioUs, BA_BATTITO, 0, 0, durata(inizioUs, adesso()))
        }
    }

    /** Un battito che non è stato scritto. */
    fun battitoNonScritto(inizioUs: Long) {
        runCatching {
            (anelli ?: return)[BA].scrivi(inizioUs, BA_FALLITO, 0, 0, durata(inizioUs, adesso()))
        }
    }

    /** Un comando arrivato, binario o JSON; se ne tengono i primi `quanti` byte. */
    fun comandoArrivato(json: Boolean, prefisso: Int, tipo: Int, lunghezza: Int, dati: ByteArray, quanti: Int) {
        runCatching {
            val anelli = anelli ?: return
            // `tipo`/`prefisso` valgono solo per il protocollo binario.
            if (json) anelli[CI].scrivi(adesso(), CI_JSON, 0, 0, lunghezza, dati, 0, quanti)
            else anelli[CI].scrivi(adesso(), CI_BINARIO, prefisso, tipo, lunghezza, dati, 0, quanti)
        }
    }

    /** Un comando mandato, riuscito o no, con quanto ci è voluto da `inizioUs`. */
    fun comandoMandato(dati: ByteArray, inizioUs: Long, riuscito: Boolean) {
        runCatching {
            (anelli ?: return)[CO].scrivi(
                inizioUs, if (riuscito) CO_SCRITTO else CO_FALLITO, dati.size, 0, durata(inizioUs, adesso()), dati, 0, dati.size
            )
        }
    }

    /** Un messaggio Bluetooth arrivato, ricomposto da `frammenti` pezzi. */
    fun bluetoothArrivato(messaggio: String, frammenti: Int) {
        runCatching {
            val anelli = anelli ?: return
            val bytes = messaggio.toByteArray()
            anelli[BI].scrivi(adesso(), BI_MESSAGGIO, bytes.size, frammenti, 0, bytes, 0, bytes.size)
        }
    }

    /** Un pacchetto Bluetooth in uscita, partito o no. */
    fun bluetoothMandato(pacchetto: ByteArray, partito: Boolean) {
        runCatching {
            (anelli ?: return)[BO].scriviAdessoInsieme(
                OROLOGIO, BO_PACCHETTO, pacchetto.size, if (partito) 1 else 0, 0, pacchetto, 0, pacchetto.size
            )
        }
    }

    /** Un evento raro, con fino a tre campi interi. */
    fun raro(tipo: Int, a: Int = 0, b: Int = 0, c: Int = 0) {
        runCatching {
            (anelli ?: return)[RA].scriviAdessoInsieme(OROLOGIO, tipo, a, b, c)
        }
    }

    /**
     * Any channel not listed here is coded 0.
     */
    fun codiceCanale(canale: Int): Int = when (canale) {
        R.string.log_tft_canale_video -> CANALE_VIDEO
        R.string.log_tft_canale_comandi -> CANALE_COMANDI
        R.string.log_tft_canale_battito -> CANALE_BATTITO
        else -> 0
    }

    /** Il tempo tra `da` e `a`, tenuto fra 0 e il massimo di un Int. */
    private fun durata(da: Long, a: Long): Int = (a - da).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
}

/*
 * Turns the black box's event records into timed text lines and decides which time windows around
 * triggers get copied and written. Finestre turns each trigger into a new or extended Blocco. Each
 * Blocco pulls events from one ring per source through copiaDagliAnelli, which keeps only unseen
 * event numbers and records gaps where the ring lost events. righe turns a block's events into
 * lines sorted by time, one line per event near a trigger and per-second summaries elsewhere.
 * taglia then drops the lines farthest from any trigger until the text fits a byte budget.
 */
package it.bradalia.mirror

import java.util.Locale
import java.util.TreeMap
import kotlin.math.abs

/**
 * La formattazione degli eventi della scatola nera in righe di testo.
 */
object ScatolaNeraRighe {
    /**
     * Source indices index every per-source array in Blocco and the summary prefixes in SIGLE, so
     * they must stay 0 to SORGENTI - 1 with no gaps.
     */
    const val VC = 0
    const val VS = 1
    const val BA = 2
    const val CI = 3
    const val CO = 4
    const val BI = 5
    const val BO = 6
    const val RA = 7
    const val SORGENTI = 8

    /**
     * Event types are numbered separately within each source, so the same number means different
     * things in different sources.
     */
    const val VC_BLOCCO = 1
    const val VC_BUTTATI = 2

    const val VS_BLOCCO = 1
    const val VS_KEEPALIVE = 2
    const val VS_FALLITO = 3
    /** Keepalive non scritto. */
    const val VS_KEEPALIVE_FALLITO = 4

    const val BA_BATTITO = 1
    const val BA_FALLITO = 2

    const val CI_BINARIO = 1
    const val CI_JSON = 2

    const val CO_SCRITTO = 1
    const val CO_FALLITO = 2

    const val BI_MESSAGGIO = 1
    const val BO_PACCHETTO = 1

    const val RA_CADUTA = 1
    const val RA_CANALE_APERTO = 2
    const val RA_CANALE_CHIUSO = 3
    const val RA_VIDEO_TORNATO = 4
    const val RA_BT_STATO = 5
    const val RA_BT_CHIUSO_DA_NOI = 6
    const val RA_RETE_IN_USCITA = 8
    const val RA_RETE_CAPACITA = 7
    const val RA_RETE_BLOCCATA = 9
    const val RA_RETE_DISPONIBILE = 10
    const val RA_RETE_PERSA = 11
    const val RA_RETE_PREDEFINITA = 12
    const val RA_WIFI = 13
    const val RA_SCHERMO = 14
    const val RA_SCURO = 15
    const val RA_TOCCO_SCURO = 16
    const val RA_APP_DAVANTI = 17
    const val RA_CURSORI = 18
    const val RA_ENCODER = 19
    const val RA_WIDGET = 20
    const val RA_COPIA = 21
    const val RA_RETE_MOTO_PERSA = 22
    const val RA_RETE_RETROCESSA = 23
    const val RA_MOTO_CAPACITA = 24
    const val RA_PREDEFINITA_ADESSO = 25
    const val RA_PREDEFINITA_PERSA = 26
    const val RA_PRESA = 27
    const val RA_APPARECCHIO_BT = 28

    const val CANALE_VIDEO = 1
    const val CANALE_COMANDI = 2
    const val CANALE_BATTITO = 3

    /** Valore sconosciuto, scritto come «?». */
    const val IGNOTO = Int.MIN_VALUE
    const val WIDGET_TOLTO = 0
    const val WIDGET_MOSTRATO = 1
    const val WIDGET_GRIGIO = 2
    const val WIDGET_FUORI = 3

    /**
     * Flags tested one by one in maschera; the nine low bits are printed by name with 1, 0 or «?»,
     * and the high bits only add a word when set.
     */
    const val BIT_VALIDATED = 1
    const val BIT_NOT_SUSPENDED = 2
    const val BIT_FOREGROUND = 4
    const val BIT_NOT_METERED = 8
    const val BIT_INTERNET = 16
    const val BIT_NOT_VPN = 32
    const val BIT_TRUSTED = 64
    const val BIT_NOT_ROAMING = 128
    const val BIT_NOT_CONGESTED = 256
    const val BIT_WIFI = 65536
    const val BIT_CELLULARE = 131072
    const val BIT_MOTO = 1048576
    const val BIT_PREDEFINITA = 2097152
    const val BIT_NON_LETTE = 4194304

    /** I bit della rete che non si conoscono quando c'è BIT_NON_LETTE. */
    private const val LETTE_DA_ANDROID_9 = 390

    /** Gli eventi entro 5 s da un innesco si scrivono uno per uno. */
    const val DETTAGLIO_US = 5_000_000L

    /** Quanto dopo l'innesco arriva la fine del blocco. */
    const val DOPO_US = 60_000_000L

    const val BYTE_PER_BLOCCO = 150_000

    /**
     * Default cap on how many blocks one Finestre may open.
     */
    const val BLOCCHI_PER_SESSIONE = 10

    /**
     * Ordered to match the source indices VC = 0 through RA = 7.
     */
    val SIGLE = arrayOf("VC", "VS", "BA", "CI", "CO", "BI", "BO", "RA")

    /** I byte che ogni riga occupa oltre al testo, secondo le cifre del numero. */
    fun byteInizioRiga(numero: Int): Int = numero.toString().length + 22

    /**
     * I bit di NetworkCapabilities da scrivere per nome.
     */
    private val BIT_RETE = listOf(
        BIT_VALIDATED to "VALIDATED",
        BIT_NOT_SUSPENDED to "NOT_SUSPENDED",
        BIT_FOREGROUND to "FOREGROUND",
        BIT_NOT_METERED to "NOT_METERED",
        BIT_INTERNET to "INTERNET",
        BIT_NOT_VPN to "NOT_VPN",
        BIT_TRUSTED to "TRUSTED",
        BIT_NOT_ROAMING to "NOT_ROAMING",
        BIT_NOT_CONGESTED to "NOT_CONGESTED"
    )

    /**
     * Una finestra di eventi attorno a uno o più inneschi, copiata dagli anelli.
     */
    class Blocco(val numero: Int, val inizioUs: Long, var fineUs: Long, primo: Long) {
        // The first element is t0, the origin of every relative time in righe; Finestre may insert
        // an earlier trigger at the front.
        val inneschi = mutableListOf(primo)
        val eventi = Array(SORGENTI) { ArrayList<AnelloEventi.Evento>() }
        // Highest event number taken per source; -1 means nothing taken yet, so any event number
        // from zero up is accepted.
        val ultimo = LongArray(SORGENTI) { -1 }

        /** Il tempo dell'ultimo evento preso da ciascuna sorgente. */
        private val ultimoUs = LongArray(SORGENTI)

        /** Fin dove l'ultima copia di ciascuna sorgente aveva visto. */
        private val visto = LongArray(SORGENTI)
        // Events lost by a ring between two copies of the same source, filled in by aggiungi.
        val buchi = ArrayList<Buco>()
        // Whether a source has been copied at least once; the first copy only sets coverage, and
        // only later copies can record gaps.
        private val copiato = BooleanArray(SORGENTI)

        /**
         * Per ogni sorgente che alla prima copia aveva già perso eventi, il
         * più vecchio rimasto nell'anello.
         */
        val coperturaUs = LongArray(SORGENTI)

        // Starts one microsecond before the window, so an event at exactly inizioUs counts as not
        // yet written.
        var scrittoFinoUs = inizioUs - 1

        var buchiScritti = 0
        var byteScritti = 0
        var righeScritte = 0
        var tipoPrimo = 0
        var canalePrimo = 0
        var oraPrimoMs = 0L
        var minutoPrimo = 0L

        // One gap in a source: time from daUs to aUs, with persi as the number of events missing.
        class Buco(val sorgente: Int, val daUs: Long, val aUs: Long, val persi: Long)

        /** Il primo innesco. */
        val t0: Long get() = inneschi.first()

        /**
         * Aggiunge gli eventi nuovi di una copia e segna come buco quelli
         * persi dall'anello fra una copia e l'altra.
         */
        fun aggiungi(sorgente: Int, copia: AnelloEventi.Copia) {
            /**
             * On the first copy, if the ring had already lost events and its oldest survivor falls
             * after the block start, that survivor's time marks where the source's coverage
             * begins.
             */
            if (!copiato[sorgente] && copia.persiPrima && copia.piuVecchioUs > inizioUs) {
                coperturaUs[sorgente] = copia.piuVecchioUs
            }
            if (copiato[sorgente] && copia.piuVecchioUs != 0L) {
                // A gap is recorded only when the ring's oldest event is inside the block window
                // and the copy's validoDa has moved past what the previous copy had seen. For
                // example, visto = 120 and validoDa = 135 give 15 lost events.
                if (copia.piuVecchioUs <= fineUs && copia.piuVecchioUs >= inizioUs
                    && copia.validoDa > visto[sorgente]
                ) {
                    // The gap starts at the time of the last event taken from this source, or at
                    // the block start if none was taken.
                    val da = if (ultimo[sorgente] >= 0) ultimoUs[sorgente] else inizioUs
                    buchi += Buco(sorgente, da, copia.piuVecchioUs, copia.validoDa - visto[sorgente])
                }
            }
            copiato[sorgente] = true
            /**
             * Must run after the gap check, since that check compares against the previous copy's
             * value.
             */
            visto[sorgente] = maxOf(copia.finoA, copia.validoDa)
            for (e in copia.eventi) {
                // Overlapping copies repeat events, so only numbers above the last one taken are
                // kept. Events must therefore arrive in increasing number order, or later lower
                // ones are dropped.
                if (e.numero > ultimo[sorgente]) {
                    eventi[sorgente] += e
                    ultimo[sorgente] = e.numero
                    ultimoUs[sorgente] = e.us
                }
            }
        }

        // anelli is indexed by source and needs at least SORGENTI rings; each ring is asked only
        // for the block's current window.
        fun copiaDagliAnelli(anelli: Array<AnelloEventi>) {
            for (s in 0 until SORGENTI) aggiungi(s, anelli[s].copia(inizioUs, fineUs))
        }

        // Per-source count of events already turned into lines, meant to be passed as gia to righe
        // so a later call only formats what came after.
        val giaScritti = IntArray(SORGENTI)

        fun segnaScritti() {
            for (s in 0 until SORGENTI) giaScritti[s] = eventi[s].size
        }
    }

    /**
     * Le finestre di tempo da guardare attorno a un innesco: un minuto indietro
     * e un minuto in avanti, ma mai più lunghe di quattro minuti. Un innesco
     * che capita mentre la finestra è ancora aperta allunga il blocco.
     */
    class Finestre(
        private val massimi: Int = BLOCCHI_PER_SESSIONE,
        /** Nessun blocco comincia prima di questo istante. */
        private val inizioSessioneUs: Long = Long.MIN_VALUE,
    ) {
        /**
         * Blocks opened so far; it is also the next block's numero.
         */
        var fatti = 0
            private set
        /**
         * The block whose window is still open; a trigger inside it extends it instead of opening
         * a new one.
         */
        var inAttesa: Blocco? = null
            private set
        /**
         * Triggers ignored because the cap on blocks was already reached.
         */
        var saltati = 0
            private set
        /**
         * End of the latest closed block; a new block starts no earlier than one microsecond after
         * it.
         */
        private var ultimoFineUs = Long.MIN_VALUE

        /**
         * blocco is null when the trigger was skipped; nuovo tells whether blocco was just
         * created.
         */
        class Esito(
            val blocco: Blocco?,
            val nuovo: Boolean,
            /** Il blocco in attesa chiuso da questo innesco. */
            val daChiudere: Blocco?,
            /**
             * L'innesco è precedente al primo del blocco in attesa, che non
             * ha ancora righe scritte.
             */
            val anticipato: Boolean = false,
        )

        /**
         * Returns the block that now holds trigger us. Example: a trigger at 100 s opens block [40
         * s, 160 s]. A trigger at 130 s extends it to 190 s, because 190 - 40 = 150 s stays within
         * four minutes. A trigger at 250 s falls outside, so the block closes and, if the cap
         * allows, a new one starts at 190 s plus one microsecond.
         */
        fun innesco(us: Long): Esito {
            var daChiudere: Blocco? = null
            val a = inAttesa
            if (a != null) {
                val limiteFine = us + DOPO_US
                // The trigger joins the pending block only if it falls before that block's end and
                // the extended window would still span at most BLOCCO_MASSIMO_US from the block
                // start.
                if (us <= a.fineUs && limiteFine - a.inizioUs <= BLOCCO_MASSIMO_US) {
                    // Un innesco prima del primo, ma dentro la finestra, diventa il primo.
                    if (us < a.t0 && us >= a.inizioUs && a.righeScritte == 0) {
                        // rel measures every offset from t0, so t0 may move only while no line of
                        // the block has been written.
                        a.inneschi.add(0, us)
                        a.fineUs = maxOf(a.fineUs, limiteFine)
                        return Esito(a, false, null, anticipato = true)
                    }
                    a.inneschi += us
                    a.fineUs = maxOf(a.fineUs, limiteFine)
                    return Esito(a, false, null)
                }
                // With the cap reached, a trigger that does not fit is ignored, and the pending
                // block stays open rather than being closed.
                if (fatti >= massimi) {
                    saltati++
                    return Esito(null, false, null)
                }
                // Il blocco in attesa finisce subito prima del nuovo innesco.
                if (us <= a.fineUs) {
                    // Here the trigger fell inside the window but would make the block too long.
                    // The old block is cut just before it and still lists the trigger, so events
                    // near it count as detail in both blocks. The new block then starts exactly at
                    // us, since ultimoFineUs + 1 = us.
                    a.fineUs = us - 1
                    a.inneschi += us
                }
                // Closing updates ultimoFineUs before the new block start is computed below.
                chiuso(a)
                daChiudere = a
            }
            /**
             * Even when the cap stops a new block, a pending block closed above is still returned
             * in daChiudere.
             */
            if (fatti >= massimi) {
                saltati++
                return Esito(null, false, daChiudere)
            }
            fatti++
            // Il nuovo blocco non si sovrappone a quelli già chiusi.
            val daInizio = maxOf(us - PRIMA_US, inizioSessioneUs)
            /**
             * Long.MIN_VALUE means no block has been closed yet, so only the one-minute look-back
             * and the session start limit the start.
             */
            val inizioBlocco = if (ultimoFineUs != Long.MIN_VALUE) {
                maxOf(daInizio, ultimoFineUs + 1)
            } else {
                daInizio
            }
            val b = Blocco(fatti, inizioBlocco, us + DOPO_US, us)
            inAttesa = b
            return Esito(b, true, daChiudere)
        }

        /** Il blocco non è più in attesa. */
        fun chiuso(b: Blocco) {
            // Called by innesco and possibly from outside; the identity check keeps a newer
            // pending block from being cleared.
            if (inAttesa === b) inAttesa = null
            if (b.fineUs > ultimoFineUs) ultimoFineUs = b.fineUs
        }
    }

    /** Quanto prima dell'innesco comincia il blocco. */
    const val PRIMA_US = 60_000_000L

    /** La durata massima di un blocco. */
    const val BLOCCO_MASSIMO_US = 4 * 60_000_000L

    /**
     * Counters for one second of events away from any trigger, filled in righe through sec().
     */
    private class Riassunto {
        // Video
        var coda = 0
        var codaByte = 0L
        var codaMax = 0
        var interi = 0
        var buttati = 0

        // Scritture video
        var scritti = 0
        var scrittoByte = 0L
        var scritturaMax = 0
        var keepalive = 0

        // Battiti
        var battiti = 0
        var battitoMax = 0
        /**
         * -1 means no interval has been measured in this second, and then it is left out of the
         * text.
         */
        var intervalloMax = -1L

        /**
         * Each group appears only if it counted something, and groups are joined with "; ".
         */
        fun testo(): String = buildString {
            append("S ")
            val parti = mutableListOf<String>()
            if (coda > 0 || buttati > 0) {
                parti += "video in coda $coda blocchi ${kb(codaByte)} ($interi interi), " +
                    "coda max $codaMax, buttati $buttati"
            }
            if (scritti > 0) {
                parti += "scritti $scritti ${kb(scrittoByte)}, " +
                    "scrittura max ${ms(scritturaMax)}"
            }
            if (keepalive > 0) parti += "keepalive $keepalive"
            if (battiti > 0) {
                parti += "battiti $battiti" +
                    (if (intervalloMax >= 0) ", intervallo max ${intervalloMax / 1000} ms" else "") +
                    ", scrittura max ${ms(battitoMax)}"
            }
            append(parti.joinToString("; "))
        }
    }

    /**
     * A text line with its absolute time in microseconds, used for sorting and by taglia for
     * distances.
     */
    class Riga(val us: Long, val testo: String)

    /**
     * Le righe di un blocco, ordinate per tempo: gli eventi vicini a un
     * innesco uno per uno, gli altri riassunti per secondo. Di ogni sorgente
     * si saltano i primi `gia` eventi.
     */
    fun righe(b: Blocco, gia: IntArray = IntArray(SORGENTI)): List<Riga> {
        /**
         * All offsets below are relative to the first trigger, so the same event gets the same
         * offset on every call for this block.
         */
        val t0 = b.t0
        val lista = mutableListOf<Riga>()
        /**
         * Ordered by second index, so summary lines come out in time order even before the final
         * sort.
         */
        val secondi = TreeMap<Long, Riassunto>()

        // Gli eventi della sorgente non ancora scritti e dentro la finestra del blocco.
        fun nuovi(s: Int): List<AnelloEventi.Evento> =
            b.eventi[s].subList(gia[s].coerceIn(0, b.eventi[s].size), b.eventi[s].size)
                .filter { it.us in b.inizioUs..b.fineUs }

        /**
         * True within 5 s of any trigger, not just the first one.
         */
        fun dettaglio(us: Long) = b.inneschi.any { abs(us - it) <= DETTAGLIO_US }

        /**
         * Milliseconds from t0, rounded down, with sign and six digits. For example, t0 - 1500 µs
         * gives floorDiv(-1500, 1000) = -2, written "-000002".
         */
        fun rel(us: Long) = "%+07d".format(Locale.ROOT, Math.floorDiv(us - t0, 1000L))

        /**
         * Second index rounded down, so an event 0.5 s before t0 falls in second -1.
         */
        fun sec(us: Long): Riassunto =
            secondi.getOrPut(Math.floorDiv(us - t0, 1_000_000L)) { Riassunto() }

        /**
         * VC and VS events only add to the second's summary when away from triggers.
         */
        for (e in nuovi(VC)) {
            if (dettaglio(e.us)) {
                lista += Riga(
                    e.us,
                    "${rel(e.us)} VC " +
                        if (e.tipo == VC_BUTTATI) {
                            "buttati ${e.a} (in tutto ${e.b})"
                        } else {
                            "coda ${e.a} B ${nal(e.b)} coda ${e.c}"
                        }
                )
            } else {
                val r = sec(e.us)
                if (e.tipo == VC_BUTTATI) {
                    r.buttati += e.a
                } else {
                    r.coda++
                    r.codaByte += e.a
                    // Data type 5 is the one nal() writes as "intero", and it is counted
                    // separately in the summary.
                    if (e.b == 5) r.interi++
                    if (e.c > r.codaMax) r.codaMax = e.c
                }
            }
        }
        for (e in nuovi(VS)) {
            // Failed writes always get their own line, whether or not they are near a trigger.
            if (e.tipo == VS_FALLITO) {
                lista += Riga(
                    e.us,
                    "${rel(e.us)} VS NON SCRITTO ${e.a} B ${nal(e.b)}, " +
                        "errore dopo ${ms(e.c)}"
                )
            } else if (e.tipo == VS_KEEPALIVE_FALLITO) {
                lista += Riga(
                    e.us,
                    "${rel(e.us)} VS keepalive NON SCRITTO, errore dopo ${ms(e.c)}"
                )
            } else if (dettaglio(e.us)) {
                lista += Riga(
                    e.us,
                    "${rel(e.us)} VS " +
                        if (e.tipo == VS_KEEPALIVE) {
                            "keepalive in ${ms(e.c)}"
                        } else {
                            "scritto ${e.a} B ${nal(e.b)} in ${ms(e.c)}"
                        }
                )
            } else {
                val r = sec(e.us)
                if (e.tipo == VS_KEEPALIVE) {
                    r.keepalive++
                } else {
                    r.scritti++
                    r.scrittoByte += e.a
                    if (e.c > r.scritturaMax) r.scritturaMax = e.c
                }
            }
        }
        // L'intervallo si misura anche dall'ultimo battito già scritto.
        val primoNuovo = gia[BA].coerceIn(0, b.eventi[BA].size)
        /**
         * The interval is also measured from the last heartbeat already written, so the first new
         * one still has a predecessor. Long.MIN_VALUE means none exists, and then the interval is
         * -1.
         */
        var precedente = if (primoNuovo > 0) b.eventi[BA][primoNuovo - 1].us else Long.MIN_VALUE
        for (e in nuovi(BA)) {
            val dallaPrecedente = if (precedente == Long.MIN_VALUE) -1L else e.us - precedente
            precedente = e.us
            if (e.tipo == BA_FALLITO) {
                // Un battito fallito si scrive sempre.
                lista += Riga(
                    e.us,
                    "${rel(e.us)} BA NON SCRITTO, errore dopo ${ms(e.c)}"
                )
            } else if (dettaglio(e.us)) {
                lista += Riga(
                    e.us,
                    "${rel(e.us)} BA battito in ${ms(e.c)}" +
                        if (dallaPrecedente >= 0) ", ${dallaPrecedente / 1000} ms dal precedente" else ""
                )
            } else {
                val r = sec(e.us)
                r.battiti++
                if (dallaPrecedente > r.intervalloMax) r.intervalloMax = dallaPrecedente
                if (e.c > r.battitoMax) r.battitoMax = e.c
            }
        }
        /**
         * Commands, data packets and rare events are never summarized; each one gets its own line.
         */
        for (e in nuovi(CI)) {
            lista += Riga(e.us, "${rel(e.us)} ${comandoArrivato(e)}")
        }
        for (e in nuovi(CO)) {
            lista += Riga(e.us, "${rel(e.us)} ${comandoMandato(e)}")
        }
        for (e in nuovi(BI)) {
            // e.a is the true length, so testo can add " …" when only part of the packet was kept.
            lista += Riga(e.us, "${rel(e.us)} BI len ${e.a} frammenti ${e.b} | ${testo(e.pacchetto, e.a)}")
        }
        for (e in nuovi(BO)) {
            lista += Riga(
                e.us,
                "${rel(e.us)} BO len ${e.a} " +
                    "${if (e.b == 1) "partito" else "NON PARTITO"} | ${testo(e.pacchetto, e.a)}"
            )
        }
        for (e in nuovi(RA)) {
            lista += Riga(e.us, "${rel(e.us)} RA ${raro(e)}")
        }
        /**
         * Each summary line is stamped at the start of its second, for example second 2 at t0 + 2
         * 000 000 µs.
         */
        for ((secondo, r) in secondi) {
            val us = secondo * 1_000_000 + t0
            lista += Riga(us, "${rel(us)} ${r.testo()}")
        }

        /**
         * sortBy is stable, so lines with equal time keep the order in which they were added:
         * source by source, then the summaries.
         */
        lista.sortBy { it.us }
        return lista
    }

    /**
     * e.c is the length; the length passed on only decides whether " …" is appended.
     */
    private fun comandoArrivato(e: AnelloEventi.Evento): String = when {
        e.tipo == CI_JSON -> "CI json len ${e.c} | ${testo(e.pacchetto, e.c)}"
        // The contents of this command are replaced by a note and never printed.
        e.a == TftServer.PREFISSO_COMANDO && e.b == TftServer.TIPO_IDENTIFICATIVO -> "CI 01 12 len ${e.c} (identificativo del telefono, non scritto)"
        else -> "CI ${due(e.a)} ${due(e.b)} len ${e.c} | ${esadecimale(e.pacchetto, e.c + 6)}"
    }

    private fun comandoMandato(e: AnelloEventi.Evento): String = when (e.tipo) {
        CO_FALLITO -> "CO NON SCRITTO len ${e.a}, errore dopo ${ms(e.c)} | ${esadecimale(e.pacchetto, e.a)}"
        else -> "CO len ${e.a} in ${ms(e.c)} | ${esadecimale(e.pacchetto, e.a)}"
    }

    /**
     * Any type not listed falls back to printing the raw type and its three values.
     */
    private fun raro(e: AnelloEventi.Evento): String = when (e.tipo) {
        RA_CADUTA -> "CADUTA ${canale(e.a)} «${testo(e.pacchetto, e.b)}»"
        RA_CANALE_APERTO -> "APERTO ${canale(e.a)}"
        RA_CANALE_CHIUSO -> "CHIUSO ${canale(e.a)}"
        RA_VIDEO_TORNATO -> "VIDEO TORNATO"
        RA_BT_STATO ->
            "BLUETOOTH ${ if (e.a == 2) "collegato" else if (e.a == 0) "scollegato" else "stato ${e.a}" }" +
                " codice ${e.b}"
        RA_BT_CHIUSO_DA_NOI -> "BLUETOOTH chiuso dall'app"
        RA_RETE_CAPACITA -> "RETE ${e.a} ${maschera(e.b)} segnale ${numero(e.c)}"
        RA_RETE_IN_USCITA -> "RETE ${e.a} in uscita fra ${e.b} ms"
        RA_RETE_BLOCCATA -> "RETE ${e.a} bloccata=${e.b}"
        RA_RETE_DISPONIBILE -> "RETE ${e.a} disponibile"
        RA_RETE_PERSA -> "RETE ${e.a} persa per Android"
        RA_RETE_PREDEFINITA -> "PREDEFINITA ${e.a} ${maschera(e.b)}"
        RA_WIFI -> "WIFI ${numero(e.a)} dBm ${numero(e.b)} Mbit/s ${numero(e.c)} MHz"
        RA_SCHERMO -> "SCHERMO ${ if (e.a == 1) "acceso" else "spento" }"
        RA_SCURO -> "SCHERMO SCURO ${ if (e.a == 1) "acceso" else "spento" }"
        RA_TOCCO_SCURO -> "TOCCO SCURO n. ${e.a}"
        RA_APP_DAVANTI -> "KF MIRROR ${ if (e.a == 1) "davanti" else "dietro" }"
        RA_CURSORI -> "CURSORI taglio ${e.a} larghezza ${e.b} margine ${e.c}"
        RA_ENCODER -> "ENCODER ${ if (e.a == 1) "partito ${e.b}x${e.c}" else "fermato" }"
        RA_WIDGET -> "WIDGET ${ if (e.a != 0) "azzurro" else "giallo" } ${
            when (e.b) {
                WIDGET_TOLTO -> "tolto"
                WIDGET_MOSTRATO -> "mostrato"
                WIDGET_GRIGIO -> "grigio"
                WIDGET_FUORI -> "fuori dai limiti"
                else -> "stato ${e.b}"
            }
        }"
        RA_COPIA -> "COPIA ${ if (e.a != 0) "azzurro" else "giallo" } ${ if (e.b == 1) "accesa" else "spenta" }"
        RA_RETE_MOTO_PERSA -> "RETE DELLA MOTO PERSA"
        RA_RETE_RETROCESSA -> "RETE DELLA MOTO RETROCESSA (ancora viva)"
        RA_MOTO_CAPACITA -> "CAPACITA MOTO ${e.a} ${maschera(e.b)}"
        RA_PREDEFINITA_ADESSO -> "PREDEFINITA ${e.a} adesso"
        RA_PREDEFINITA_PERSA -> "PREDEFINITA ${e.a} persa per Android"
        RA_PRESA -> "PRESA ${if (e.a == 1) "attaccata" else "staccata"}"
        RA_APPARECCHIO_BT -> "APPARECCHIO BT n. ${e.b} ${ if (e.a == 1) "collegato" else "scollegato" }"
        else -> "tipo ${e.tipo} ${e.a} ${e.b} ${e.c}"
    }

    /**
     * Unknown channel numbers are printed with their number.
     */
    private fun canale(c: Int) = when (c) {
        CANALE_VIDEO -> "video"
        CANALE_COMANDI -> "comandi"
        CANALE_BATTITO -> "segnale di vita"
        else -> "canale $c"
    }

    /**
     * Example: m = 17 without BIT_NON_LETTE gives "VALIDATED=1 NOT_SUSPENDED=0 FOREGROUND=0
     * NOT_METERED=0 INTERNET=1 NOT_VPN=0 TRUSTED=0 NOT_ROAMING=0 NOT_CONGESTED=0".
     */
    fun maschera(m: Int): String {
        // Con BIT_NON_LETTE i bit di LETTE_DA_ANDROID_9 non si conoscono: «?».
        val nonLette = m and BIT_NON_LETTE != 0
        // The names follow the order of BIT_RETE, and a bit in LETTE_DA_ANDROID_9 prints «?» only
        // when BIT_NON_LETTE is also set.
        val parti = BIT_RETE
            .map { (bit, nome) ->
                "$nome=" +
                    if (nonLette && bit and LETTE_DA_ANDROID_9 != 0) "?" else if (m and bit != 0) "1" else "0"
            }
            .toMutableList()
        // The transport and role words come after the named flags and only when their bit is set.
        if (m and BIT_WIFI != 0) parti += "WIFI"
        if (m and BIT_CELLULARE != 0) parti += "CELLULARE"
        if (m and BIT_MOTO != 0) parti += "moto"
        if (m and BIT_PREDEFINITA != 0) parti += "predefinita"
        return parti.joinToString(" ")
    }

    /**
     * -1 is the value tipoNal returns when no start code is found.
     */
    private fun nal(t: Int) = when (t) {
        1 -> "parte"
        5 -> "intero"
        6 -> "SEI"
        7 -> "SPS"
        8 -> "PPS"
        -1 -> "?"
        else -> "nal $t"
    }

    /**
     * Il tipo NAL dopo lo start code all'inizio dei dati, o -1 se non c'è.
     */
    fun tipoNal(dati: ByteArray, lunghezza: Int = dati.size): Int {
        // Only start codes beginning at offsets 0 to 4 count, and only the first lunghezza bytes
        // are read.
        var i = 0
        while (i + 3 < dati.size.coerceAtMost(lunghezza) && i <= 4) {
            if (dati[i].toInt() == 0 && dati[i + 1].toInt() == 0) {
                // A three-byte start code 00 00 01; the low five bits of the next byte are the
                // type.
                if (dati[i + 2].toInt() == 1) return dati[i + 3].toInt() and 0x1F
                // A four-byte start code 00 00 00 01 needs one more byte in range. Example: 00 00
                // 00 01 65 gives 0x65 and 0x1F = 5.
                if (i + 4 < dati.size.coerceAtMost(lunghezza) && dati[i + 2].toInt() == 0
                    && dati[i + 3].toInt() == 1
                ) {
                    return dati[i + 4].toInt() and 0x1F
                }
            }
            i++
        }
        return -1
    }

    /**
     * Il "tuc" è un identificativo: nel testo scritto resta nascosto, sia fra
     * virgolette sia nella forma "TUC=".
     */
    private val SERIALE_JSON = Regex("\"tuc\"\\s*:\\s*\"[^\"]*(\"|$)")
    /**
     * The value runs until an underscore, a quote or the end of the text.
     */
    private val SERIALE_TESTO = Regex("TUC=[^_\"]*")

    /**
     * The JSON form is always rewritten as "tuc":"***" with the closing quote, even when the text
     * was cut inside the value.
     */
    fun senzaSeriale(testo: String): String =
        testo.replace(SERIALE_JSON, "\"tuc\":\"***\"")
            .replace(SERIALE_TESTO, "TUC=***")

    fun testo(dati: ByteArray, lunghezzaVera: Int): String = senzaSeriale(buildString {
        // Malformed UTF-8, such as a character cut at the end of a truncated packet, decodes to
        // the replacement character.
        for (c in String(dati, Charsets.UTF_8)) {
            // Control characters, newlines included, become '·', so a packet never breaks a line;
            // masking then runs on the cleaned text.
            append(if (c.code < 32) '·' else c)
        }
    }) + if (lunghezzaVera > dati.size) " …" else ""

    /**
     * Only captured bytes are printed; " …" marks that lunghezzaVera exceeded them.
     */
    fun esadecimale(dati: ByteArray, lunghezzaVera: Int): String =
        dati.joinToString(" ") { due(it.toInt() and 0xFF) } + if (lunghezzaVera > dati.size) " …" else ""

    private fun due(v: Int) = "%02x".format(Locale.ROOT, v and 0xFF)
    /**
     * The Italian locale gives a decimal comma: 1500 µs is written "1,5 ms", and 2048 bytes in kb
     * is "2,0 KB".
     */
    private fun ms(us: Int) = "%.1f ms".format(Locale.ITALY, us / 1000.0)
    private fun kb(b: Long) = "%.1f KB".format(Locale.ITALY, b / 1024.0)

    /** Un valore sconosciuto si scrive «?». */
    private fun numero(v: Int) = if (v == IGNOTO) "?" else v.toString()

    /**
     * Se le righe pesano più di `massimo` byte, toglie per prime quelle più
     * lontane dagli inneschi. Restituisce le righe rimaste e quante ne ha tolte.
     */
    fun taglia(
        righe: List<Riga>,
        inneschi: List<Long>,
        massimo: Int,
        inizioRiga: Int = byteInizioRiga(1),
    ): Pair<List<Riga>, Int> {
        // Weight is the UTF-8 size of the text plus the fixed per-line overhead, which for block 1
        // is 1 + 22 = 23 bytes.
        val pesi = IntArray(righe.size) { righe[it].testo.toByteArray().size + inizioRiga }
        var totale = pesi.sum().toLong()
        // Trimming needs at least one trigger, because minOf on an empty list throws.
        if (totale <= massimo) return righe to 0

        // La distanza di ogni riga dall'innesco più vicino.
        val distacco = LongArray(righe.size) { i ->
            inneschi.minOf { abs(righe[i].us - it) }
        }
        // The sort is stable, so among lines equally far from a trigger the earlier ones are
        // dropped first.
        val ordine = righe.indices.sortedByDescending { distacco[it] }
        val tagliate = BooleanArray(righe.size)
        var rimosse = 0
        // Example: with massimo 100 and weights 50, 40 and 30 (total 120), dropping the farthest
        // line of 50 leaves 70, so one line is removed.
        for (i in ordine) {
            if (totale <= massimo) break
            tagliate[i] = true
            totale -= pesi[i]
            rimosse++
        }
        // The lines kept stay in their original time order.
        return righe.filterIndexed { i, _ -> !tagliate[i] } to rimosse
    }

    /**
     * Uses the same weight formula as taglia, so a result of peso no greater than massimo means
     * taglia would keep every line.
     */
    fun peso(righe: List<Riga>, inizioRiga: Int = byteInizioRiga(1)): Int =
        righe.sumOf { it.testo.toByteArray().size + inizioRiga }
}

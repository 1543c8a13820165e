package it.bradalia.mirror

import android.content.Context
import android.view.MotionEvent
import kotlin.math.hypot

/**
 * Tocchi arrivati con lo schermo al buio.
 *
 * Mentre il buio dura l'app non scrive una riga per tocco: si conta e si tace, e quando il
 * buio finisce si lascia nel log il riassunto.
 */
internal object TocchiScuri {

    // Quanti diti si seguono insieme per misurare scivolo e durata.
    private const val DITA_SEGUITE = 10

    private var appoggiPrimi = 0
    private var appoggiAltri = 0
    private var spostamenti = 0
    private var alzate = 0
    private var annullati = 0
    private var ditaInsiemeMax = 0
    private var vetroSvuotato = 0
    private var contati = 0
    private var scartati = 0
    private var serieCominciate = 0

    // Serie chiuse per lunghezza: le caselle da 1 a 4 contano le serie di quei tocchi,
    // l'ultima quelle da cinque in su.
    private val serieFermeA = IntArray(6)

    // Pause fra un tocco contato e il precedente.
    private var pause = 0
    private var pausaMin = Long.MAX_VALUE
    private var pausaMax = 0L
    private var pausaSomma = 0L

    // I primi tocchi della serie in corso: pausa, posizione, dita sul vetro e impronta.
    private var serieQuanti = 0
    private val seriePause = LongArray(5)
    private val serieX = IntArray(5)
    private val serieY = IntArray(5)
    private val serieDita = IntArray(5)
    private val serieImpronta = IntArray(5)

    // La serie in corso ha visto il vetro lasciato o un tocco annullato.
    private var serieStacco = false
    private var tardivi = 0
    private var ultimoTardivo = 0L

    private var azzerateZona = 0
    private var azzerateDita = 0
    private var fuoriDalPulsante = 0

    // Dove e quando e' sceso ciascun dito, per misurarne scivolo e durata all'alzata.
    private val contattoX = FloatArray(DITA_SEGUITE)
    private val contattoY = FloatArray(DITA_SEGUITE)
    private val contattoDa = LongArray(DITA_SEGUITE)
    private var scivoloMin = Int.MAX_VALUE
    private var scivoloMax = 0
    private var scivoloSomma = 0L
    private var durataMin = Long.MAX_VALUE
    private var durataMax = 0L
    private var durataSomma = 0L
    private var contattiMisurati = 0
    private var densita = 1f

    private var inizioBuio = 0L   // 0 = fuori dal buio
    private var fineBuio = 0L

    /** Riporta a zero tutti i conti, compresi inizio e fine del buio. */
    fun azzera() {
        // Reentrant. buioComincia and riepiloga call this while already holding the lock. The
        // start times are cleared, but the contact coordinates are not, since a zero start already
        // marks a slot unused.
        synchronized(this) {
            appoggiPrimi = 0
            appoggiAltri = 0
            spostamenti = 0
            alzate = 0
            annullati = 0
            ditaInsiemeMax = 0
            vetroSvuotato = 0
            contati = 0
            scartati = 0
            serieCominciate = 0
            serieFermeA.fill(0)
            pausaMin = Long.MAX_VALUE
            pausaMax = 0L
            pausaSomma = 0L
            pause = 0
            serieQuanti = 0
            serieStacco = false
            inizioBuio = 0L
            fineBuio = 0L
            tardivi = 0
            ultimoTardivo = 0L
            azzerateZona = 0
            azzerateDita = 0
            fuoriDalPulsante = 0
            contattoDa.fill(0L)
            scivoloMin = Int.MAX_VALUE
            scivoloMax = 0
            scivoloSomma = 0L
            durataMin = Long.MAX_VALUE
            durataMax = 0L
            durataSomma = 0L
            contattiMisurati = 0
        }
    }

    /** Comincia un buio nuovo: chiude i tardivi del precedente e riparte da zero. */
    fun buioComincia(adesso: Long, densitaSchermo: Float) {
        // The late touches are summarised before the reset, because azzera clears both the late
        // count and fineBuio, which that summary measures from.
        synchronized(this) {
            riepilogaTardivi()
            azzera()
            inizioBuio = adesso

            // A zero or negative density would make the slide division in misuraContatto give
            // infinity or nonsense, so it falls back to 1.
            densita = if (densitaSchermo > 0f) densitaSchermo else 1f
        }
    }

    /** Un evento di tocco arrivato al buio. */
    fun evento(e: MotionEvent) {
        synchronized(this) {
            val nDita = e.pointerCount
            if (nDita > ditaInsiemeMax) {
                ditaInsiemeMax = nDita
            }
            // Runs before the counters, inside the same lock, and reads the start times recorded
            // by earlier events.
            misuraContatto(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    appoggiPrimi++
                }

                MotionEvent.ACTION_POINTER_DOWN -> {
                    appoggiAltri++
                }

                MotionEvent.ACTION_MOVE -> {
                    spostamenti++
                }

                MotionEvent.ACTION_POINTER_UP -> {
                    alzate++
                }

                MotionEvent.ACTION_UP -> {
                    alzate++
                    vetroSvuotato++
                    serieStacco = true
                }

                MotionEvent.ACTION_CANCEL -> {
                    annullati++
                    serieStacco = true
                }
            }
        }
    }

    /** Un tocco arrivato a buio gia' chiuso. */
    fun eventoTardivo(adesso: Long) {
        // Only the count and the time of the last one are kept. riepilogaTardivi measures that
        // time from fineBuio.
        synchronized(this) { tardivi++ ; ultimoTardivo = adesso }
    }

    // Alla discesa di un dito ne segna posizione e ora; all'alzata misura quanto e'
    // scivolato (diviso per la densita' dello schermo) e quanto e' rimasto giu'.
    private fun misuraContatto(e: MotionEvent) {
        val i = e.actionIndex
        val id = try { e.getPointerId(i) } catch (t: Throwable) { -1 }
        // Only pointer ids 0 to 9 are followed. Higher ids, or an id that could not be read (-1),
        // still count in evento but get no slide or duration.
        if (id !in contattoX.indices) return
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                contattoX[id] = try {
                    e.getX(i)
                } catch (t: Throwable) {
                    0f
                }
                contattoY[id] = try {
                    e.getY(i)
                } catch (t: Throwable) {
                    0f
                }
                contattoDa[id] = e.eventTime
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // A zero start means this finger has no recorded touch-down, for example one that
                // went down before the reset. Its lift is skipped rather than measured from zero.
                if (contattoDa[id] == 0L) return
                val x = try { e.getX(i) } catch (t: Throwable) { contattoX[id] }
                val dx = x - contattoX[id]
                val y = try { e.getY(i) } catch (t: Throwable) { contattoY[id] }
                val dy = y - contattoY[id]
                val stradaPx = hypot(dx.toDouble(), dy.toDouble())
                // Example: a drift of 30 by 40 pixels is a 50-pixel path. At a density of 2.5 it
                // is stored as 20, truncated toward zero.
                val stradaDp = (stradaPx / densita).toInt()
                val dura = (e.eventTime - contattoDa[id]).coerceAtLeast(0L)
                // Clearing the start marks the slot free, so a repeated lift for the same id is
                // not measured twice.
                contattoDa[id] = 0L
                if (stradaDp < scivoloMin) scivoloMin = stradaDp
                if (stradaDp > scivoloMax) scivoloMax = stradaDp
                scivoloSomma += stradaDp
                if (dura < durataMin) durataMin = dura
                if (dura > durataMax) durataMax = dura
                durataSomma += dura
                contattiMisurati++
            }
        }
    }

    /** Una serie azzerata, per la zona o per le dita. */
    fun serieAzzerata(perZona: Boolean) {
        synchronized(this) { if (perZona) azzerateZona++ else azzerateDita++ }
    }

    /** Un tocco caduto fuori dal pulsante. */
    fun toccoFuoriDalPulsante() {
        synchronized(this) { fuoriDalPulsante++ }
    }

    /** Un tocco scartato. */
    fun scartato() {
        synchronized(this) { scartati++ }
    }

    /** Un tocco contato e la pausa dal precedente; le pause negative non entrano nel ritmo. */
    fun contato(pausa: Long, nuovaSerie: Boolean, evento: MotionEvent) {
        synchronized(this) {
            contati++
            if (pausa >= 0) {
                if (pausa < pausaMin) pausaMin = pausa
                if (pausa > pausaMax) pausaMax = pausa
                pausaSomma += pausa
                pause++
            }
            if (nuovaSerie) {
                // The position is reset before storing, so the touch that opens a series lands in
                // slot 0.
                serieCominciate++; serieQuanti = 0; serieStacco = false
            }
            // Only the first five touches of a series are kept for the series report. Later ones
            // are still counted in contati and the pauses.
            if (serieQuanti < seriePause.size) {
                // A new series stores -1 for its first touch, so the pause from the previous
                // series never enters the series minimum and maximum.
                seriePause[serieQuanti] = if (nuovaSerie) -1L else pausa
                val i = evento.actionIndex
                serieX[serieQuanti] = try { evento.getX(i).toInt() } catch (t: Throwable) { 0 }
                serieY[serieQuanti] = try { evento.getY(i).toInt() } catch (t: Throwable) { 0 }
                serieDita[serieQuanti] = evento.pointerCount
                serieImpronta[serieQuanti] = try { evento.getTouchMajor(i).toInt() } catch (t: Throwable) { 0 }
                serieQuanti++
            }
        }
    }

    /** Una serie chiusa dopo [quanti] tocchi. */
    fun serieChiusa(quanti: Int) {
        synchronized(this) {
            // Zero or negative lengths are ignored. Lengths 1 to 5 go to their own box, and
            // anything longer goes to the last one, so 7 adds to box 5. Box 0 is never used.
            val i = if (quanti in 1 until serieFermeA.size) quanti else if (quanti >= serieFermeA.size) serieFermeA.size - 1 else return
            serieFermeA[i]++
        }
    }

    /** Scrive nel log come e' andata la serie in corso, se ha almeno due tocchi. */
    fun raccontaSerieVincente() {
        synchronized(this) {
            // With fewer than two touches there is no spread or pause to report.
            if (serieQuanti < 2) return
            var minPausa = Long.MAX_VALUE
            var maxPausa = 0L
            var minX = Int.MAX_VALUE
            var maxX = Int.MIN_VALUE
            var minY = Int.MAX_VALUE
            var maxY = Int.MIN_VALUE
            var minImpronta = Int.MAX_VALUE
            var maxImpronta = 0
            for (k in 0 until serieQuanti) {
                val p = seriePause[k]
                if (p >= 0) {
                    if (p < minPausa) minPausa = p
                    if (p > maxPausa) maxPausa = p
                }
                val x = serieX[k]
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                val y = serieY[k]
                if (y < minY) minY = y
                if (y > maxY) maxY = y
                val v = serieImpronta[k]
                if (v < minImpronta) minImpronta = v
                if (v > maxImpronta) maxImpronta = v
            }
            EventLog.data(
                R.string.log_srv_scuro_serie_vincente,
                serieQuanti,
                if (minPausa == Long.MAX_VALUE) 0L else minPausa, maxPausa,
                maxX - minX, maxY - minY,
                serieDita[0], serieDita[serieQuanti - 1],
            )
            EventLog.data(if (serieStacco) R.string.log_srv_scuro_staccato else R.string.log_srv_scuro_attaccato)
            // The fingerprint line is written only if at least one touch reported a major axis
            // above zero.
            if (maxImpronta > 0) EventLog.data(
                R.string.log_srv_scuro_impronta,
                if (minImpronta == Int.MAX_VALUE) 0 else minImpronta, maxImpronta,
            )
        }
    }

    /** Da quanto dura il buio, 0 se non e' cominciato. */
    fun durataBuioMs(adesso: Long): Long =
        synchronized(this) { if (inizioBuio != 0L) adesso - inizioBuio else 0L }

    fun arrivatiFinora(): Int =
        synchronized(this) { appoggiPrimi + appoggiAltri + spostamenti + alzate + annullati }

    fun contatiFinora(): Int =
        synchronized(this) { contati }

    /**
     * Example: 59999 gives "59s", and 125000 gives "2m 5s". Seconds are truncated, not rounded.
     */
    fun tempo(ms: Long): String {
        val s = ms / 1000
        return if (s < 60) "${s}s" else "${s / 60}m ${s % 60}s"
    }

    /** Scrive il riassunto del buio e azzera tutto. */
    fun riepiloga(adesso: Long) {
        synchronized(this) {
            // Zero start means no dark period is open, including after azzera, so a second call
            // writes nothing.
            if (inizioBuio == 0L) return
            val durataMs = (adesso - inizioBuio).coerceAtLeast(0L)
            // This counts every event that reached evento, moves included, not just counted
            // touches.
            if (arrivatiFinora() == 0) {
                EventLog.data(R.string.log_srv_scuro_niente, tempo(durataMs))
            } else {
                EventLog.data(
                    R.string.log_srv_scuro_arrivi,
                    appoggiPrimi, appoggiAltri, spostamenti, alzate, annullati, ditaInsiemeMax, vetroSvuotato,
                )
                EventLog.data(
                    R.string.log_srv_scuro_contati,
                    contati, scartati, 120L, serieCominciate,
                    serieFermeA[1], serieFermeA[2], serieFermeA[3], serieFermeA[4], serieFermeA[serieFermeA.size - 1],
                )
                // This guard avoids dividing by zero. The average is an integer division and
                // truncates.
                if (pause > 0) EventLog.data(
                    R.string.log_srv_scuro_ritmo, pausaMin, pausaMax, pausaSomma / pause,
                )
                EventLog.data(
                    R.string.log_srv_scuro_azzerate,
                    azzerateZona, 150, azzerateDita, fuoriDalPulsante,
                )
                // This guard avoids dividing by zero when no finger was both put down and lifted
                // during the dark.
                if (contattiMisurati > 0) {
                    EventLog.data(
                        R.string.log_srv_scuro_scivolo,
                        scivoloMin, scivoloMax, (scivoloSomma / contattiMisurati).toInt(), contattiMisurati,
                    )
                    EventLog.data(
                        R.string.log_srv_scuro_durata,
                        durataMin, durataMax, durataSomma / contattiMisurati,
                    )
                }
            }
            azzera()
            // Must come after azzera, which would otherwise wipe it. Late touches from here on are
            // measured from this moment.
            fineBuio = adesso
        }
    }

    /** Scrive quanti tocchi sono arrivati dopo la fine del buio, e ne azzera il conto. */
    fun riepilogaTardivi() {
        synchronized(this) {
            if (tardivi == 0) return
            // Example: an end at 1000 and a last late touch at 4000 give 3000. With no recorded
            // end it gives 0.
            val dopo = if (fineBuio == 0L) 0L else (ultimoTardivo - fineBuio).coerceAtLeast(0L)
            EventLog.data(R.string.log_srv_scuro_dopo, tardivi, dopo)
            tardivi = 0; ultimoTardivo = 0L
        }
    }

    /** Come [riepilogaTardivi], ma senza azzerare il conto. */
    fun riepilogaTardiviSenzaChiudere() {
        synchronized(this) {
            if (tardivi == 0) return
            val dopo = if (fineBuio == 0L) 0L else (ultimoTardivo - fineBuio).coerceAtLeast(0L)
            EventLog.data(R.string.log_srv_scuro_dopo_finora, tardivi, dopo)
        }
    }

    /** Il riassunto del buio in corso, senza chiuderlo. */
    fun riepilogaSenzaChiudere(adesso: Long) {
        // This repeats the lines of riepiloga without the reset, so changes to one summary should
        // be mirrored in the other.
        synchronized(this) {
            if (inizioBuio == 0L) return
            val durataMs = (adesso - inizioBuio).coerceAtLeast(0L)
            EventLog.data(R.string.log_srv_scuro_in_corso, tempo(durataMs))
            if (arrivatiFinora() == 0) {
                EventLog.data(R.string.log_srv_scuro_niente_finora, tempo(durataMs))
                return
            }
            EventLog.data(
                R.string.log_srv_scuro_arrivi,
                appoggiPrimi, appoggiAltri, spostamenti, alzate, annullati, ditaInsiemeMax, vetroSvuotato,
            )
            EventLog.data(
                R.string.log_srv_scuro_contati,
                contati, scartati, 120L, serieCominciate,
                serieFermeA[1], serieFermeA[2], serieFermeA[3], serieFermeA[4], serieFermeA[serieFermeA.size - 1],
            )
            if (pause > 0) EventLog.data(
                R.string.log_srv_scuro_ritmo, pausaMin, pausaMax, pausaSomma / pause,
            )
            EventLog.data(
                R.string.log_srv_scuro_azzerate,
                azzerateZona, 150, azzerateDita, fuoriDalPulsante,
            )
            if (contattiMisurati > 0) {
                EventLog.data(
                    R.string.log_srv_scuro_scivolo, scivoloMin, scivoloMax, (scivoloSomma / contattiMisurati).toInt(), contattiMisurati,
                )
                EventLog.data(
                    R.string.log_srv_scuro_durata, durataMin, durataMax, durataSomma / contattiMisurati,
                )
            }
        }
    }

    /**
     * Se il servizio non gira ma il buio risultava ancora in corso, il servizio e' morto al
     * buio: lo si segnala una volta e si toglie il segno.
     */
    fun mortoAlBuio(c: Context) {
        try {
            if (MirrorService.inEsecuzione) return
            val p = Preferenze.di(c)
            if (!p.getBoolean("buio_in_corso", false)) return
            // The flag is cleared synchronously before the warning is written, so the warning
            // appears once even if logging throws.
            p.edit().putBoolean("buio_in_corso", false).commit()

            EventLog.warn(R.string.log_srv_scuro_morto_al_buio)
        } catch (t: Throwable) {
            // Solo diagnostica: un errore qui non deve fermare nessuno.
        }
    }

    /** Ricorda nelle preferenze se il buio e' in corso. */
    fun segna(c: Context, buioInCorso: Boolean) {
        try {
            // commit writes synchronously, so the flag is on disk before this returns.
            Preferenze.di(c).edit().putBoolean("buio_in_corso", buioInCorso).commit()
        } catch (t: Throwable) {
            // Solo diagnostica: un errore qui non deve fermare nessuno.
        }
    }
}

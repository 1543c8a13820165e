/*
 * Records drops of the channels linking the phone to the bike during a mirroring session, and
 * writes a summary to the event log. prepara stores the context and three callbacks and resets all
 * counters. canaleAperto and canaleChiuso track which channels are open, battito feeds heartbeat
 * timing statistics, and caduta takes a snapshot of phone state and folds drops that come within
 * ten seconds of a group's first drop into that group. Two locks split the state: lucchetto guards
 * the session, channel maps and drop lists, and lucchettoBattito guards the heartbeat counters.
 * riepilogaSenzaChiudere writes the summary mid-session; riepiloga writes it and then clears
 * everything, so drops are ignored until prepara runs again.
 */
package it.bradalia.mirror

import android.app.KeyguardManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registro delle cadute dei canali del collegamento con la moto: per ogni caduta annota chi
 * restava aperto e lo stato del telefono, e ne scrive il riepilogo della sessione.
 */
object CaduteCollegamento {

    /**
     * A drop within this many ms of its group's first drop joins that group instead of starting a
     * new one.
     */
    private const val RAGGRUPPA_MS = 10_000L
    /**
     * Only the first 20 group-opening drops keep full detail; later ones still count in quante and
     * tempi.
     */
    private const val MASSIMO_ELENCATE = 20

    /**
     * A heartbeat gap longer than this counts as slow.
     */
    private const val BATTITO_LENTO_MS = 400L
    /**
     * A heartbeat gap longer than this counts as very slow, and also as slow.
     */
    private const val BATTITO_LENTISSIMO_MS = 1_000L

    /**
     * The worst gap taken from the current and previous windows covers roughly the last five to
     * ten seconds of heartbeats.
     */
    private const val FINESTRA_BATTITO_MS = 5_000L

    /**
     * Marker for a reading that could not be taken; misura and the summary print it as unknown.
     */
    private const val IGNOTO = Int.MIN_VALUE

    /**
     * Context and callbacks are set by prepara; the defaults below are what riepiloga restores.
     */
    @Volatile private var app: Context? = null
    @Volatile private var suRete: () -> Boolean = { false }
    @Volatile private var reteDellaMoto: () -> Network? = { null }
    @Volatile private var davanti: () -> Boolean = { true }

    /**
     * Phone state read by leggiAmbiente; IGNOTO, or -1 for inCarica and cassetto, means the value
     * was not read.
     */
    private class Ambiente(
        val reteMoto: Boolean,
        val segnale: Int,
        val calore: Int,
        val batteriaDecimi: Int,
        val inCarica: Int,
        val appDavanti: Boolean,
        val schermo: Int,
        val frequenzaMhz: Int = IGNOTO,
        val linkMbps: Int = IGNOTO,
        val cassetto: Int = -1,
        val apparecchiBt: String = ""
    )

    /**
     * One drop that opened a group; constructor values are fixed at drop time, the var fields
     * below change as later events arrive.
     */
    private class Caduta(
        val numero: Int,
        val quandoMs: Long,
        val istante: Long,
        val canale: Int,
        val motivo: Any,
        val apertoDaMs: Long,
        val battitoPeggiore: Long,
        val reteMoto: Boolean,
        val velocita: Int,
        val segnale: Int,
        val calore: Int,
        val batteriaDecimi: Int,
        val inCarica: Int,
        val appDavanti: Boolean,
        val schermo: Int,
        val kbitPrima: Double,
        val etaVelocitaMs: Long,
        val datiFinQui: Int,
        val bluetoothSu: Boolean,
        val codiceBluetooth: Int,
        val etaDatoMs: Long = -1L,
        val frequenzaMhz: Int = IGNOTO,
        val linkMbps: Int = IGNOTO,
        val cassetto: Int = -1,
        val apparecchiBt: String = "",
        val frameComandiFinQui: Int = 0
    ) {
        /**
         * Number of further drops folded into this group.
         */
        var altriCanali = 0
        /**
         * True if the video channel fell, either as the opener or as a later member of the group.
         */
        var videoCaduto = false
        /**
         * Ms from the drop to the video's return, set once by videoTornato; -1 while the video has
         * not returned.
         */
        var ripresaMs = -1L
        /**
         * Channels still open at drop time, in ORDINE_CANALI order; each later drop in the group
         * removes its own channel.
         */
        var canaliSu: List<Int> = emptyList()
    }

    /**
     * These counters are written by callers without lucchetto, so they are volatile or atomic and
     * registra reads them once each.
     */
    @Volatile private var velocitaKmh: Int = IGNOTO
    @Volatile private var velocitaIstante: Long = 0L
    private val datiDallaMoto = AtomicInteger(0)
    @Volatile private var ultimoDatoIstante: Long = 0L
    private val frameDaiComandi = AtomicInteger(0)
    @Volatile private var filoBluetooth: Boolean = false
    @Volatile private var codiceBluetooth: Int = IGNOTO

    /**
     * Must run before caduta records anything, because registra and scrivi do nothing while
     * inizioMirroring is 0.
     */
    fun prepara(
        contesto: Context,
        sullaReteDellaMoto: () -> Boolean,
        reteMoto: () -> Network?,
        appDavanti: () -> Boolean
    ) {
        app = contesto.applicationContext
        suRete = sullaReteDellaMoto
        reteDellaMoto = reteMoto
        davanti = appDavanti
        velocitaKmh = IGNOTO
        velocitaIstante = 0L
        datiDallaMoto.set(0)
        ultimoDatoIstante = 0L
        frameDaiComandi.set(0)
        filoBluetooth = false
        codiceBluetooth = IGNOTO
        synchronized(lucchetto) {
            // A nonzero start time marks the session as active for registra and scrivi.
            inizioMirroring = SystemClock.elapsedRealtime()
            qualcosaSiEAperto = false
            quante = 0
            cadute.clear()
            tempi.clear()
            gruppoCorrente = null
            ultimoVideo = null
            aperture.clear()
            volteAperto.clear()
            ultima.clear()
        }
        synchronized(lucchettoBattito) {
            ultimoBattito = 0L
            quanti = 0
            somma = 0L
            massimo = 0L
            lentiOltre400Ms = 0
            lentiOltre1s = 0
            inizioFinestra = 0L
            massimoFinestraCorrente = 0L
            massimoFinestraPrecedente = 0L
            battitiComandi = 0
            battitiComandiFalliti = 0
        }
    }

    /**
     * A negative value clears the speed: -1 sets IGNOTO and time 0, so a later drop reports the
     * speed age as -1.
     */
    fun velocita(kmh: Int) {
        if (kmh < 0) {
            velocitaKmh = IGNOTO
            velocitaIstante = 0L
            return
        }
        velocitaKmh = kmh
        velocitaIstante = SystemClock.elapsedRealtime()
    }

    /**
     * Returns null when the speed is unknown, paired with the time of the last reading (0 if there
     * was none).
     */
    fun ultimaVelocita(): Pair<Int?, Long> =
        velocitaKmh.takeIf { it != IGNOTO } to velocitaIstante

    /**
     * The count gives per-drop traffic deltas in the summary; the timestamp gives etaDatoMs.
     */
    fun datoDallaMoto() {
        datiDallaMoto.incrementAndGet()
        ultimoDatoIstante = SystemClock.elapsedRealtime()
    }

    fun pacchettoDaiComandi() {
        frameDaiComandi.incrementAndGet()
    }

    fun bluetoothCollegato() {
        filoBluetooth = true
    }

    /**
     * The code is kept after disconnecting and is reported with each later drop.
     */
    fun bluetoothScollegato(codice: Int) {
        filoBluetooth = false
        codiceBluetooth = codice
    }

    private var inizioMirroring = 0L
    /**
     * Stays false until some channel opens or the video returns; scrivi skips the channel and drop
     * sections while it is false.
     */
    private var qualcosaSiEAperto = false

    private val lucchetto = Any()
    private var gruppoCorrente: Caduta? = null
    private val cadute = ArrayList<Caduta>(16)
    private val tempi = ArrayList<Long>(64)
    private var quante = 0
    private var ultimoVideo: Caduta? = null

    /**
     * aperture holds currently open channels with their open time; volteAperto counts opens per
     * channel; ultima keeps the last open time even after a close.
     */
    private val aperture = HashMap<Int, Long>(4)
    private val volteAperto = HashMap<Int, Int>(4)
    private val ultima = HashMap<Int, Long>(4)

    private val lucchettoBattito = Any()
    private var ultimoBattito = 0L
    private var quanti = 0
    private var somma = 0L
    private var massimo = 0L
    private var lentiOltre400Ms = 0
    private var lentiOltre1s = 0
    private var inizioFinestra = 0L
    private var massimoFinestraCorrente = 0L
    private var massimoFinestraPrecedente = 0L
    /**
     * Successful and failed command heartbeats, reported as two totals by scriviBattitoComandi.
     */
    private var battitiComandi = 0
    private var battitiComandiFalliti = 0

    fun canaleAperto(canale: Int) {
        // Everything runs inside runCatching, so a failure here never reaches the caller.
        runCatching {
            val adesso = SystemClock.elapsedRealtime()
            synchronized(lucchetto) {
                qualcosaSiEAperto = true
                aperture[canale] = adesso
                volteAperto[canale] = (volteAperto[canale] ?: 0) + 1
                ultima[canale] = adesso
            }
            ScatolaNera.raro(ScatolaNeraRighe.RA_CANALE_APERTO, ScatolaNera.codiceCanale(canale))
            // Reopening the heartbeat channel clears its timing, so the gap across the closed
            // period is not counted as a slow beat and old window peaks are dropped.
            if (canale == R.string.log_tft_canale_battito) {
                synchronized(lucchettoBattito) {
                    ultimoBattito = 0L
                    massimoFinestraCorrente = 0L
                    massimoFinestraPrecedente = 0L
                }
            }
        }
    }

    fun canaleChiuso(canale: Int) {
        runCatching {
            // ultima and volteAperto are kept, so the summary still shows the channel's history
            // after it closes.
            synchronized(lucchetto) { aperture.remove(canale) }
            ScatolaNera.raro(ScatolaNeraRighe.RA_CANALE_CHIUSO, ScatolaNera.codiceCanale(canale))
        }
    }

    /**
     * Example: beats at 1000, 1300 and 2800 ms give gaps 300 and 1500; only the second counts as
     * slow and very slow, and the maximum becomes 1500.
     */
    fun battito() {
        val adesso = SystemClock.elapsedRealtime()
        synchronized(lucchettoBattito) {
            val precedente = ultimoBattito
            ultimoBattito = adesso
            // The first beat after a reset only starts the window and measures nothing.
            if (precedente == 0L) {
                inizioFinestra = adesso
                return
            }
            val tempo = adesso - precedente
            quanti++
            somma += tempo
            if (tempo > massimo) {
                massimo = tempo
            }
            if (tempo > BATTITO_LENTO_MS) {
                lentiOltre400Ms++
            }
            if (tempo > BATTITO_LENTISSIMO_MS) {
                lentiOltre1s++
            }
            // The window rolls on the first beat at least 5 s after it started; the gap that
            // crosses the boundary counts toward the new window.
            if (adesso - inizioFinestra >= FINESTRA_BATTITO_MS) {
                massimoFinestraPrecedente = massimoFinestraCorrente
                massimoFinestraCorrente = 0L
                inizioFinestra = adesso
            }
            if (tempo > massimoFinestraCorrente) {
                massimoFinestraCorrente = tempo
            }
        }
    }

    fun battitoComandi(riuscito: Boolean) {
        synchronized(lucchettoBattito) {
            if (riuscito) {
                battitiComandi++
            } else {
                battitiComandiFalliti++
            }
        }
    }

    /**
     * Registra la caduta di un canale; la scatola nera scrive l'innesco soltanto quando la caduta
     * apre un nuovo gruppo.
     */
    fun caduta(canale: Int, motivo: Any) {
        runCatching {
            // The event is logged first; its returned timestamp is used only if this drop opens a
            // new group.
            val istanteUs = ScatolaNera.canaleCaduto(canale, motivo)
            val adesso = SystemClock.elapsedRealtime()
            // Phone state is read before taking lucchetto, so registra's locked section only
            // copies values.
            val ambiente = leggiAmbiente()
            // The worst recent gap is taken before a heartbeat drop resets the timing, so that
            // drop still reports it.
            val peggiore = synchronized(lucchettoBattito) {
                val massimo = maxOf(massimoFinestraCorrente, massimoFinestraPrecedente)
                if (canale == R.string.log_tft_canale_battito) {
                    ultimoBattito = 0L
                    massimoFinestraCorrente = 0L
                    massimoFinestraPrecedente = 0L
                }
                massimo
            }
            if (registra(canale, motivo, adesso, ambiente, peggiore)) {
                ScatolaNera.innescoCaduta(canale, istanteUs)
            }
        }
    }

    /**
     * Returns true only when the drop opens a new group. Example: drops at 0, 4 and 12 s; the 4 s
     * drop joins (4 ≤ 10), while 12 s is measured from the opener, not the 4 s drop, so it opens a
     * new group.
     */
    private fun registra(
        canale: Int,
        motivo: Any,
        adesso: Long,
        ambiente: Ambiente,
        peggiore: Long
    ): Boolean {
        return synchronized(lucchetto) {
            // Before prepara or after riepiloga, drops are ignored.
            if (inizioMirroring == 0L) return false
            val mancaIlVideo = canale == R.string.log_tft_canale_video
            // Removing the channel keeps it out of canaliSu; apertoDaMs is -1 when the channel was
            // not recorded as open.
            val apertoDa = aperture.remove(canale)
            val apertoDaMs = if (apertoDa != null) adesso - apertoDa else -1L

            val gruppo = gruppoCorrente
            // The window counts from the group's first drop, so a chain of close drops cannot
            // stretch a group forever.
            if (gruppo != null && adesso - gruppo.istante <= RAGGRUPPA_MS) {
                gruppo.altriCanali++
                if (mancaIlVideo) {
                    gruppo.videoCaduto = true
                    ultimoVideo = gruppo
                }
                gruppo.canaliSu = gruppo.canaliSu.filter { it != canale }
                return false
            }

            val numero = ++quante
            // quandoMs is relative to the session start, which makes it comparable with totale in
            // scrivi.
            val quando = adesso - inizioMirroring
            val rete = ambiente.reteMoto
            val kbit = ContatoreVideo.kbitUltimoTratto()
            val velocita = velocitaKmh
            val istanteVelocita = velocitaIstante
            // Age of the last speed reading, or -1 when no speed has been received.
            val velocitaMs = if (istanteVelocita == 0L) -1L else adesso - istanteVelocita
            val datiFinQui = datiDallaMoto.get()
            val istanteDato = ultimoDatoIstante
            val etaDatoMs = if (istanteDato == 0L) -1L
                else (adesso - istanteDato).coerceAtLeast(0L)
            val frameFinQui = frameDaiComandi.get()

            val c = Caduta(
                numero, quando, adesso, canale, motivo, apertoDaMs, peggiore, rete, velocita,
                ambiente.segnale, ambiente.calore, ambiente.batteriaDecimi, ambiente.inCarica, ambiente.appDavanti, ambiente.schermo, kbit,
                velocitaMs, datiFinQui, filoBluetooth, codiceBluetooth, etaDatoMs,
                ambiente.frequenzaMhz, ambiente.linkMbps, ambiente.cassetto, ambiente.apparecchiBt,
                frameFinQui
            )
            c.videoCaduto = mancaIlVideo
            if (c.videoCaduto) ultimoVideo = c
            // Channel ids missing from ORDINE_CANALI sort after the known ones.
            c.canaliSu = aperture.keys.sortedBy {
                ORDINE_CANALI.indexOf(it).takeIf { i -> i >= 0 } ?: ORDINE_CANALI.size
            }
            gruppoCorrente = c

            // tempi records every group opener, even past the list cap, so the halves and the
            // rhythm cover all of them.
            tempi.add(c.quandoMs)
            if (cadute.size < MASSIMO_ELENCATE) cadute.add(c)
            true
        }
    }

    fun videoTornato() {
        runCatching {
            ScatolaNera.raro(ScatolaNeraRighe.RA_VIDEO_TORNATO)
            val adesso = SystemClock.elapsedRealtime()
            synchronized(lucchetto) {
                qualcosaSiEAperto = true
                ultimoVideo?.let {
                    // Only the first return after a video drop sets the recovery time.
                    if (it.ripresaMs < 0) it.ripresaMs = adesso - it.istante
                }
                ultimoVideo = null
                // Clearing the group means the next drop after the video returns always opens a
                // new group.
                gruppoCorrente = null
            }
        }
    }

    fun riepilogaSenzaChiudere() {
        scrivi(dopoLaFine = false)
    }

    fun riepiloga() {
        scrivi(dopoLaFine = true)
        synchronized(lucchetto) {
            inizioMirroring = 0L
            qualcosaSiEAperto = false
            quante = 0
            cadute.clear()
            tempi.clear()
            gruppoCorrente = null
            ultimoVideo = null
            aperture.clear()
            volteAperto.clear()
            ultima.clear()
        }

        // Restoring the defaults drops the stored context and callbacks.
        app = null
        suRete = { false }
        reteDellaMoto = { null }
        davanti = { true }
    }

    /**
     * Example: video opened 3 times, last at 40 s, with adesso at 100 s, gives a line with count 3
     * and an age of 60 s; a channel never opened gets the never line.
     */
    private fun scriviCanali(
        adesso: Long,
        volteAperto: Map<Int, Int>,
        ultima: Map<Int, Long>,
        aperti: Set<Int>,
        ultimaCaduta: Long,
        dopoLaFine: Boolean
    ) {
        ORDINE_CANALI.forEach { canale ->
            val quante = volteAperto[canale] ?: 0
            val ultimaVolta = ultima[canale]
            if (quante == 0 || ultimaVolta == null) {
                EventLog.data(R.string.log_cadute_canale_mai, EventLog.Res(canale))
            } else {
                EventLog.data(
                    R.string.log_cadute_canale_aperto,
                    EventLog.Res(canale),
                    quante,
                    TocchiScuri.tempo(adesso - ultimaVolta)
                )
            }
        }
        // The heartbeat check below only makes sense once a drop has happened.
        if (ultimaCaduta == 0L) return
        val video = ultima[R.string.log_tft_canale_video]
        val battito = ultima[R.string.log_tft_canale_battito]
        // Reported when the video reopened after the last drop, the heartbeat is not open now, and
        // it was last opened before that drop or never.
        if (video != null && video > ultimaCaduta &&
            R.string.log_tft_canale_battito !in aperti &&
            (battito == null || battito < ultimaCaduta)
        ) {
            EventLog.data(
                if (dopoLaFine) R.string.log_cadute_battito_non_riaperto
                else R.string.log_cadute_battito_finora_non_riaperto,
                TocchiScuri.tempo(adesso - ultimaCaduta),
                TocchiScuri.tempo(video - ultimaCaduta)
            )
        }
    }

    private fun scrivi(dopoLaFine: Boolean) {
        val adesso = SystemClock.elapsedRealtime()
        val qualcosaAperto: Boolean
        val volteAperto: Map<Int, Int>
        val ultima: Map<Int, Long>
        val cadute: List<Caduta>
        val tempi: List<Long>
        val quante: Int
        val ultimaCaduta: Long
        val aperti: Set<Int>
        val totale: Long
        // State is copied under the lock and logged afterwards, so event logging never runs while
        // lucchetto is held.
        synchronized(lucchetto) {
            val da = inizioMirroring
            // With no active session nothing is written, not even the bike data line.
            if (da == 0L) return
            qualcosaAperto = qualcosaSiEAperto
            // totale is at least 1 ms.
            totale = (adesso - da).coerceAtLeast(1)
            quante = this.quante
            cadute = ArrayList(this.cadute)
            tempi = ArrayList(this.tempi)
            volteAperto = HashMap(this.volteAperto)
            ultima = HashMap(this.ultima)
            aperti = HashSet(this.aperture.keys)
            // Converts the last relative drop time back to elapsedRealtime; 0 when there was no
            // drop.
            ultimaCaduta = this@CaduteCollegamento.tempi.lastOrNull()?.let { da + it } ?: 0L
        }
        val dati = datiDallaMoto.get()
        val istanteDato = ultimoDatoIstante
        if (dati > 0 && istanteDato > 0L) {
            EventLog.data(R.string.log_cadute_dati_moto_sessione, dati, TocchiScuri.tempo(adesso - istanteDato))
        } else {
            EventLog.data(R.string.log_cadute_dati_moto_nessuno)
        }
        scriviBattitoComandi()

        if (!qualcosaAperto) return
        scriviCanali(adesso, volteAperto, ultima, aperti, ultimaCaduta, dopoLaFine)

        if (quante == 0) {
            EventLog.data(R.string.log_cadute_nessuna, TocchiScuri.tempo(totale))
            scriviBattito()
            return
        }
        // Example: totale 60000 and tempi [5000, 31000, 45000] give meta 30000, so 1 drop falls in
        // the first half and 2 in the second.
        val meta = totale / 2
        val nellaPrimaMeta = tempi.count { it < meta }
        EventLog.data(
            R.string.log_cadute_intestazione,
            quante,
            TocchiScuri.tempo(totale),
            nellaPrimaMeta,
            tempi.size - nellaPrimaMeta
        )

        // Set only when the list was not capped; then the last listed drop is the latest one and
        // its traffic runs up to now.
        val ultimoNumero = quante.takeIf { it <= cadute.size }?.let { cadute.lastOrNull()?.numero }
        // Traffic between consecutive listed drops. Example: datiFinQui 100 then 160 gives 60.
        // With a capped list the last entry gets no delta, since the next opener is not stored.
        val attraverso = HashMap<Int, Pair<Int, Int>>(cadute.size)
        cadute.forEachIndexed { indice, caduta ->
            val dopo = cadute.getOrNull(indice + 1)
            when {
                dopo != null -> attraverso[caduta.numero] = Pair(
                    dopo.datiFinQui - caduta.datiFinQui,
                    dopo.frameComandiFinQui - caduta.frameComandiFinQui
                )
                quante <= cadute.size -> attraverso[caduta.numero] = Pair(
                    datiDallaMoto.get() - caduta.datiFinQui,
                    frameDaiComandi.get() - caduta.frameComandiFinQui
                )
            }
        }

        cadute.forEach { caduta ->
            EventLog.data(R.string.log_cadute_riga,
                caduta.numero,
                TocchiScuri.tempo(caduta.quandoMs),
                EventLog.Res(caduta.canale),
                caduta.motivo,
                if (caduta.apertoDaMs < 0) EventLog.Res(R.string.log_cadute_ignoto)
                    else TocchiScuri.tempo(caduta.apertoDaMs),
                when {
                    !caduta.videoCaduto -> EventLog.Res(R.string.log_cadute_video_su)
                    caduta.ripresaMs >= 0 -> TocchiScuri.tempo(caduta.ripresaMs)
                    else -> EventLog.Res(
                        if (dopoLaFine) R.string.log_cadute_mai_tornato else R.string.log_cadute_finora_non_tornato
                    )
                },
                caduta.altriCanali,
                misura(caduta.battitoPeggiore.toInt(), " ms", zeroNonEUnaMisura = true),
                if (caduta.canaliSu.isEmpty()) EventLog.Res(R.string.log_cadute_canali_nessuno)
                    else EventLog.Elenco(caduta.canaliSu)
            )
            EventLog.data(R.string.log_cadute_riga_telefono,
                caduta.numero,
                siNo(caduta.reteMoto),
                misura(caduta.velocita, " km/h"),
                misura(caduta.segnale, " dBm"),
                if (caduta.calore != IGNOTO && caduta.calore in PAROLA_CALORE.indices)
                    EventLog.Res(PAROLA_CALORE[caduta.calore])
                else EventLog.Res(R.string.log_cadute_ignoto),
                if (caduta.batteriaDecimi == IGNOTO) EventLog.Res(R.string.log_cadute_ignoto)
                    else String.format(Locale.US, "%.1f °C", caduta.batteriaDecimi / 10.0),
                when (caduta.inCarica) { 0 -> EventLog.Res(R.string.log_dati_no)
                    // Only 0 and 1 are valid here; -1 from leggiAmbiente prints as unknown.
                    1 -> EventLog.Res(R.string.log_dati_si); else -> EventLog.Res(R.string.log_cadute_ignoto) },
                EventLog.Res(if (caduta.appDavanti) R.string.log_app_davanti else R.string.log_app_dietro),
                EventLog.Res(
                    when (caduta.schermo) {
                        1 -> R.string.log_cadute_schermo_acceso
                        2 -> R.string.log_cadute_schermo_bloccato
                        else -> R.string.log_cadute_schermo_spento
                    }
                ),
                EventLog.Res(if (caduta.bluetoothSu) R.string.log_cadute_filo_aperto else R.string.log_cadute_filo_chiuso),
                misura(caduta.codiceBluetooth, "")
            )
            if (caduta.calore != IGNOTO && (caduta.calore < 0 || caduta.calore >= PAROLA_CALORE.size)) {
                EventLog.data(R.string.log_cadute_calore_strano, caduta.numero, caduta.calore)
            }
            // A bucket that was read but has no label gets an extra line with its raw value.
            if (caduta.cassetto != -1 && parolaCassetto(caduta.cassetto) == R.string.log_cadute_ignoto) {
                EventLog.data(R.string.log_cadute_cassetto_strano, caduta.numero, caduta.cassetto)
            }

            if (caduta.etaVelocitaMs >= 0) {
                EventLog.data(R.string.log_cadute_velocita_quando,
                    caduta.numero, TocchiScuri.tempo(caduta.etaVelocitaMs), caduta.datiFinQui)
            } else {
                EventLog.data(R.string.log_cadute_velocita_mai, caduta.numero, caduta.datiFinQui)
            }
            // A negative bitrate is skipped.
            if (caduta.kbitPrima >= 0.0) {
                EventLog.data(R.string.log_cadute_video_prima,
                    caduta.numero,
                    String.format(Locale.US, "%.1f", caduta.kbitPrima))
            }

            EventLog.data(R.string.log_cadute_riga_intorno,
                caduta.numero,
                if (caduta.etaDatoMs < 0) EventLog.Res(R.string.log_cadute_moto_sempre_muta)
                    else TocchiScuri.tempo(caduta.etaDatoMs),
                bandaWifi(caduta.frequenzaMhz),
                misura(caduta.linkMbps, " Mbit/s"),
                EventLog.Res(parolaCassetto(caduta.cassetto)),
                if (caduta.apparecchiBt.isBlank()) EventLog.Res(R.string.log_cadute_ignoto)
                    else caduta.apparecchiBt)
            attraverso[caduta.numero]?.let {
                EventLog.data(
                    if (ultimoNumero != null && caduta.numero == ultimoNumero) {
                        R.string.log_cadute_moto_fino_a_ora
                    } else {
                        R.string.log_cadute_moto_dopo
                    },
                    caduta.numero,
                    it.first,
                    it.second
                )
            }
        }
        // Counts the group openers beyond MASSIMO_ELENCATE that were left out of the list.
        if (quante > cadute.size) {
            EventLog.data(R.string.log_cadute_troppe, quante - cadute.size)
        }

        // Example: tempi [5000, 31000, 45000] and totale 60000 give gaps of 26000 and 14000 ms,
        // plus 15000 ms from the last drop to now.
        if (tempi.size >= 2) {
            val ritmo = buildString {
                for (i in 1 until tempi.size) {
                    if (i > 1) append(", ")
                    append(TocchiScuri.tempo(tempi[i] - tempi[i - 1]))
                }
            }
            EventLog.data(R.string.log_cadute_ritmo, ritmo, TocchiScuri.tempo(totale - tempi.last()))
        }
        scriviBattito()
    }

    /**
     * Integer mean: somma 900 over quanti 3 gives 300 ms; nothing is written with fewer than two
     * gaps.
     */
    private fun scriviBattito() {
        val quanti: Int
        val media: Long
        val massimo: Long
        val lenti: Int
        val lentissimi: Int
        synchronized(lucchettoBattito) {
            quanti = this.quanti
            media = if (this.quanti == 0) 0L else somma / this.quanti
            massimo = this.massimo
            lenti = lentiOltre400Ms
            lentissimi = lentiOltre1s
        }
        if (quanti < 2) return
        EventLog.data(
            R.string.log_cadute_battito,
            quanti,
            media,
            massimo,
            lenti,
            lentissimi
        )
    }

    private fun scriviBattitoComandi() {
        val buoni: Int
        val falliti: Int
        synchronized(lucchettoBattito) {
            buoni = battitiComandi
            falliti = battitiComandiFalliti
        }
        EventLog.data(R.string.log_cadute_battito_comandi, buoni, falliti)
    }

    /**
     * Each read is wrapped on its own, so one failing service leaves only its own field unknown.
     */
    private fun leggiAmbiente(): Ambiente {
        val rete = runCatching { suRete() }.getOrDefault(false)
        val appDavanti = runCatching { davanti() }.getOrDefault(true)
        // Without a context only the callbacks can be read, and every other field is unknown.
        val contesto = app ?: return Ambiente(rete, IGNOTO, IGNOTO, IGNOTO, -1, appDavanti, 0)
        val wifi = leggiFiloWifi(contesto)
        val batteria = runCatching {
            contesto.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
        }.getOrNull()
        val temperatura = batteria?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, IGNOTO) ?: IGNOTO
        val presa = batteria?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        val alimentazione = runCatching { contesto.getSystemService(Context.POWER_SERVICE) as? PowerManager }
            .getOrNull()
        val gestore = runCatching { contesto.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager }
            .getOrNull()
        // 2 = bloccato, 1 = acceso, 0 = spento
        val schermo = runCatching {
            // A locked keyguard wins over an interactive screen, so a lit but locked phone reports
            // 2.
            when {
                gestore?.isKeyguardLocked == true -> 2
                alimentazione?.isInteractive == true -> 1
                else -> 0
            }
        }.getOrDefault(0)

        return Ambiente(
            reteMoto = rete,
            segnale = leggiSegnale(contesto),
            calore = leggiCalore(alimentazione),
            batteriaDecimi = if (temperatura != IGNOTO && temperatura > -1000) temperatura else IGNOTO,
            inCarica = if (presa < 0) -1 else if (presa != 0) 1 else 0,
            appDavanti = appDavanti,
            schermo = schermo,
            frequenzaMhz = wifi.first,
            linkMbps = wifi.second,
            cassetto = leggiCassetto(contesto),
            apparecchiBt = leggiApparecchiBt()
        )
    }

    /**
     * Returns percent, raw temperature in tenths and charging 1/0. Example: level 45 with scale 50
     * gives 90; a missing level or scale gives IGNOTO.
     */
    fun fotoBatteria(): Triple<Int, Int, Int> {
        val c = app ?: return Triple(IGNOTO, IGNOTO, IGNOTO)
        val batteria = runCatching { c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }.getOrNull()
            ?: return Triple(IGNOTO, IGNOTO, IGNOTO)
        val livello = batteria.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scala = batteria.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val perCento = if (livello >= 0 && scala > 0) livello * 100 / scala else IGNOTO
        val temperatura = batteria.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, IGNOTO)
        val plugged = batteria.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        return Triple(perCento, temperatura, if (plugged < 0) IGNOTO else if (plugged != 0) 1 else 0)
    }

    /**
     * Raw battery extras and thermal status; IGNOTO where a value could not be read.
     */
    class Alimentazione(
        val presa: Int,
        val stato: Int,
        val millivolt: Int,
        val calore: Int
    )

    fun fotoAlimentazione(): Alimentazione {
        val c = app ?: return Alimentazione(IGNOTO, IGNOTO, IGNOTO, IGNOTO)
        val batteria = runCatching { c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }.getOrNull()
        val presa = batteria?.getIntExtra(BatteryManager.EXTRA_PLUGGED, IGNOTO) ?: IGNOTO
        val stato = batteria?.getIntExtra(BatteryManager.EXTRA_STATUS, IGNOTO) ?: IGNOTO
        val millivolt = batteria?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, IGNOTO) ?: IGNOTO
        val calore = leggiCalore(c.getSystemService(Context.POWER_SERVICE) as? PowerManager)
        return Alimentazione(presa, stato, millivolt, calore)
    }

    /**
     * Signal strength comes from the capabilities of the bike's network, not the default network;
     * it needs Android Q or later.
     */
    private fun leggiSegnale(c: Context): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return IGNOTO
        return runCatching {
            val gestore = c.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val rete = reteDellaMoto()
            val capacita = if (gestore != null && rete != null) gestore.getNetworkCapabilities(rete) else null
            capacita
                ?.signalStrength
                ?.takeIf { it != NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED }
                ?: IGNOTO
        }.getOrDefault(IGNOTO)
    }

    /**
     * App standby bucket, which needs Android P or later; -1 when unread.
     */
    private fun leggiCassetto(c: Context): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1
        return runCatching {
            (c.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager)
                ?.appStandbyBucket ?: -1
        }.getOrDefault(-1)
    }

    private fun leggiApparecchiBt(): String = ApparecchiBluetooth.elenco()

    /**
     * Values without a label map to unknown, which makes the summary add the odd-bucket line.
     */
    private fun parolaCassetto(b: Int) = when (b) {
        5 -> R.string.log_cadute_cassetto_esente
        UsageStatsManager.STANDBY_BUCKET_ACTIVE -> R.string.log_cadute_cassetto_attivo
        UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> R.string.log_cadute_cassetto_in_uso
        UsageStatsManager.STANDBY_BUCKET_FREQUENT -> R.string.log_cadute_cassetto_saltuario
        UsageStatsManager.STANDBY_BUCKET_RARE -> R.string.log_cadute_cassetto_raro
        UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> R.string.log_cadute_cassetto_limitato
        50 -> R.string.log_cadute_cassetto_inutilizzato
        else -> R.string.log_cadute_ignoto
    }

    /**
     * Example: 5180 MHz is labelled 5 GHz and 2437 MHz is labelled 2,4 GHz.
     */
    private fun bandaWifi(mhz: Int): Any = when {
        mhz == IGNOTO -> EventLog.Res(R.string.log_cadute_ignoto)
        mhz >= 5925 -> "6 GHz ($mhz MHz)"
        mhz >= 4900 -> "5 GHz ($mhz MHz)"
        else -> "2,4 GHz ($mhz MHz)"
    }

    /**
     * Frequency and link speed come from the WifiInfo of the bike's network; zero or negative
     * values become IGNOTO.
     */
    private fun leggiFiloWifi(c: Context): Pair<Int, Int> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return IGNOTO to IGNOTO
        }
        return runCatching {
            val gestore = c.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val rete = reteDellaMoto()
            val capacita = if (gestore != null && rete != null) gestore.getNetworkCapabilities(rete) else null
            val trasporto = capacita?.transportInfo
            val wifi = trasporto as? WifiInfo
            if (wifi == null) {
                IGNOTO to IGNOTO
            } else {
                val frequenza = wifi.frequency
                val velocita = wifi.linkSpeed
                (if (frequenza > 0) frequenza else IGNOTO) to
                    (if (velocita > 0) velocita else IGNOTO)
            }
        }.getOrDefault(IGNOTO to IGNOTO)
    }

    /**
     * Thermal status is only read on Android Q or later; a null manager gives IGNOTO.
     */
    private fun leggiCalore(gestore: PowerManager?): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return IGNOTO
        return runCatching { gestore?.currentThermalStatus ?: IGNOTO }.getOrDefault(IGNOTO)
    }

    private fun siNo(v: Boolean) = EventLog.Res(if (v) R.string.log_dati_si else R.string.log_dati_no)

    /**
     * Example: misura(0, " ms", true) prints unknown, while misura(0, " km/h") prints "0 km/h".
     */
    private fun misura(valore: Int, unita: String, zeroNonEUnaMisura: Boolean = false): Any =
        if (valore == IGNOTO || (zeroNonEUnaMisura && valore <= 0)) EventLog.Res(R.string.log_cadute_ignoto)
        else "$valore$unita"

    /**
     * Sets the order in which channels are listed and sorts canaliSu.
     */
    internal val ORDINE_CANALI = intArrayOf(
        R.string.log_tft_canale_video,
        R.string.log_tft_canale_comandi,
        R.string.log_tft_canale_battito
    )

    /**
     * Indexed by thermal status value, 0 through 6.
     */
    private val PAROLA_CALORE = intArrayOf(
        R.string.log_cadute_calore_0, R.string.log_cadute_calore_1,
        R.string.log_cadute_calore_2, R.string.log_cadute_calore_3,
        R.string.log_cadute_calore_4, R.string.log_cadute_calore_5,
        R.string.log_cadute_calore_6
    )
}

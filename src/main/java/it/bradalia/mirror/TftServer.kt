/*
 * Runs a TCP server for a display on three fixed ports: video, control and heartbeat. Each port
 * gets its own daemon thread that accepts one client at a time and runs that port's session on the
 * same thread. sendVideoFrame feeds a bounded queue, and sessioneVideo drains it onto the socket,
 * mixing in keepalives. The control session reads framed packets, logs them and, after the first
 * one, sends a fixed handshake and starts a periodic heartbeat. start and stop coordinate through
 * attivo and through lists guarded by lucchetto, and the retry-round counters live in
 * MirrorService static fields that decide which messages are logged.
 */
package it.bradalia.mirror

import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The lambdas are queried on demand for the current network state. The three AtomicBoolean
 * parameters can be passed in from outside, so a message tied to them is shown once across several
 * server instances rather than once per instance.
 */
class TftServer(
    private val bindIp: String,
    private val sullaReteDellaMoto: () -> Boolean,
    private val altroWifiConInternet: () -> Boolean,
    private val wifiAcceso: () -> Boolean,
    private val reteMotoGiaRaggiunta: () -> Boolean,
    private val reteMotoGiaAPosto: () -> Boolean,
    private val indirizzoInAttesa: () -> String,
    private val provenienzaDi: (InetAddress) -> Provenienza.Esito,
    private val width: Int,
    private val height: Int,
    private val istruzioneGiaData: AtomicBoolean = AtomicBoolean(false),
    private val avvisoReteScritto: AtomicBoolean = AtomicBoolean(false),
    private val versioniRaccontate: AtomicBoolean = AtomicBoolean(false),
) {
    /**
     * Called with true when a control session opens and with false when it ends, on the listener
     * thread for that session.
     */
    @Volatile
    var onControlloCambiato: ((Boolean) -> Unit)? = null

    /**
     * Invoked on the video listener thread after the header has been written and videoConnesso has
     * been set.
     */
    @Volatile
    var onVideoConnected: (() -> Unit)? = null

    /**
     * Fires at most once per video connection, because both sessioneVideo and stop reach it only
     * through compareAndSet(true, false) on videoConnesso.
     */
    @Volatile
    var onVideoDisconnected: (() -> Unit)? = null

    /**
     * Master switch. start flips it from false to true and stop flips it back. Every loop and
     * registration checks it, so clearing it makes all threads wind down.
     */
    private val attivo = AtomicBoolean(false)
    /**
     * True only from the moment the video header is sent until the video session ends. While it is
     * false, sendVideoFrame drops frames instead of queuing them.
     */
    private val videoConnesso = AtomicBoolean(false)
    /**
     * Counts the ports bound during the current start. start reports ready only when the count
     * reaches 3.
     */
    private val porteAperte = AtomicInteger(0)

    /**
     * Replaced with a fresh latch of 3 on every start, and each listener counts it down exactly
     * once, whether its bind worked or not. It is volatile because listener threads read the
     * reference that start assigns.
     */
    @Volatile
    private var bindFatte = CountDownLatch(3)

    /**
     * Set when a bind fails because the address is in use, or when the error name cannot be read.
     * Cleared on every start.
     */
    private val porteGiaPrese = AtomicBoolean(false)

    val porteOccupateDaAltraApp: Boolean get() = porteGiaPrese.get()

    /**
     * Producer is sendVideoFrame and consumer is pompaVideo. When all 64 slots are full, the
     * oldest frames are dropped to make room.
     */
    private val codaVideo = LinkedBlockingQueue<ByteArray>(CAPACITA_CODA_VIDEO)

    /**
     * Guards serverAperti, socketAperti, threadAvviati and ultimoAvviso, so registration can never
     * slip past stop's snapshot.
     */
    private val lucchetto = Any()
    private val serverAperti = ArrayList<ServerSocket>()
    private val socketAperti = ArrayList<Socket>()
    private val threadAvviati = ArrayList<Thread>()

    /**
     * Serialises writes on the control stream between the session thread and the heartbeat thread,
     * so two frames never interleave their bytes.
     */
    private val lucchettoControllo = Any()
    /**
     * Running total of frames evicted from the full queue since the last start.
     */
    private val pezziScartati = AtomicLong(0)
    /**
     * Frames dropped because no video client is connected. Reset on start and on each new video
     * connection.
     */
    private val pezziSenzaCruscotto = AtomicLong(0)

    /**
     * Never reset by start. Only the call that finds it at zero can pick the "network arriving"
     * message.
     */
    private val avvisiReteMoto = AtomicInteger(0)

    /**
     * Wall-clock time of the last start, used for the SILENZIO_INIZIALE_MS quiet period.
     */
    private val avvioServerMs = AtomicLong(0)

    /**
     * Once any video client has connected since start, the quiet period ends early.
     */
    private val videoGiaCollegato = AtomicBoolean(false)

    /**
     * True while a control session runs. sendVideoFrame uses it to choose which reason to log for
     * dropped frames.
     */
    private val controlloAperto = AtomicBoolean(false)

    /**
     * Maps each message key to the time it was last shown, and is read by avvisaOgniTanto.
     */
    private val ultimoAvviso = LinkedHashMap<String, Long>()

    /**
     * Logs the counters so far, and does nothing when the server is stopped. The no-display count
     * is reported only while video is down and the startup quiet period is over.
     */
    internal fun raccontaIContatoriFinora() {
        if (!attivo.get()) return
        val scartati = pezziScartati.get()
        if (scartati > 0) EventLog.data(R.string.log_tft_scarti_coda, scartati)
        val senzaCruscotto = pezziSenzaCruscotto.get()
        if (!videoConnesso.get() && senzaCruscotto > 0 && !attesaNormaleDiAvvio()) {
            EventLog.data(R.string.log_tft_scarti_senza_display, senzaCruscotto)
        }
    }

    /**
     * Returns false, leaving all state untouched, if the server is already active. Otherwise it
     * resets the counters, bumps the retry counter, starts the three listeners and waits up to
     * ATTESA_BIND_MS for their binds. For example, when giriRitentativoPorte is 0 the preparation
     * messages are logged, and the counter then becomes 1, so bind messages still show. On the
     * next retry it becomes 2 and those messages go quiet.
     */
    fun start(): Boolean {
        if (!attivo.compareAndSet(false, true)) {
            EventLog.warn(R.string.log_tft_gia_pronti)
            return false
        }
        codaVideo.clear()
        pezziScartati.set(0)
        pezziSenzaCruscotto.set(0)
        videoGiaCollegato.set(false)
        avvioServerMs.set(System.currentTimeMillis())
        synchronized(lucchetto) { ultimoAvviso.clear() }
        // primoGiro is checked before the increment further down, so these lines log only on the
        // first attempt of a round.
        if (primoGiro()) EventLog.info(R.string.log_tft_preparo_collegamenti)
        if (primoGiro()) {
            if (bindIp == INDIRIZZO_QUALUNQUE) {
                EventLog.data(R.string.log_tft_ascolto_ovunque)
            } else {
                EventLog.data(R.string.log_tft_indirizzo_telefono, bindIp)
            }
        }
        // A counter of zero marks a new retry round: record when the round began and forget the
        // causes seen in the previous round.
        if (MirrorService.giriRitentativoPorte == 0) {
            MirrorService.inizioRitentativoPorte = SystemClock.elapsedRealtime()
            MirrorService.porteVisteOccupate = false
            MirrorService.reteVistaSparita = false
        }
        MirrorService.giriRitentativoPorte++
        porteAperte.set(0)
        controlloAperto.set(false)
        porteGiaPrese.set(false)
        // The new latch must exist before any listener starts, because each listener counts down
        // whichever latch is current.
        bindFatte = CountDownLatch(3)
        avviaThread("kove-video", R.string.log_tft_canale_video) {
            ascolta(PORTA_VIDEO, R.string.log_tft_canale_video, ::sessioneVideo, spiegaDaSe = true)
        }
        avviaThread("kove-comandi", R.string.log_tft_canale_comandi) {
            ascolta(PORTA_CONTROLLO, R.string.log_tft_canale_comandi, ::sessioneControllo)
        }
        avviaThread("kove-battito", R.string.log_tft_canale_battito) {
            ascolta(PORTA_BATTITO, R.string.log_tft_canale_battito, ::sessioneBattito, spiegaDaSe = true)
        }
        // The result of the wait is ignored and so is an interruption. Readiness is judged only by
        // porteAperte.
        runCatching { bindFatte.await(ATTESA_BIND_MS, TimeUnit.MILLISECONDS) }
        val pronto = porteAperte.get() == 3
        // Success closes the retry round and resets the counter to 0. On failure the counter
        // stays, so the next start counts as a retry.
        if (pronto) chiudiIlGiroDelRitentativo(riuscito = true)
        if (!pronto) {
            if (dentroIlPrimoGiro()) EventLog.warn(R.string.log_tft_porte_non_aperte)
            // Without all three ports the instance is unusable, so the listeners that did bind are
            // torn down here.
            stop()
        }
        return pronto
    }

    /**
     * Idempotent thanks to compareAndSet. The lists are copied and cleared under the lock, and the
     * slow closing and joining happen outside it.
     */
    fun stop() {
        if (!attivo.compareAndSet(true, false)) return
        if (dentroIlPrimoGiro()) EventLog.info(R.string.log_tft_chiudo_collegamenti)
        val serverChiusi: List<ServerSocket>
        val socketChiusi: List<Socket>
        val threadAttivi: List<Thread>
        synchronized(lucchetto) {
            serverChiusi = serverAperti.toList()
            serverAperti.clear()
            socketChiusi = socketAperti.toList()
            socketAperti.clear()
            threadAttivi = threadAvviati.toList()
            threadAvviati.clear()
        }
        // Client sockets are closed before the servers, so sessions blocked in read or write fail
        // out. Closing a server also unblocks its accept.
        socketChiusi.forEach(::staccaCollegamento)
        serverChiusi.forEach(::chiudi)
        codaVideo.clear()
        val corrente = Thread.currentThread()
        // The calling thread is skipped, because stop can run on a thread that is itself in the
        // list, and joining itself would only wait.
        threadAttivi.forEach { if (it != corrente) it.interrupt() }
        // One deadline is shared by all joins rather than given to each. For example, if the first
        // join uses 250 ms, the next one gets only 50.
        val scadenza = System.currentTimeMillis() + ATTESA_CHIUSURA_MS
        threadAttivi.forEach { thread ->
            if (thread != corrente) {
                val restante = scadenza - System.currentTimeMillis()
                if (restante > 0) runCatching { thread.join(restante) }
            }
        }
        // Threads still alive after the deadline are only counted and logged. They are daemon
        // threads, so they do not hold the process open.
        val bloccati = threadAttivi.count { it != corrente && it.isAlive }
        if (bloccati > 0) {
            EventLog.info(R.string.log_tft_chiusi_ostinati)
            EventLog.data(R.string.log_tft_chiusi_ostinati_dettaglio, bloccati)
        } else if (dentroIlPrimoGiro()) {
            EventLog.ok(R.string.log_tft_collegamenti_chiusi)
        }
        // Fires the disconnect callback only if the video session had not already done so.
        if (videoConnesso.compareAndSet(true, false)) onVideoDisconnected?.invoke()
    }

    /**
     * Never blocks the caller. With no video client the frame is counted and dropped, and the
     * explanation is throttled to once every 30 s and kept silent during the startup quiet period.
     */
    fun sendVideoFrame(data: ByteArray) {
        if (!attivo.get()) return
        if (!videoConnesso.get()) {
            pezziSenzaCruscotto.incrementAndGet()
            if (!attesaNormaleDiAvvio()) {
                avvisaOgniTanto(
                    chiave = "video-senza-cruscotto",
                    intervallo = INTERVALLO_RIEPILOGO_VIDEO_MS,
                    messaggio = {
                        if (!sullaReteDellaMoto()) {
                            val altroWifi = altroWifiConInternet()
                            val wifi = wifiAcceso()
                            // The short-circuit means getAndIncrement runs only when Wi-Fi is on
                            // and there is no other internet Wi-Fi. The first such call sees 0, so
                            // arrivoRete can be true only once per instance.
                            val arrivoRete = wifi && !altroWifi &&
                                    avvisiReteMoto.getAndIncrement() == 0
                            EventLog.info(
                                when {
                                    !wifi -> R.string.log_tft_wifi_spento

                                    altroWifi -> R.string.log_tft_niente_rete_altro_wifi

                                    arrivoRete && reteMotoGiaRaggiunta() -> R.string.log_tft_rete_moto_in_arrivo

                                    else -> R.string.log_tft_niente_rete_moto
                                },
                            )
                            if (wifi) {
                                EventLog.info(R.string.log_tft_indirizzo_in_attesa, indirizzoInAttesa())
                            }
                        } else if (controlloAperto.get()) {
                            EventLog.info(R.string.log_tft_niente_mirroring_scarti)
                        } else {
                            EventLog.info(R.string.log_tft_display_non_collegato)
                        }
                        EventLog.data(R.string.log_tft_scarti_senza_display, pezziSenzaCruscotto.get())
                    },
                )
            }
            return
        }
        // Fast path: there was room, so nothing was dropped.
        if (codaVideo.offer(data)) {
            ScatolaNera.videoInCoda(data, codaVideo.size)
            return
        }
        // The queue is full, so frames are removed from the head, which holds the oldest, until
        // the new one fits. For example, with 64 queued frames one poll frees a slot, the offer
        // succeeds and tolte is 1. If poll finds the queue empty, the loop gives up without
        // queuing.
        var tolte = 0
        while (!codaVideo.offer(data)) {
            if (codaVideo.poll() != null) tolte++ else break
        }
        ScatolaNera.videoInCoda(data, codaVideo.size)
        if (tolte > 0) {
            val totale = pezziScartati.addAndGet(tolte.toLong())
            ScatolaNera.videoButtati(tolte, totale)
            // The warning is throttled under the key "scarti", but pezziScartati keeps counting
            // every dropped frame.
            avvisaOgniTanto("scarti") {
                EventLog.warn(R.string.log_tft_video_corre)
                EventLog.data(R.string.log_tft_scarti_coda, totale)
            }
        }
    }

    /**
     * Writes the 69-byte header before setting videoConnesso, so no frame reaches the socket ahead
     * of it. A second thread drains incoming bytes while this thread pumps video until a write
     * fails or the server stops.
     */
    private fun sessioneVideo(socket: Socket) {
        runCatching { socket.tcpNoDelay = true }
        val uscita = socket.getOutputStream()
        uscita.write(intestazioneVideo())
        uscita.flush()
        // Clears frames left over from an earlier session, so the display does not receive stale
        // images.
        codaVideo.clear()
        pezziSenzaCruscotto.set(0)
        // Forgetting this key lets the next no-display period report at once instead of waiting
        // out the old 30 s interval.
        dimenticaAvviso("video-senza-cruscotto")
        videoConnesso.set(true)
        videoGiaCollegato.set(true)
        CaduteCollegamento.videoTornato()
        EventLog.ok(SCHERMO_INTERO_ATTIVO)
        EventLog.data(R.string.log_tft_video_aperto, width, height)
        avvisaSullaReteDellaMoto()
        onVideoConnected?.invoke()

        // The reader thread is registered like any other, so stop can interrupt it. The finally
        // block also removes it explicitly once the session ends.
        val threadRisposte = avviaThread("kove-video-rx", R.string.log_tft_canale_video) {
            registraTraffico(socket.getInputStream())
        }
        try {
            pompaVideo(uscita)
        } finally {
            // The compareAndSet keeps the callback to a single call even if stop raced with the
            // end of this session.
            if (videoConnesso.compareAndSet(true, false)) onVideoDisconnected?.invoke()
            staccaCollegamento(socket)
            threadRisposte.interrupt()
            dimenticaThread(threadRisposte)
        }
    }

    /**
     * Shows the instruction once for as long as the shared istruzioneGiaData flag stays set.
     */
    private fun spiegaLoSchermoIntero() {
        if (!istruzioneGiaData.compareAndSet(false, true)) return
        EventLog.info(ISTRUZIONE_SCHERMO_INTERO)
    }

    /**
     * True within SILENZIO_INIZIALE_MS of start, but only while no video client has connected yet.
     * For example, a frame arriving 5 s after start with no video yields true, so nothing is
     * logged.
     */
    private fun attesaNormaleDiAvvio(): Boolean {
        if (videoGiaCollegato.get()) return false
        return System.currentTimeMillis() - avvioServerMs.get() < SILENZIO_INIZIALE_MS
    }

    /**
     * Skipped when the network is already in place. Otherwise it logs the notice once per shared
     * avvisoReteScritto flag.
     */
    private fun avvisaSullaReteDellaMoto() {
        if (reteMotoGiaAPosto()) return
        if (!avvisoReteScritto.compareAndSet(false, true)) return
        EventLog.info(AVVISO_RETE_MOTO)
    }

    /**
     * Waits on the queue no longer than the time left until the next keepalive, then writes the
     * frame and sends the keepalive if it is due. Write errors propagate to ascolta, which ends
     * the session. After a stall of, say, 5 s, adding 2000 ms still leaves the deadline in the
     * past, so it is moved to now plus 2000 ms instead of sending a burst of keepalives.
     */
    private fun pompaVideo(uscita: OutputStream) {
        var prossimoBattito = System.currentTimeMillis() + KEEPALIVE_VIDEO_MS
        while (attivo.get() && videoConnesso.get()) {
            val attesa = prossimoBattito - System.currentTimeMillis()
            // When the keepalive is already due, the poll is skipped and the keepalive goes out
            // straight away.
            val pezzo = if (attesa > 0) codaVideo.poll(attesa, TimeUnit.MILLISECONDS) else null
            if (pezzo != null) {
                val adesso = ScatolaNera.adesso()
                try {
                    uscita.write(pezzo)
                    uscita.flush()
                } catch (e: Throwable) {
                    ScatolaNera.videoNonScritto(pezzo, adesso)
                    throw e
                }
                ScatolaNera.videoScritto(pezzo, adesso)
                ContatoreVideo.conta(pezzo.size, System.currentTimeMillis())
            }
            if (System.currentTimeMillis() >= prossimoBattito) {
                val adesso = ScatolaNera.adesso()
                try {
                    uscita.write(BATTITO)
                    uscita.flush()
                } catch (e: Throwable) {
                    ScatolaNera.keepaliveNonScritto(adesso)
                    throw e
                }
                ScatolaNera.keepalive(adesso)
                prossimoBattito += KEEPALIVE_VIDEO_MS
                val adessoMs = System.currentTimeMillis()
                if (prossimoBattito <= adessoMs) prossimoBattito = adessoMs + KEEPALIVE_VIDEO_MS
            }
        }
    }

    /**
     * Byte 0 is zero, bytes 1 to 64 hold the UTF-8 platform name padded with zeros, and bytes 65
     * to 68 hold width and height as big-endian 16-bit values. For example, a width of 800 is
     * 0x0320, so out[65] is 0x03 and out[66] is 0x20. The name must fit in 64 bytes.
     */
    private fun intestazioneVideo(): ByteArray {
        val out = ByteArray(INTESTAZIONE_VIDEO_BYTE)
        out[0] = 0x00
        val nome = NOME_PIATTAFORMA.toByteArray(Charsets.UTF_8)
        System.arraycopy(nome, 0, out, 1, nome.size)
        out[65] = ((width ushr 8) and 0xFF).toByte()
        out[66] = (width and 0xFF).toByte()
        out[67] = ((height ushr 8) and 0xFF).toByte()
        out[68] = (height and 0xFF).toByte()
        return out
    }

    /**
     * The 15 s read timeout turns a silent display into a SocketTimeoutException, which ascolta
     * reports. The handshake is sent once, after the first received frame has been handled and a
     * 100 ms pause. The finally block clears the flag, notifies listeners and stops the heartbeat
     * thread.
     */
    private fun sessioneControllo(socket: Socket) {
        runCatching { socket.tcpNoDelay = true }
        runCatching { socket.soTimeout = TIMEOUT_LETTURA_CONTROLLO_MS }
        val uscita = socket.getOutputStream()
        val ingresso = (socket.getInputStream() as? BufferedInputStream)
            ?: BufferedInputStream(socket.getInputStream(), 8192)
        val lettore = DataInputStream(ingresso)

        EventLog.ok(R.string.log_tft_comandi_aperti)
        controlloAperto.set(true)
        onControlloCambiato?.invoke(true)
        spiegaLoSchermoIntero()

        var threadBattito: Thread? = null
        var stretto = false
        try {
            while (attivo.get() && !socket.isClosed) {
                // A null frame, meaning end of stream or bad framing, ends the loop normally, and
                // ascolta then reports the session as closed.
                val frame = leggiFrame(lettore) ?: break
                CaduteCollegamento.pacchettoDaiComandi()
                registraNellaScatola(frame)
                interpreta(frame, uscita)
                if (!stretto) {
                    stretto = true
                    Thread.sleep(PAUSA_PRIMA_HANDSHAKE_MS)
                    presentati(uscita)
                    threadBattito = battiSulCanaleComandi(socket, uscita)
                }
            }
        } finally {
            controlloAperto.set(false)
            onControlloCambiato?.invoke(false)
            threadBattito?.let { it.interrupt(); dimenticaThread(it) }
        }
    }

    /**
     * The order of the checks decides the handling. JSON is logged with identifiers masked, and a
     * heartbeat with an empty payload is echoed back byte for byte. The identification frame is
     * logged by size only, the versions frame goes to raccontaVersioni, and anything else is
     * logged as text when printable or as a binary summary otherwise.
     */
    private fun interpreta(frame: FrameControllo, uscita: OutputStream) {
        when {
            frame.json ->
                EventLog.data(R.string.log_tft_display_dice, nascondiIdentificativi(String(frame.payload, Charsets.UTF_8)))

            frame.prefisso == PREFISSO_BATTITO && frame.tipo == TIPO_BATTITO && frame.payload.isEmpty() ->
                scriviControllo(uscita, frame.grezzo)

            frame.prefisso == PREFISSO_COMANDO && frame.tipo == TIPO_IDENTIFICATIVO ->
                EventLog.data(R.string.log_tft_identificativo_ricevuto, frame.payload.size)

            frame.prefisso == PREFISSO_COMANDO && frame.tipo == TIPO_VERSIONI ->
                raccontaVersioni(frame.payload)

            else -> {
                val testo = testoLeggibile(frame.payload)
                if (testo != null) {
                    EventLog.data(R.string.log_tft_display_dice, nascondiIdentificativi(testo))
                } else {
                    EventLog.data(
                        R.string.log_tft_pacchetto_binario,
                        frame.prefisso,
                        frame.tipo,
                        frame.payload.size,
                    )
                }
            }
        }
    }

    /**
     * Sleeps before each write, so the first heartbeat goes out BATTITO_COMANDI_MS after the
     * handshake. A failed write is recorded and rethrown, ending this thread through avviaThread's
     * handler.
     */
    private fun battiSulCanaleComandi(socket: Socket, uscita: OutputStream): Thread {
        EventLog.data(R.string.log_tft_battito_comandi_acceso, BATTITO_COMANDI_MS / 1000)
        return avviaThread("kove-battito-comandi", R.string.log_tft_canale_comandi) {
            while (attivo.get() && !socket.isClosed) {
                Thread.sleep(BATTITO_COMANDI_MS)
                if (!attivo.get() || socket.isClosed) break
                try {
                    scriviControllo(uscita, BATTITO)
                    CaduteCollegamento.battitoComandi(true)
                } catch (e: Throwable) {
                    CaduteCollegamento.battitoComandi(false)
                    throw e
                }
            }
        }
    }

    /**
     * Sends a fixed sequence of frames in the order written, each one through scriviControllo, so
     * they never interleave with heartbeats.
     */
    private fun presentati(uscita: OutputStream) {
        EventLog.info(R.string.log_tft_scambio_iniziale)
        scriviControllo(uscita, frameBinario(PREFISSO_COMANDO, 0x01, ByteArray(0)))
        scriviControllo(uscita, frameBinario(PREFISSO_COMANDO, 0x17, byteArrayOf(0x00, 0x00, 0x00, 0x02)))
        scriviControllo(uscita, frameBinario(PREFISSO_COMANDO, TIPO_IDENTIFICATIVO, campoEmail()))
        scriviControllo(uscita, frameBinario(PREFISSO_COMANDO, 0x0E, ByteArray(0)))
        scriviControllo(uscita, frameBinario(PREFISSO_COMANDO, 0x11, ByteArray(0)))
        scriviControllo(uscita, frameJson(JSON_INSIDENAVI_2))
        scriviControllo(uscita, frameJson(JSON_INSIDENAVI_1))
        EventLog.ok(R.string.log_tft_scambio_completato)
    }

    /**
     * Returns a CAMPO_EMAIL_BYTE-byte field with EMAIL_HANDSHAKE copied at the start and zeros
     * after it.
     */
    private fun campoEmail(): ByteArray {
        val campo = ByteArray(CAMPO_EMAIL_BYTE)
        val email = EMAIL_HANDSHAKE.toByteArray(Charsets.UTF_8)
        System.arraycopy(email, 0, campo, 0, email.size)
        return campo
    }

    /**
     * Writing and flushing happen under one lock, so each frame reaches the stream whole. The
     * outcome is recorded either way, and failures are rethrown.
     */
    private fun scriviControllo(uscita: OutputStream, dati: ByteArray) {
        synchronized(lucchettoControllo) {
            val adesso = ScatolaNera.adesso()
            try {
                uscita.write(dati)
                uscita.flush()
            } catch (e: Throwable) {
                ScatolaNera.comandoMandato(dati, adesso, riuscito = false)
                throw e
            }
            ScatolaNera.comandoMandato(dati, adesso, riuscito = true)
        }
    }

    /**
     * The identification frame is recorded only up to its 6-byte header, so its payload is never
     * stored. The versions frame is stored with the serial masked. JSON frames keep their payload,
     * and all other frames keep their full raw bytes.
     */
    private fun registraNellaScatola(f: FrameControllo) {
        when {
            f.json -> ScatolaNera.comandoArrivato(
                json = true, prefisso = 0, tipo = 0, lunghezza = f.payload.size,
                dati = f.payload, quanti = f.payload.size,
            )

            f.prefisso == PREFISSO_COMANDO && f.tipo == TIPO_IDENTIFICATIVO ->
                ScatolaNera.comandoArrivato(false, f.prefisso, f.tipo, f.payload.size, f.grezzo, 6)

            f.prefisso == PREFISSO_COMANDO && f.tipo == TIPO_VERSIONI -> runCatching {
                val sicuro = f.grezzo.copyOfRange(0, 6) + senzaSeriale(f.payload)
                ScatolaNera.comandoArrivato(false, f.prefisso, f.tipo, f.payload.size, sicuro, sicuro.size)
            }

            else -> ScatolaNera.comandoArrivato(
                false, f.prefisso, f.tipo, f.payload.size, f.grezzo, f.grezzo.size,
            )
        }
    }

    /**
     * Reads one of two formats. JSON is a two-byte marker, a big-endian length, the payload and a
     * closing byte, 7 plus n bytes in all. Binary is a prefix, a type, a big-endian length and the
     * payload. Lengths must be within 0 to 1 MiB, and because readInt is signed, negative lengths
     * are rejected. Truncation inside readInt or readFully throws EOFException to ascolta. For
     * example, 02 01 00 00 00 00 gives prefix 2, type 1, an empty payload and a 6-byte grezzo.
     */
    private fun leggiFrame(ingresso: DataInputStream): FrameControllo? {
        val b0 = ingresso.read()
        if (b0 < 0) return null

        if (b0 == JSON_APRI_1) {
            val b1 = ingresso.read()
            if (b1 < 0) return null
            // The first marker byte matched but the second did not, so the stream is treated as
            // out of step and the session ends.
            if (b1 != JSON_APRI_2) {
                EventLog.warn(R.string.log_tft_dati_non_riconosciuti)
                return null
            }
            val lunghezza = ingresso.readInt()
            if (lunghezza !in 0..LUNGHEZZA_MASSIMA_FRAME) {
                EventLog.warn(R.string.log_tft_pacchetto_impossibile)
                return null
            }
            val payload = ByteArray(lunghezza)
            if (lunghezza > 0) ingresso.readFully(payload)
            // A wrong closing byte also ends the session, even though the payload was read in
            // full.
            if (ingresso.read() != JSON_CHIUDI) return null
            return FrameControllo(
                json = true,
                prefisso = JSON_APRI_1,
                tipo = JSON_APRI_2,
                payload = payload,
                grezzo = ByteArray(0),
            )
        }

        val b1 = ingresso.read()
        if (b1 < 0) return null
        val lunghezza = ingresso.readInt()
        if (lunghezza !in 0..LUNGHEZZA_MASSIMA_FRAME) {
            EventLog.warn(R.string.log_tft_pacchetto_impossibile)
            return null
        }
        val payload = ByteArray(lunghezza)
        if (lunghezza > 0) ingresso.readFully(payload)
        // The raw bytes are rebuilt from the parsed parts, so callers can echo or record the frame
        // exactly as received.
        val grezzo = ByteArray(6 + lunghezza)
        grezzo[0] = b0.toByte()
        grezzo[1] = b1.toByte()
        scriviBE32(grezzo, 2, lunghezza)
        System.arraycopy(payload, 0, grezzo, 6, lunghezza)
        return FrameControllo(false, b0, b1, payload, grezzo)
    }

    /**
     * Builds a 6-byte header followed by the payload. For example, a 4-byte payload yields 10
     * bytes with a length field of 00 00 00 04.
     */
    private fun frameBinario(prefisso: Int, tipo: Int, payload: ByteArray): ByteArray {
        val out = ByteArray(6 + payload.size)
        out[0] = prefisso.toByte()
        out[1] = tipo.toByte()
        scriviBE32(out, 2, payload.size)
        System.arraycopy(payload, 0, out, 6, payload.size)
        return out
    }

    /**
     * The exact inverse of the JSON branch of leggiFrame. The length field counts UTF-8 bytes, not
     * characters.
     */
    private fun frameJson(json: String): ByteArray {
        val testo = json.toByteArray(Charsets.UTF_8)
        val out = ByteArray(7 + testo.size)
        out[0] = JSON_APRI_1.toByte()
        out[1] = JSON_APRI_2.toByte()
        scriviBE32(out, 2, testo.size)
        System.arraycopy(testo, 0, out, 6, testo.size)
        out[out.size - 1] = JSON_CHIUDI.toByte()
        return out
    }

    /**
     * Writes a big-endian 32-bit value. For example, 300 becomes 00 00 01 2C at posizione through
     * posizione+3.
     */
    private fun scriviBE32(destinazione: ByteArray, posizione: Int, valore: Int) {
        destinazione[posizione] = ((valore ushr 24) and 0xFF).toByte()
        destinazione[posizione + 1] = ((valore ushr 16) and 0xFF).toByte()
        destinazione[posizione + 2] = ((valore ushr 8) and 0xFF).toByte()
        destinazione[posizione + 3] = (valore and 0xFF).toByte()
    }

    /**
     * Writes BATTITO every 200 ms and never reads. It ends on a write failure, on stop or on an
     * interruption during sleep.
     */
    private fun sessioneBattito(socket: Socket) {
        runCatching { socket.tcpNoDelay = true }
        val uscita = socket.getOutputStream()
        EventLog.ok(R.string.log_tft_battito_aperto)
        while (attivo.get() && !socket.isClosed) {
            val adesso = ScatolaNera.adesso()
            try {
                uscita.write(BATTITO)
                uscita.flush()
            } catch (e: Throwable) {
                ScatolaNera.battitoNonScritto(adesso)
                throw e
            }
            CaduteCollegamento.battito()
            ScatolaNera.battito(adesso)
            Thread.sleep(BATTITO_DEDICATO_MS)
        }
    }

    /**
     * A missing error name counts as "port taken", so a BindException whose message cannot be
     * parsed still sets porteGiaPrese.
     */
    private fun occupataDaQualcunAltro(e: Throwable): Boolean {
        val nome = nomeErrore(e)
        return nome == null || nome == NOME_PORTA_OCCUPATA
    }

    // Cerca il nome dell'errore di sistema ("... failed: EADDRINUSE (...)") lungo la catena delle cause
    private fun nomeErrore(e: Throwable?): String? {
        // Following at most 8 causes keeps a cyclic cause chain from looping forever. The first
        // message containing " failed: " with a non-empty name wins.
        var attuale = e
        repeat(8) {
            val corrente = attuale ?: return null
            val messaggio = corrente.message
            if (messaggio != null) {
                val coda = messaggio.substringAfter(" failed: ", "")
                if (coda.isNotEmpty()) coda.substringBefore(" (").trim().takeIf { it.isNotEmpty() }?.let { return it }
            }
            attuale = corrente.cause
        }
        return null
    }

    /**
     * True only when the parsed name is one of those in NOMI_DI_RETE_SPARITA.
     */
    private fun reteSparita(e: Throwable): Boolean = nomeErrore(e) in NOMI_DI_RETE_SPARITA

    /**
     * Sets reuseAddress before bind, and the 1 s accept timeout lets the listener loop recheck
     * attivo. If stop ran during the bind, registration fails and the socket is closed. Each
     * IOException is classified as port busy, network gone or other, and the server is always
     * closed before returning null. Messages appear only in the first attempt of a round.
     */
    private fun apriPorta(porta: Int, nome: Int, indirizzoSparito: AtomicBoolean? = null): ServerSocket? {
        var server: ServerSocket? = null
        return try {
            server = ServerSocket()
            server.reuseAddress = true
            server.bind(InetSocketAddress(indirizzoBind(), porta))
            server.soTimeout = TIMEOUT_ACCEPT_MS
            if (!registraServer(server)) {
                chiudi(server)
                null
            } else {
                if (dentroIlPrimoGiro()) {
                    EventLog.ok(R.string.log_tft_porta_pronta, EventLog.Res(nome))
                    EventLog.data(R.string.log_tft_porta_numero, EventLog.Res(nome), porta)
                }
                server
            }
        } catch (e: IOException) {
            if (e is BindException && occupataDaQualcunAltro(e)) {
                porteGiaPrese.set(true)
                MirrorService.porteVisteOccupate = true
                if (dentroIlPrimoGiro()) EventLog.error(R.string.log_tft_porte_occupate)
            } else if (reteSparita(e)) {
                indirizzoSparito?.set(true)
                MirrorService.reteVistaSparita = true
                if (dentroIlPrimoGiro()) EventLog.info(R.string.log_tft_porta_indirizzo_sparito)
            } else if (dentroIlPrimoGiro()) {
                EventLog.error(R.string.log_tft_porta_fallita)
            }
            if (dentroIlPrimoGiro()) {
                EventLog.data(R.string.log_tft_porta_non_disponibile, EventLog.Res(nome), porta)
                EventLog.data(R.string.log_tft_porta_fallita_dettaglio, EventLog.Res(nome), motivo(e))
            }
            chiudi(server)
            null
        }
    }

    /**
     * Counts down the latch exactly once on either path. Sessions run on this same thread, so each
     * port serves one client at a time. Accept timeouts just loop, while other accept errors
     * reopen the port up to MAX_RIAPERTURE times, one second apart. Session exceptions are mapped
     * to messages, and spiegaDaSe picks the data level instead of a warning.
     */
    private fun ascolta(porta: Int, nome: Int, sessione: (Socket) -> Unit, spiegaDaSe: Boolean = false) {
        // Stays silent after stop, so connections closed by shutdown are not reported as drops.
        fun racconta(messaggio: Int, caduta: Int, vararg argomenti: Any) {
            if (!attivo.get()) return
            CaduteCollegamento.caduta(nome, EventLog.Res(caduta))
            if (spiegaDaSe) {
                EventLog.data(messaggio, *argomenti)
            } else {
                EventLog.warn(messaggio, *argomenti)
            }
        }

        fun raccontaCaduta(causa: String) {
            if (!attivo.get()) return
            CaduteCollegamento.caduta(nome, causa)
            if (spiegaDaSe) {
                EventLog.data(R.string.log_tft_sessione_persa, EventLog.Res(nome), causa)
            } else {
                EventLog.warn(R.string.log_tft_sessione_persa_utente)
                EventLog.data(R.string.log_tft_sessione_persa, EventLog.Res(nome), causa)
            }
        }

        var server = apriPorta(porta, nome)
        if (server == null) {
            bindFatte.countDown()
            return
        }
        porteAperte.incrementAndGet()
        bindFatte.countDown()
        // Never reset by a successful session, so it counts reopenings over the whole life of this
        // listener. For example, the fourth accept failure makes it give up.
        var riaperture = 0
        try {
            while (attivo.get()) {
                val cliente = try {
                    server!!.accept()
                } catch (e: SocketTimeoutException) {
                    continue
                } catch (e: IOException) {
                    if (!attivo.get()) return
                    EventLog.info(R.string.log_tft_ascolto_caduto, EventLog.Res(nome))
                    EventLog.data(R.string.log_tft_ascolto_caduto_dettaglio, EventLog.Res(nome), motivo(e))
                    if (riaperture >= MAX_RIAPERTURE) {
                        EventLog.warn(R.string.log_tft_ascolto_non_riaperto, EventLog.Res(nome))
                        return
                    }
                    riaperture++
                    dimenticaServer(server!!)
                    chiudi(server)
                    try {
                        Thread.sleep(PAUSA_PRIMA_DI_RIAPRIRE_MS)
                    } catch (e1: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return
                    }
                    if (!attivo.get()) return
                    // Lets a failure caused by the network disappearing be logged as information
                    // rather than as a warning.
                    val sparito = AtomicBoolean(false)
                    val nuovo = apriPorta(porta, nome, sparito)
                    if (nuovo == null) {
                        if (attivo.get()) {
                            if (sparito.get()) {
                                EventLog.info(R.string.log_tft_ascolto_non_riaperto_rete, EventLog.Res(nome))
                                return
                            }
                            EventLog.warn(R.string.log_tft_ascolto_non_riaperto, EventLog.Res(nome))
                        }
                        return
                    }
                    EventLog.ok(R.string.log_tft_ascolto_riaperto, EventLog.Res(nome), riaperture)
                    server = nuovo
                    continue
                }
                // A refused client is closed at once and the loop goes back to accept.
                if (!accettabile(cliente, nome)) {
                    EventLog.warn(R.string.log_tft_collegamento_rifiutato)
                    EventLog.data(R.string.log_tft_canale_dettaglio, EventLog.Res(nome))
                    chiudi(cliente)
                    continue
                }
                // False means stop is under way, and registraSocket has already closed the socket.
                if (!registraSocket(cliente)) continue
                CaduteCollegamento.canaleAperto(nome)
                try {
                    sessione(cliente)
                    racconta(R.string.log_tft_sessione_chiusa, R.string.log_cadute_chiuso, EventLog.Res(nome))
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return
                } catch (e: EOFException) {
                    racconta(R.string.log_tft_sessione_interrotta, R.string.log_cadute_interrotto, EventLog.Res(nome))
                } catch (e: SocketTimeoutException) {
                    racconta(R.string.log_tft_sessione_silenziosa, R.string.log_cadute_silenzio, EventLog.Res(nome))
                } catch (e: IOException) {
                    raccontaCaduta(motivo(e))
                } finally {
                    // Unregistering before closing keeps stop from closing the socket a second
                    // time. The channel is always marked closed, whatever ended the session.
                    dimenticaSocket(cliente)
                    staccaCollegamento(cliente)
                    CaduteCollegamento.canaleChiuso(nome)
                }
            }
        } finally {
            // Closes whichever server is current, which may be a reopened one.
            server?.let { dimenticaServer(it) }
            chiudi(server)
        }
    }

    /**
     * Drains and counts bytes the display sends on the video socket, logging the running total at
     * most every 5 s. It ends on end of stream, on stop or on an I/O error.
     */
    private fun registraTraffico(ingresso: InputStream) {
        val buffer = ByteArray(4096)
        var ricevuti = 0L
        try {
            while (attivo.get()) {
                val letti = ingresso.read(buffer)
                if (letti < 0) return
                ricevuti += letti
                avvisaOgniTanto("video-rx") {
                    EventLog.data(R.string.log_tft_video_risposta, ricevuti)
                }
            }
        } catch (e: IOException) {
            // il canale si è chiuso: niente da segnalare
        }
    }

    // Accetta solo chi arriva da una rete senza uscita verso internet (quella della moto)
    private fun accettabile(cliente: Socket, nome: Int): Boolean {
        // Classifies the local address the connection arrived on, not the peer's address. If that
        // address cannot be read the result is NON_LO_SO, which is still accepted, so only
        // CON_USCITA is refused.
        val locale = runCatching { cliente.localAddress }.getOrNull()
        val chi = runCatching { cliente.inetAddress?.hostAddress }.getOrNull() ?: "?"
        val esito = if (locale == null) Provenienza.Esito.NON_LO_SO else provenienzaDi(locale)
        return when (esito) {
            Provenienza.Esito.SENZA_USCITA -> {
                EventLog.data(R.string.log_tft_chi_si_e_collegato, EventLog.Res(nome), chi)
                true
            }

            Provenienza.Esito.NON_LO_SO -> {
                EventLog.data(R.string.log_tft_provenienza_ignota, EventLog.Res(nome), chi)
                true
            }

            Provenienza.Esito.CON_USCITA -> {
                EventLog.data(R.string.log_tft_da_altra_rete, EventLog.Res(nome), chi)
                false
            }
        }
    }

    /**
     * Falls back to the wildcard address when bindIp cannot be resolved. It runs once per bind, so
     * the warning can repeat for each port.
     */
    private fun indirizzoBind(): InetAddress =
        runCatching { InetAddress.getByName(bindIp) }.getOrElse {
            EventLog.warn(R.string.log_tft_indirizzo_inutilizzabile, bindIp)
            InetAddress.getByName(INDIRIZZO_QUALUNQUE)
        }

    /**
     * Registration checks attivo under the same lock that stop uses. If stop has already taken its
     * snapshot, the thread is returned without being started, so no thread outlives stop unseen.
     * Inside the thread, an interruption restores the flag, and other errors are logged only while
     * the server is active.
     */
    private fun avviaThread(nome: String, etichetta: Int, corpo: () -> Unit): Thread {
        val thread = Thread({
            try {
                corpo()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (e: Throwable) {
                if (attivo.get()) {
                    EventLog.error(R.string.log_tft_problema_interno)
                    EventLog.data(R.string.log_tft_problema_interno_dettaglio, EventLog.Res(etichetta), motivo(e))
                }
            }
        }, nome)
        thread.isDaemon = true
        synchronized(lucchetto) {
            if (!attivo.get()) return thread
            threadAvviati.add(thread)
        }
        thread.start()
        return thread
    }

    /**
     * Returns whether the thread was still listed.
     */
    private fun dimenticaThread(t: Thread): Boolean = synchronized(lucchetto) { threadAvviati.remove(t) }

    /**
     * The check and the add are atomic with respect to stop, so a server either lands in stop's
     * list or is refused.
     */
    private fun registraServer(server: ServerSocket): Boolean {
        synchronized(lucchetto) {
            if (attivo.get()) {
                serverAperti.add(server)
                return true
            }
        }
        return false
    }

    private fun dimenticaServer(server: ServerSocket): Boolean = synchronized(lucchetto) { serverAperti.remove(server) }

    /**
     * Works like registraServer, except that a refused socket is closed here, under the lock.
     */
    private fun registraSocket(socket: Socket): Boolean {
        synchronized(lucchetto) {
            if (attivo.get()) {
                socketAperti.add(socket)
                return true
            }
            chiudi(socket)
        }
        return false
    }

    private fun dimenticaSocket(socket: Socket): Boolean = synchronized(lucchetto) { socketAperti.remove(socket) }

    /**
     * Accepts null and swallows close errors, so callers can use it on half-built resources.
     */
    private fun chiudi(risorsa: Closeable?) {
        runCatching { risorsa?.close() }
    }

    /**
     * Shuts down input and output before closing, so threads blocked on either direction return.
     * Each step runs on its own, so a failure in one does not skip the others.
     */
    private fun staccaCollegamento(socket: Socket) {
        runCatching { if (!socket.isClosed && !socket.isInputShutdown) socket.shutdownInput() }
        runCatching { if (!socket.isClosed && !socket.isOutputShutdown) socket.shutdownOutput() }
        chiudi(socket)
    }

    /**
     * Throttles messages per key. The time is recorded under the lock, and the message runs
     * outside it. A key not yet recorded counts as time 0, so its first message is shown. For
     * example, with an interval of 5000, calls at t, t+3000 and t+5000 show, skip and show.
     */
    private fun avvisaOgniTanto(chiave: String, intervallo: Long = INTERVALLO_AVVISI_MS, messaggio: () -> Unit) {
        val adesso = System.currentTimeMillis()
        synchronized(lucchetto) {
            if (adesso - (ultimoAvviso[chiave] ?: 0L) < intervallo) return
            ultimoAvviso[chiave] = adesso
        }
        messaggio()
    }

    /**
     * Removing the key lets the next message with that key be shown straight away.
     */
    private fun dimenticaAvviso(chiave: String) {
        synchronized(lucchetto) { ultimoAvviso.remove(chiave) }
    }

    /**
     * Uses the exception's class name when it carries no message.
     */
    private fun motivo(e: Throwable): String = e.message ?: e.javaClass.simpleName

    /**
     * Masks JSON "tuc" values first, then plain-text TUC= values up to the next underscore. For
     * example, "TUC=ABC_1" becomes "TUC=***_1".
     */
    private fun nascondiIdentificativi(testo: String): String =
        SERIALE_TESTO.replace(SERIALE_JSON.replace(testo, "\"tuc\":\"***\""), "TUC=***")

    /**
     * Runs once per shared versioniRaccontate flag, and the flag is consumed even when the size is
     * out of range. Text, hex and parsed versions are all taken from the masked copy.
     */
    private fun raccontaVersioni(payload: ByteArray) {
        if (!versioniRaccontate.compareAndSet(false, true)) return
        if (payload.isEmpty() || payload.size > VERSIONI_BYTE_MASSIMI) {
            EventLog.data(R.string.log_tft_versioni_fuori_misura, payload.size)
            return
        }
        val pulito = senzaSeriale(payload)
        EventLog.data(R.string.log_tft_versioni_testo, payload.size, testoDelPacchetto(pulito))
        EventLog.data(R.string.log_tft_versioni_byte, esadecimaleContratto(pulito))
        VersioniDisplay.leggi(pulito)?.let { EventLog.ok(R.string.log_tft_versioni_riconosciute, it) }
    }

    // Copia del pacchetto con il seriale dopo "TUC=" coperto da asterischi fino al separatore
    private fun senzaSeriale(payload: ByteArray): ByteArray {
        // Masking happens on a copy, so the caller's payload is not changed.
        val copia = payload.copyOf()
        val chiave = "TUC=".toByteArray(Charsets.US_ASCII)
        var i = 0
        // After masking a value, the scan resumes at the byte that ended it. For example,
        // "TUC=AB_x" becomes "TUC=**_x", and a zero byte also ends the masking.
        cerca@ while (i <= copia.size - chiave.size) {
            for (j in chiave.indices) {
                if (copia[i + j] != chiave[j]) {
                    i++
                    continue@cerca
                }
            }
            i += chiave.size
            while (i < copia.size) {
                val valore = copia[i].toInt() and 0xFF
                if (valore == 0 || valore == SEPARATORE_CAMPI) break
                copia[i] = ASTERISCO
                i++
            }
        }
        return copia
    }

    /**
     * Keeps printable ASCII as it is and collapses each run of other bytes into a single middle
     * dot. For example, 'A', 0, 0, 'B' becomes "A·B".
     */
    private fun testoDelPacchetto(dati: ByteArray): String {
        val testo = StringBuilder()
        var puntino = false
        for (b in dati) {
            val valore = b.toInt() and 0xFF
            if (valore in 32..126) {
                testo.append(valore.toChar())
                puntino = false
            } else if (!puntino) {
                testo.append('\u00b7')
                puntino = true
            }
        }
        return testo.toString()
    }

    // Esadecimale con le ripetizioni lunghe contratte in "XX×n"
    private fun esadecimaleContratto(dati: ByteArray): String {
        // Runs of RIPETIZIONI_DA_CONTRARRE or more bytes are written once with a count, and
        // shorter runs are written out in full. For example, five 00 bytes followed by 41 give
        // "00×5 41", while 41 41 41 stays as it is.
        val testo = StringBuilder()
        var i = 0
        while (i < dati.size) {
            var ripetizioni = 1
            while (i + ripetizioni < dati.size && dati[i + ripetizioni] == dati[i]) ripetizioni++
            val valore = dati[i].toInt() and 0xFF
            if (ripetizioni >= RIPETIZIONI_DA_CONTRARRE) {
                if (testo.isNotEmpty()) testo.append(' ')
                testo.append(CIFRE[valore ushr 4]).append(CIFRE[valore and 0xF])
                testo.append('\u00d7').append(ripetizioni)
            } else {
                repeat(ripetizioni) {
                    if (testo.isNotEmpty()) testo.append(' ')
                    testo.append(CIFRE[valore ushr 4]).append(CIFRE[valore and 0xF])
                }
            }
            i += ripetizioni
        }
        return testo.toString()
    }

    /**
     * Accepts up to 512 bytes of printable ASCII, allowing NUL too. trim strips spaces, control
     * characters and NUL only at the ends, and a result that is empty after trimming counts as not
     * text.
     */
    private fun testoLeggibile(dati: ByteArray): String? {
        if (dati.isEmpty() || dati.size > 512) return null
        for (b in dati) {
            val valore = b.toInt() and 0xFF
            if (valore != 0 && (valore < 32 || valore > 126)) return null
        }
        val testo = String(dati, Charsets.UTF_8).trim { it <= ' ' }
        return testo.ifEmpty { null }
    }

    /**
     * The retry-round helpers read and write MirrorService static fields, so they are shared by
     * every server instance.
     */
    companion object {
        const val ASTERISCO: Byte = 42
        const val ATTESA_BIND_MS = 2000L
        const val ATTESA_CHIUSURA_MS = 300L
        const val BATTITO_COMANDI_MS = 2000L
        const val BATTITO_DEDICATO_MS = 200L
        const val CAMPO_EMAIL_BYTE = 256
        const val CAPACITA_CODA_VIDEO = 64
        const val CIFRE = "0123456789ABCDEF"
        const val EMAIL_HANDSHAKE = "yahoo@yahoo.com"
        const val INDIRIZZO_QUALUNQUE = "0.0.0.0"
        const val INTERVALLO_AVVISI_MS = 5000L
        const val INTERVALLO_RIEPILOGO_VIDEO_MS = 30000L
        const val INTESTAZIONE_VIDEO_BYTE = 69
        const val JSON_APRI_1 = 238
        const val JSON_APRI_2 = 253
        const val JSON_CHIUDI = 255
        const val JSON_INSIDENAVI_1 = "{\"msg_id\":27,\"func\":\"INSIDENAVI\",\"query\":1}"
        const val JSON_INSIDENAVI_2 = "{\"msg_id\":27,\"func\":\"INSIDENAVI\",\"query\":2}"
        const val KEEPALIVE_VIDEO_MS = 2000L
        const val LUNGHEZZA_MASSIMA_FRAME = 1048576
        const val MAX_RIAPERTURE = 3
        const val NOME_PIATTAFORMA = "android"
        private const val NOME_PORTA_OCCUPATA = "EADDRINUSE"
        const val PAUSA_PRIMA_DI_RIAPRIRE_MS = 1000L
        const val PAUSA_PRIMA_HANDSHAKE_MS = 100L
        const val PORTA_BATTITO = 15457
        const val PORTA_CONTROLLO = 17818
        const val PORTA_VIDEO = 15456
        const val PREFISSO_BATTITO = 2
        const val PREFISSO_COMANDO = 1
        const val RIPETIZIONI_DA_CONTRARRE = 4
        const val SEPARATORE_CAMPI = 95
        const val SILENZIO_INIZIALE_MS = 20000L
        const val TIMEOUT_ACCEPT_MS = 1000
        const val TIMEOUT_LETTURA_CONTROLLO_MS = 15000
        const val TIPO_BATTITO = 1
        const val TIPO_IDENTIFICATIVO = 18
        const val TIPO_VERSIONI = 2
        const val VERSIONI_BYTE_MASSIMI = 2048

        private val NOMI_DI_RETE_SPARITA = setOf(
            "ENONET",
            "EADDRNOTAVAIL",
            "ENETUNREACH",
            "ENETDOWN",
        )

        /**
         * A binary frame made of PREFISSO_BATTITO, TIPO_BATTITO and a zero length, the same shape
         * frameBinario would build. interpreta echoes incoming frames of this shape.
         */
        val BATTITO = byteArrayOf(2, 1, 0, 0, 0, 0)
        val ISTRUZIONE_SCHERMO_INTERO = R.string.log_tft_istruzione_schermo_intero
        val SCHERMO_INTERO_ATTIVO = R.string.log_tft_schermo_intero_attivo
        val AVVISO_RETE_MOTO = R.string.log_tft_avviso_rete_moto
        val SERIALE_JSON = Regex("\"tuc\":\"[^\"]*\"")
        val SERIALE_TESTO = Regex("TUC=[^_]*")

        /**
         * True only before start has incremented the counter for a new round.
         */
        fun primoGiro(): Boolean = MirrorService.giriRitentativoPorte == 0

        /**
         * Also true during the first attempt, when the counter is 1, so bind and close messages
         * show only for the first attempt of a round.
         */
        fun dentroIlPrimoGiro(): Boolean = MirrorService.giriRitentativoPorte <= 1

        /**
         * Snapshots and resets all four round fields, then logs a summary only if at least one
         * retry took place. For example, giri equal to 3 means 2 retries. A port seen busy takes
         * priority over a lost network when choosing the message.
         */
        fun chiudiIlGiroDelRitentativo(riuscito: Boolean) {
            val giri = MirrorService.giriRitentativoPorte
            val inizio = MirrorService.inizioRitentativoPorte
            val occupate = MirrorService.porteVisteOccupate
            val sparita = MirrorService.reteVistaSparita
            MirrorService.giriRitentativoPorte = 0
            MirrorService.inizioRitentativoPorte = 0L
            MirrorService.porteVisteOccupate = false
            MirrorService.reteVistaSparita = false
            val ritentativi = giri - 1
            if (ritentativi >= 1 && inizio != 0L) {
                EventLog.data(
                    when {
                        occupate && riuscito -> R.string.log_tft_ritentativi_finiti
                        occupate -> R.string.log_tft_ritentativi_arresi
                        sparita && !riuscito -> R.string.log_tft_ritentativi_arresi_rete
                        riuscito -> R.string.log_tft_ritentativi_finiti_senza_causa
                        else -> R.string.log_tft_ritentativi_arresi_senza_causa
                    },
                    ritentativi,
                    TocchiScuri.tempo(SystemClock.elapsedRealtime() - inizio),
                )
            }
        }

        /**
         * Closes the current round as failed, leaving the counters reset for the next one.
         */
        fun raccontaIlGiroFallito() {
            chiudiIlGiroDelRitentativo(false)
        }
    }

    /**
     * For JSON frames, prefisso and tipo hold the two marker bytes and grezzo is empty. For binary
     * frames, grezzo is the full 6-byte header plus the payload.
     */
    private class FrameControllo(
        val json: Boolean,
        val prefisso: Int,
        val tipo: Int,
        val payload: ByteArray,
        val grezzo: ByteArray,
    )
}

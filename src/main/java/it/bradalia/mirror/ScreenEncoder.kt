/*
 * Captures the screen through a MediaProjection and turns it into an H.264 stream, handing each
 * encoded buffer to onFrame. start builds the pipeline in order: it configures the encoder and
 * takes its input surface, builds a Compositore on that surface, then creates a virtual display
 * that draws into the compositor's own input surface. A daemon thread then loops in drena, pulling
 * encoded output until running goes false. Projection and display callbacks run on the main looper
 * and only log, update ZonaRipresa or set flags; stop is the only path that joins the drain thread
 * and releases everything. Most public methods forward to the current compositor and do nothing
 * while it is null.
 */
package it.bradalia.mirror

import android.graphics.Bitmap
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.util.concurrent.atomic.AtomicInteger

class ScreenEncoder(
    private val projection: MediaProjection,
    private val width: Int,
    private val height: Int,
    private val larghezzaSchermoReale: Int,
    private val altezzaSchermoReale: Int,
    taglio: Int,
    allargamento: Int,
    margine: Int = 0,
    private val onEncoderMorto: (() -> Unit)? = null,
    private val onFrame: (ByteArray) -> Unit,
) {

    /**
     * Result of reading one codec-specific-data key: the bytes, or null with a reason (a string
     * resource wrapper or the exception text) used only in the log line.
     */
    private class Csd(val byte: ByteArray?, val motivo: Any)

    /**
     * Written by start and rilascia under the lock, but read without it by
     * chiediFotogrammaCompleto and inCorso, hence volatile.
     */
    @Volatile
    private var codec: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var drainThread: Thread? = null
    @Volatile private var running = false
    @Volatile private var chiusuraVoluta = false

    /**
     * Latches the first answer of chiusuraDecisaDaNoi, so onStop and onStopped classify the same
     * shutdown the same way even if segnalaChiusuraVoluta is called in between.
     */
    @Volatile private var chiusuraVolutaAllaMorte: Boolean? = null
    @Volatile var onZonaVisibile: ((Boolean) -> Unit)? = null
    @Volatile private var compositore: Compositore? = null
    /**
     * Crop settings start from the constructor values and are replaced, already clamped, by
     * applicaInquadratura; each start recomputes the framing from them.
     */
    @Volatile private var taglioInUso = taglio
    @Volatile private var allargamentoInUso = allargamento
    @Volatile private var margineInUso = margine
    private val callbackHandler = Handler(Looper.getMainLooper())
    private var verificaRinviata: Runnable? = null
    @Volatile private var coloreRaccontato = false
    @Volatile private var primoFotogrammaVisto = false
    @Volatile private var erroreFotogramma: String? = null
    /**
     * These three counters are never reset, so raccontaFotogrammiChiesti reports totals for the
     * life of this object, not per start.
     */
    private val fotogrammiChiesti = AtomicInteger(0)
    private val fotogrammiChiestiFalliti = AtomicInteger(0)
    private val fotogrammiChiestiSenzaCodec = AtomicInteger(0)
    @Volatile private var displayInPausa = false
    @Volatile private var proiezioneMorta = false
    /**
     * Number of pause/resume lines logged so far; it is never reset, so the limit applies across
     * restarts.
     */
    private var righeDelDisplay = 0
    /**
     * Codec config bytes kept for reinviaParametri; cleared on every start and filled by drena
     * either from the output format or from a codec-config buffer.
     */
    @Volatile private var parametriIniziali: ByteArray? = null

    private val projectionCallback = object : MediaProjection.Callback() {
        // Running is cleared first so the drain loop exits within one dequeue timeout even before
        // stop runs.
        override fun onStop() {
            running = false
            proiezioneMorta = true
            if (chiusuraDecisaDaNoi()) {
                EventLog.data(R.string.log_enc_cattura_chiusa_da_app)
                return
            }
            EventLog.warn(R.string.log_enc_telefono_interrotto)
            // stop is synchronized and may join the drain thread for up to two seconds, so it runs
            // on its own daemon thread instead of blocking the main looper that delivers this
            // callback.
            Thread({ avvisaEncoderMorto(); stop() }, "kove-encoder-stop")
                .apply { isDaemon = true }.start()
        }

        override fun onCapturedContentResize(larghezza: Int, altezza: Int) {
            ZonaRipresa.misurata(larghezza, altezza)
        }

        override fun onCapturedContentVisibilityChanged(visibile: Boolean) {
            // Repeated reports of the same visibility are ignored, so nothing is logged or
            // forwarded twice.
            if (ZonaRipresa.visibile == visibile) return
            // Read before visibilita is applied, so the single-app check uses the value held
            // before this change.
            val unaSola = ZonaRipresa.unaSolaApp

            ZonaRipresa.visibilita(visibile)
            if (!visibile && !unaSola) {
                EventLog.data(
                    R.string.log_dati_condivisione_una_app,
                    ZonaRipresa.larghezza, ZonaRipresa.altezza,
                )
            }
            EventLog.data(
                if (visibile) R.string.log_srv_zona_visibile
                else R.string.log_srv_zona_non_visibile
            )
            onZonaVisibile?.invoke(visibile)
        }

    }

    private val displayCallback = object : VirtualDisplay.Callback() {
        override fun onPaused() {

            // The flag always tracks the real state; only the log line is subject to the row limit
            // below.
            if (displayInPausa) return
            displayInPausa = true
            if (!postoPerUnaRigaDelDisplay()) return
            EventLog.warn(R.string.log_enc_display_in_pausa)
        }

        override fun onResumed() {
            if (!displayInPausa) return
            displayInPausa = false
            if (!postoPerUnaRigaDelDisplay()) return
            EventLog.info(R.string.log_enc_display_ripreso)
        }

        override fun onStopped() {
            // A display stop caused by our own shutdown is expected and not logged.
            if (chiusuraDecisaDaNoi()) return

            EventLog.warn(R.string.log_enc_display_fermato)
        }
    }

    /**
     * Allows MAX_RIGHE_DEL_DISPLAY log rows, then one warning, then silence. With the limit of 8:
     * calls at counts 0 to 7 return true, the call at 8 logs the warning, moves the count to 9 and
     * returns false, and every later call returns false without logging.
     */
    private fun postoPerUnaRigaDelDisplay(): Boolean {
        if (righeDelDisplay >= MAX_RIGHE_DEL_DISPLAY) {

            if (righeDelDisplay == MAX_RIGHE_DEL_DISPLAY) {
                righeDelDisplay++
                EventLog.warn(R.string.log_enc_display_altalena)
            }
            return false
        }
        righeDelDisplay++
        return true
    }

    fun segnalaChiusuraVoluta() { chiusuraVoluta = true }

    /**
     * The first call reads chiusuraVoluta and stores it; later calls return the stored value even
     * if the flag has changed since.
     */
    private fun chiusuraDecisaDaNoi(): Boolean {
        chiusuraVolutaAllaMorte?.let { return it }
        val letta = chiusuraVoluta
        chiusuraVolutaAllaMorte = letta
        return letta
    }

    /**
     * Errors thrown by the owner's callback are logged by class name and swallowed, so they cannot
     * break onStop or the drain thread.
     */
    private fun avvisaEncoderMorto() {
        val avviso = onEncoderMorto ?: return
        runCatching { avviso() }.onFailure {
            EventLog.data(R.string.log_enc_avviso_fine_video_fallito, it.javaClass.simpleName)
        }
    }

    /**
     * True only while the drain loop is meant to run and an encoder exists; either one alone is
     * not enough.
     */
    val inCorso: Boolean get() = running && codec != null

    @Synchronized
    fun start(): Boolean {
        // A second start while running is treated as success and changes nothing.
        if (running) {

            EventLog.data(R.string.log_enc_avvio_gia_acceso)
            return true
        }
        val vecchio = drainThread
        // A drain thread that outlived a timed-out stop still owns the old codec, so a new
        // pipeline is refused until it ends.
        if (vecchio != null && vecchio.isAlive) {

            EventLog.warn(R.string.log_enc_precedente_non_fermato)
            return false
        }
        proiezioneMorta = false
        parametriIniziali = null
        primoFotogrammaVisto = false

        // Set only once the drain thread has started; the finally block uses it to release
        // everything built so far on any failure or early return.
        var consegnato = false
        return try {
            val formato = creaFormato()
            var cod: MediaCodec = MediaCodec.createEncoderByType("video/avc")

            // Stored before configure so that if configure throws, rilascia in the finally block
            // still releases this codec.
            codec = cod
            try {
                cod.configure(formato, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            } catch (senzaChiavi: Exception) {
                // Below Q creaFormato adds no optional keys, so a retry would use the same format
                // and the error is rethrown instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw senzaChiavi
                EventLog.warn(R.string.log_enc_riprovo_senza_chiavi, senzaChiavi.javaClass.simpleName)
                runCatching { cod.release() }
                codec = null
                // A codec whose configure failed is not reused; a fresh encoder is created and
                // configured without the header-prepending and max-fps keys.
                cod = MediaCodec.createEncoderByType("video/avc")
                codec = cod
                cod.configure(creaFormato(conChiaviFacoltative = false), null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE)
                EventLog.data(R.string.log_enc_senza_chiavi_riuscito)
            }
            val nomeCodice = runCatching { cod.name }.getOrNull()
            // Matches the bit rate set in creaFormato, three bits per pixel per second: 1280 x 720
            // gives 2,764,800 bps, logged as 2764 kbps after integer division.
            val bitrateKbps = width * height * 3 / 1000
            EventLog.data(R.string.log_enc_codificatore,
                nomeCodice ?: "?", bitrateKbps)
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            inputSurface = cod.createInputSurface()
            cod.start()

            ZonaRipresa.dimentica()
            VerificaInquadratura.dimentica()

            // Callbacks are registered before the virtual display exists so that onStop, resize
            // and visibility events for this capture are not missed.
            projection.registerCallback(projectionCallback, callbackHandler)

            val crop = calcolaInquadratura()
            val comp = Compositore(
                width, height, crop, inputSurface!!)
            compositore = comp
            if (!comp.avvia()) {

                EventLog.error(R.string.log_enc_immagine_non_preparata)
                return false
            }
            EventLog.data(
                R.string.log_enc_immagine_centrata,
                crop.larghezzaContenuto, crop.altezzaContenuto,
                width, height,
            )

            // The display renders at the compositor's input size, not the encoder's size; the
            // compositor fits that image into the encoder surface.
            virtualDisplay = creaDisplayVirtuale(
                projection, crop.larghezzaIngresso, crop.altezzaIngresso, comp.superficieIngresso)
            // Runs before the null check so VerificaInquadratura always gets a measurement, with
            // -1 values when there is no display.
            verificaMisuraIniziale(virtualDisplay, crop)
            if (virtualDisplay == null) {
                EventLog.error(R.string.log_enc_immagine_non_preparata)
                EventLog.warn(R.string.log_enc_chiudi_altre_app)
                return false
            }

            // Catches an onStop that arrived while the pipeline was being built; starting the
            // drain loop on a dead projection would only produce an immediate shutdown.
            if (proiezioneMorta) {
                EventLog.warn(R.string.log_enc_fermato_in_partenza)
                EventLog.warn(R.string.log_enc_tocca_avvia)
                return false
            }

            running = true
            drainThread = Thread({ drena(cod) }, "kove-encoder").apply {
                isDaemon = true
                start()
            }
            consegnato = true
            EventLog.ok(R.string.log_enc_avviato)
            EventLog.info(R.string.log_enc_attendi_mezzo_minuto)
            EventLog.info(R.string.log_enc_resta_acceso)
            true
        } catch (e: Exception) {
            EventLog.error(R.string.log_enc_avvio_fallito)
            EventLog.data(
                R.string.log_enc_dettaglio_eccezione,
                e.javaClass.simpleName,
                e.message ?: "-",
            )
            EventLog.warn(R.string.log_enc_tocca_avvia)
            false
        } finally {

            // Failure path: clears running and the thread reference and releases the display,
            // compositor, codec, surface and projection callback, but leaves the projection itself
            // running.
            if (!consegnato) {
                running = false
                drainThread = null
                rilascia()
            }
        }
    }

    private fun creaDisplayVirtuale(
        projection: MediaProjection,
        larghezza: Int,
        altezza: Int,
        superficie: Surface,
    ): VirtualDisplay? {
        // The first attempt asks for a public auto-mirroring display; on a null result or a
        // RuntimeException it retries once with only the public flag cleared. An exception from
        // the second call reaches the catch in start.
        val flag = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR or
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
        try {
            val pubblico = projection.createVirtualDisplay(
                NOME_DISPLAY, larghezza, altezza, DENSITA_DISPLAY, flag,
                superficie, displayCallback, callbackHandler,
            )
            if (pubblico != null) {

                EventLog.data(R.string.log_enc_display_pubblico)
                return pubblico
            }
            EventLog.warn(R.string.log_enc_display_pubblico_rifiutato, "null")
        } catch (e: RuntimeException) {

            EventLog.warn(R.string.log_enc_display_pubblico_rifiutato, e.javaClass.simpleName)
        }
        return projection.createVirtualDisplay(
            NOME_DISPLAY, larghezza, altezza, DENSITA_DISPLAY,
            flag and DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC.inv(),
            superficie, displayCallback, callbackHandler,
        )
    }

    private fun calcolaInquadratura(): Inquadratura = Inquadrature.calcola(
        width, height, larghezzaSchermoReale, altezzaSchermoReale,
        taglioInUso, allargamentoInUso, margineInUso,
    )

    @Synchronized
    fun applicaInquadratura(taglio: Int, allargamento: Int, margine: Int, definitivo: Boolean) {
        // Values are clamped and stored even when no compositor exists, so the next start uses
        // them.
        taglioInUso = taglio.coerceIn(0, Inquadrature.TAGLIO_MAX)
        allargamentoInUso = allargamento.coerceIn(0, Inquadrature.ALLARGAMENTO_MAX)
        margineInUso = margine.coerceIn(0, Inquadrature.MARGINE_MAX)
        val comp = compositore ?: return

        val crop = calcolaInquadratura()
        comp.impostaRiquadro(crop)
        // A non-final call only moves the rectangle; only a final one requests a keyframe, logs
        // the framing and schedules a measurement.
        if (!definitivo) return
        chiediFotogrammaCompleto()
        EventLog.data(
            R.string.log_enc_inquadratura,
            crop.larghezzaContenuto, crop.altezzaContenuto,
            crop.larghezzaIngresso, crop.altezzaIngresso,
            (crop.ritaglioVerticale * 100).toInt(),
            allargamentoInUso, Inquadrature.ALLARGAMENTO_MAX,
            crop.ingrandimentoPercento,
        )
        misuraDopo(comp)
    }

    /**
     * Cancels any pending check first, so only the last final adjustment is measured,
     * ATTESA_VERIFICA_MS later on the main looper.
     */
    private fun misuraDopo(comp: Compositore) {
        verificaRinviata?.let { callbackHandler.removeCallbacks(it) }
        val attuale = Runnable {
            val fotogrammi = comp.fotogrammiDalCambio()
            VerificaInquadratura.fotogrammiDopoRegolazione = fotogrammi
            // A measurement is requested only if the compositor reports frames since the change;
            // otherwise there is nothing to measure and only a log line is written.
            if (fotogrammi > 0) comp.chiediMisura()
            else EventLog.data(R.string.log_comp_misura_niente)
        }
        verificaRinviata = attuale
        callbackHandler.postDelayed(attuale, ATTESA_VERIFICA_MS)
    }

    fun sondaNero(motivo: Int, davanti: Boolean, sempre: Boolean) {
        compositore?.chiediSonda(motivo, davanti, sempre)
    }

    fun stannoGuardando(si: Boolean) { compositore?.stannoGuardando(si) }

    fun larghezzaBanner(): Int = compositore?.larghezzaBanner() ?: 0

    fun altezzaBanner(): Int = compositore?.altezzaBanner() ?: 0

    fun impostaBanner(rosso: Bitmap, ambra: Bitmap) {
        compositore?.impostaBanner(rosso, ambra)
    }

    fun ridisegnaSubito() { compositore?.ridisegnaSubito() }

    fun impostaAspettoCopia(quale: Int, immagine: Bitmap, punti: FloatArray, colori: IntArray) {
        compositore?.impostaAspettoCopia(quale, immagine, punti, colori)
    }

    fun impostaPostoCopia(quale: Int, posto: Copie.PostoCopia?) {
        compositore?.impostaPostoCopia(quale, posto)
    }

    fun dimenticaAspettoCopia(quale: Int) {
        compositore?.dimenticaAspettoCopia(quale)
    }

    fun inquadraturaCopie(): Inquadratura? = compositore?.inquadraturaAttuale()

    fun fotogrammaCopie(): Pair<Int, Int>? =
        compositore?.let { it.larghezzaFotogramma() to it.altezzaFotogramma() }

    fun contiCopie(): Compositore.ContiCopie? = compositore?.contiCopie()

    fun fotogrammiSaltati(): Long? = compositore?.saltati()

    fun displayInPausa(): Boolean = displayInPausa

    fun fotogrammiArrivati(): Long? = compositore?.arrivati()

    private fun verificaMisuraIniziale(display: VirtualDisplay?, inq: Inquadratura) {

        // Prefers the physical size of the display mode and falls back to getRealSize; a missing
        // display, zero sizes or any exception give null.
        val fisico = runCatching {
            val d = display?.display ?: return@runCatching null
            val modalita = d.mode
            if (modalita != null && modalita.physicalWidth > 0 && modalita.physicalHeight > 0) {

                modalita.physicalWidth to modalita.physicalHeight
            } else {

                val punto = Point()
                @Suppress("DEPRECATION")
                d.getRealSize(punto)
                if (punto.x > 0 && punto.y > 0) punto.x to punto.y else null
            }
        }.getOrNull()

        VerificaInquadratura.misura =
            VerificaInquadratura.Misura(
                inq.larghezzaIngresso,
                inq.altezzaIngresso,
                fisico?.first ?: -1,
                fisico?.second ?: -1,
            )

        if (fisico == null) {
            EventLog.data(R.string.log_enc_misura_non_leggibile)
        } else {
            EventLog.data(
                R.string.log_enc_misura_reale,
                inq.larghezzaIngresso, inq.altezzaIngresso,
                fisico.first, fisico.second,
            )
        }
    }

    /**
     * Resends the stored codec config, then asks for a keyframe, so a receiver gets the stream
     * parameters followed by a frame it can decode from. Nothing is sent while the encoder is not
     * running, and a failing onFrame is logged, not thrown.
     */
    fun reinviaParametri() {
        if (!running) {

            EventLog.data(R.string.log_enc_video_aperto_invio_fermo)
            return
        }

        val csd = parametriIniziali
        if (csd != null) {
            val esito = runCatching { onFrame(csd) }
            if (esito.isSuccess) {
                EventLog.data(R.string.log_enc_parametri_rimandati, csd.size)
            }
            if (esito.isFailure) {
                EventLog.warn(R.string.log_enc_parametri_non_rimandati)
            }
        } else {

            EventLog.warn(R.string.log_enc_parametri_non_pronti)
        }

        chiediFotogrammaCompleto()
    }

    /**
     * Logs profile, level and colour signalling from the first parameter set seen; nothing resets
     * the flag, so this happens once for the life of this object. The bytes passed are the first
     * codec config block, read through Sps.
     */
    private fun raccontaColore(sps: ByteArray) {

        if (coloreRaccontato) return
        coloreRaccontato = true
        val profilo = Sps.profiloELivello(sps)
        if (profilo == null) {
            EventLog.data(R.string.log_video_profilo_non_letto)
        } else {
            EventLog.data(R.string.log_video_profilo, profilo.first, profilo.second)
        }
        when (val esito = Sps.colore(sps)) {
            is Sps.Esito.NonDichiarato -> EventLog.data(R.string.log_video_colore_niente)
            is Sps.Esito.Illeggibile ->
                EventLog.data(R.string.log_video_colore_illeggibile, esito.motivo)
            is Sps.Esito.Dichiarato -> {
                val gamma = if (esito.gammaPiena) R.string.log_video_gamma_piena
                    else R.string.log_video_gamma_limitata
                if (esito.primari == null) {
                    EventLog.data(R.string.log_video_colore_scala, EventLog.Res(gamma))
                } else {
                    EventLog.data(R.string.log_video_colore_pieno, EventLog.Res(gamma),
                        esito.primari,
                        esito.curva ?: -1,
                        esito.matrice ?: -1,
                    )
                }
            }
        }
    }

    /**
     * Requests an immediate sync frame through setParameters. Without a codec it counts the miss
     * and returns; failures are counted and only the first error's text is kept for the report.
     */
    private fun chiediFotogrammaCompleto() {
        val cod = codec ?: run {
            fotogrammiChiestiSenzaCodec.incrementAndGet()
            return
        }
        fotogrammiChiesti.incrementAndGet()
        val esito = runCatching {
            cod.setParameters(Bundle().apply {
                putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            })
        }
        esito.exceptionOrNull()?.let {
            fotogrammiChiestiFalliti.incrementAndGet()
            if (erroreFotogramma == null) {
                erroreFotogramma = it.javaClass.simpleName + " " + (it.message ?: "-")
            }
        }
    }

    internal fun raccontaFotogrammiChiesti(finora: Boolean = false) {
        val chiesti = fotogrammiChiesti.get()
        val senzaCodec = fotogrammiChiestiSenzaCodec.get()
        // Writes nothing when no keyframe was ever requested; finora selects the interim wording
        // instead of the final one used by stop.
        if (chiesti == 0 && senzaCodec == 0) return
        val messaggio = if (finora) R.string.log_enc_fotogrammi_completi_finora
            else R.string.log_enc_fotogrammi_completi
        EventLog.data(
            messaggio,
            chiesti, fotogrammiChiestiFalliti.get(), erroreFotogramma ?: "-", senzaCodec,
        )
    }

    @Suppress("InlinedApi")
    private fun creaFormato(conChiaviFacoltative: Boolean = true): MediaFormat =
        MediaFormat.createVideoFormat("video/avc", width, height).apply {

            // High profile, level 4.1, fed from a surface, 30 fps with a keyframe every second and
            // variable bit rate.
            setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh)
            setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel41)
            setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
            setInteger(MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
            // Makes the encoder repeat the last frame when the screen is static, so the output
            // keeps flowing.
            setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, REPEAT_PREVIOUS_FRAME_US)

            setInteger(
                MediaFormat.KEY_BIT_RATE, width * height * 3)
            // These two keys exist only from Q on and are the ones dropped by the configure retry
            // in start.
            if (conChiaviFacoltative && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)

                setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, FRAME_RATE.toFloat())
            }
        }

    /**
     * Runs on the drain thread until running goes false, the codec throws, or end of stream
     * arrives. The 10 ms dequeue timeout bounds how long the loop takes to notice that stop has
     * cleared running.
     */
    private fun drena(encoder: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (running) {
            val out = try {
                encoder.dequeueOutputBuffer(info, TIMEOUT_DEQUEUE_US)
            } catch (ciMuore: IllegalStateException) {

                // An IllegalStateException while still running means the codec failed on its own;
                // it is logged and the owner notified. If running was already cleared, the loop
                // exits quietly.
                val era = running
                running = false
                if (era) {
                    EventLog.error(R.string.log_enc_fermato_da_solo)
                    EventLog.data(
                        R.string.log_enc_dettaglio_eccezione,
                        ciMuore.javaClass.simpleName,
                        ciMuore.message ?: "-",
                    )
                    avvisaEncoderMorto()
                }
                return
            }
            when {
                out == MediaCodec.INFO_TRY_AGAIN_LATER -> { /* nessun fotogramma: riprova */ }
                out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    EventLog.info(R.string.log_enc_formato_concordato)

                    // Codec config read from the output format is kept only if none is stored yet;
                    // csd-0 and csd-1 are joined in that order, and the first of them is given to
                    // raccontaColore.
                    if (parametriIniziali == null) {
                        val formatoLetto = runCatching { encoder.outputFormat }
                        val formato = formatoLetto.getOrNull()
                        val csd0 = leggiCsd(formato, "csd-0")
                        val csd1 = leggiCsd(formato, "csd-1")
                        val primo = csd0.byte
                        val secondo = csd1.byte
                        if (primo != null && secondo != null) {
                            parametriIniziali = primo + secondo
                            EventLog.data(R.string.log_enc_parametri_da_parte,
                                primo.size + secondo.size)
                            raccontaColore(primo)
                        } else {
                            EventLog.data(R.string.log_enc_parametri_non_letti,
                                motivoDelFormato(formatoLetto), csd0.motivo, csd1.motivo)
                        }
                    }
                }
                out >= 0 -> {
                    val buffer = runCatching { encoder.getOutputBuffer(out) }.getOrNull()
                    // Empty buffers or ones that cannot be fetched are skipped but still released
                    // below.
                    if (buffer != null && info.size > 0) {
                        // Only the bytes between offset and offset plus size belong to this frame,
                        // so the slice is copied out before the buffer goes back to the codec.
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        val dati = ByteArray(info.size)
                        buffer.get(dati)
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {

                            // A codec-config buffer replaces any config taken earlier from the
                            // output format.
                            parametriIniziali = dati
                            EventLog.data(R.string.log_enc_parametri_iniziali_pronti, dati.size)
                            raccontaColore(dati)
                        } else if (!primoFotogrammaVisto) {
                            primoFotogrammaVisto = true
                            EventLog.ok(R.string.log_enc_primo_fotogramma)
                        }
                        // Only real frames feed the statistics; config buffers are excluded, and
                        // the key-frame flag is passed along.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            val chiave = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                            ContatoreCodifica.conta(dati.size, chiave, System.currentTimeMillis())
                        }

                        // A consumer failure drops this buffer only; it is still released below.
                        runCatching { onFrame(dati) }
                    }
                    // Every dequeued index is returned to the codec even if this frame was skipped
                    // or onFrame failed; otherwise the encoder would run out of output buffers.
                    runCatching { encoder.releaseOutputBuffer(out, false) }
                    // End of stream ends the loop; the owner is notified only if running was still
                    // set.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        EventLog.info(R.string.log_enc_video_finito)
                        val era = running
                        running = false
                        if (era) avvisaEncoderMorto()
                        return
                    }
                }
            }
        }
    }

    /**
     * The reason is one of: no format, key absent, empty data, the exception text, or yes when
     * bytes were read.
     */
    private fun leggiCsd(formato: MediaFormat?, chiave: String): Csd {
        if (formato == null) return Csd(null, EventLog.Res(R.string.log_csd_senza_formato))
        if (!formato.containsKey(chiave)) {
            return Csd(null, EventLog.Res(R.string.log_csd_assente))
        }
        val buffer = runCatching { formato.getByteBuffer(chiave) }
        buffer.getOrNull()?.let { originale ->
            val copia = originale.duplicate().apply { rewind() }
            val dati = ByteArray(copia.remaining()).also { copia.get(it) }
            return if (dati.isEmpty()) {
                Csd(null, EventLog.Res(R.string.log_csd_vuota))
            } else {
                Csd(dati, EventLog.Res(R.string.log_dati_si))
            }
        }
        val guasto = buffer.exceptionOrNull()
        // A getByteBuffer that returned null without throwing is reported as absent.
        return Csd(null, guasto?.let { nomeDi(it) } ?: EventLog.Res(R.string.log_csd_assente))
    }

    /**
     * Reports why the output format gave no parameters: the exception text if reading it threw,
     * otherwise no for a null format and yes for a present one.
     */
    private fun motivoDelFormato(letto: Result<MediaFormat?>): Any {
        letto.exceptionOrNull()?.let { return nomeDi(it) }
        return EventLog.Res(
            if (letto.getOrNull() == null) R.string.log_dati_no else R.string.log_dati_si
        )
    }

    /**
     * Gives "Name: message", or the class name alone when the message is null or blank.
     */
    private fun nomeDi(guasto: Throwable): String {
        val nome = guasto.javaClass.simpleName
        val messaggio = guasto.message
        return if (messaggio.isNullOrBlank()) nome else "$nome: $messaggio"
    }

    @Synchronized
    fun stop() {
        // Nothing to stop when the loop is off and neither a codec nor a display is held, so
        // repeated calls are harmless.
        if (!running && codec == null && virtualDisplay == null) return
        running = false

        drainThread?.let {
            // The drain thread can reach stop itself through the owner's callback; it must not
            // join itself.
            if (it !== Thread.currentThread()) {
                try {
                    it.join(ATTESA_CHIUSURA_MS)
                } catch (e: InterruptedException) {
                    // The interrupt flag is restored so callers can still see it.
                    Thread.currentThread().interrupt()
                }
            }
        }
        // If the drain thread is still alive after the wait, nothing is released and the reference
        // is kept, which also makes start refuse until it ends.
        if (drainThread != null && drainThread!!.isAlive) {

            EventLog.warn(R.string.log_enc_stop_fuori_tempo)
            return
        }
        drainThread = null
        rilascia()
        // The projection is stopped only here, after the callback has been unregistered in
        // rilascia, and not on the start failure path.
        runCatching { projection.stop() }
        raccontaFotogrammiChiesti()
        EventLog.info(R.string.log_enc_fermato)
    }

    /**
     * Tears down from the display side to the encoder: display, pending check, compositor, codec,
     * input surface, then the projection callback. Each step is wrapped on its own so one failure
     * does not skip the rest, and every field ends up null.
     */
    private fun rilascia() {
        runCatching { virtualDisplay?.release() }
        virtualDisplay = null
        verificaRinviata?.let { runCatching { callbackHandler.removeCallbacks(it) } }
        verificaRinviata = null
        compositore?.let { runCatching { it.ferma() } }
        compositore = null
        codec?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        codec = null
        runCatching { inputSurface?.release() }
        inputSurface = null
        runCatching { projection.unregisterCallback(projectionCallback) }
    }

    private companion object {
        const val FRAME_RATE = 30
        const val I_FRAME_INTERVAL = 1
        /** Il fotogramma si rinfresca da solo a questa distanza (in microsecondi): il muro statico non scende mai sotto i 10 fotogrammi al secondo. */
        const val REPEAT_PREVIOUS_FRAME_US = 100000L
        /**
         * Dequeue timeout in microseconds for drena.
         */
        const val TIMEOUT_DEQUEUE_US = 10_000L
        /**
         * Density in dpi passed to both virtual display attempts.
         */
        const val DENSITA_DISPLAY = 320
        const val NOME_DISPLAY = "BradaLiaMirror"
        /** Oltre questo numero di righe le pause e riprese del display non si registrano più. */
        const val MAX_RIGHE_DEL_DISPLAY = 8
        /** Attesa prima di misurare l'inquadratura dopo una regolazione. */
        const val ATTESA_VERIFICA_MS = 500L

        /**
         * Longest wait in milliseconds for the drain thread to finish in stop.
         */
        const val ATTESA_CHIUSURA_MS = 2_000L
    }
}

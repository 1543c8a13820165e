package it.bradalia.mirror

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.floor

/**
 * Tra il display virtuale e l'encoder: lo schermo catturato arriva in una SurfaceTexture e si
 * ridisegna, ritagliato e scalato secondo l'inquadratura, sulla superficie dell'encoder, con sopra
 * le copie dei widget e il banner dell'avviso di velocità. Il lavoro GL si fa tutto sul suo filo.
 */
class Compositore(
    private val larghezza: Int,
    private val altezza: Int,
    inquadratura: Inquadratura,
    private val superficieEncoder: Surface,
) {

    /** Se le copie dei widget si possono disegnare. */
    class ContiCopie(val disponibili: Boolean)

    /** Dove il display virtuale disegna lo schermo: c'è dopo un avvia() riuscito. */
    lateinit var superficieIngresso: Surface
        private set

    @Volatile private var inquadratura = inquadratura
    @Volatile private var pronto = false
    @Volatile private var fermato = false
    @Volatile private var guardando = true
    private val arrivati = AtomicLong()
    private val saltati = AtomicLong()
    private val dalCambio = AtomicInteger()
    private val posti = ConcurrentHashMap<Int, Copie.PostoCopia>()
    private var filo: HandlerThread? = null
    @Volatile private var gestore: Handler? = null

    // Da qui in giù si tocca solo dal filo GL.
    private class Programma(val id: Int, val uTex: Int, val uRit: Int)
    private class Aspetto(val texture: Int, val punti: FloatArray, val colori: IntArray) {
        var diverso = false
    }
    private class Sonda(val motivo: Int, val davanti: Boolean, val sempre: Boolean)

    private var display: EGLDisplay? = null
    private var contesto: EGLContext? = null
    private var superficie: EGLSurface? = null
    private var immagine: SurfaceTexture? = null
    private var cattura: Programma? = null
    private var bitmap: Programma? = null
    private var texCattura = 0
    private var vertici: FloatBuffer? = null
    private val matrice = FloatArray(16).also { identita(it) }
    private val aspetti = HashMap<Int, Aspetto>()
    private var bannerRosso = 0
    private var bannerAmbra = 0
    private var sonda: Sonda? = null
    private var misuraChiesta = false
    private var erroreScritto = false
    private val riga = ByteBuffer.allocateDirect(larghezza * 4).order(ByteOrder.nativeOrder())

    private val ridisegno = Runnable { sulFilo { if (arrivati.get() > 0) componi() } }
    private val sondaScaduta = Runnable {
        val s = sonda ?: return@Runnable
        sonda = null
        FotogrammaVivo.senzaFotogramma(
            arrivati.get().toInt(), s.davanti, s.motivo, s.sempre, SystemClock.elapsedRealtime())
    }

    /** Prepara EGL, shader e superficie d'ingresso sul filo GL, aspettandoli al più [ATTESA_PREPARAZIONE_MS]. */
    @Synchronized
    fun avvia(): Boolean {
        val f = HandlerThread("kove-compositore").apply { start() }
        val g = Handler(f.looper)
        filo = f
        gestore = g
        val fatto = CountDownLatch(1)
        g.post {
            pronto = runCatching { prepara(g) }.getOrElse { fallita(it.javaClass.simpleName) }
            fatto.countDown()
        }
        if (!fatto.await(ATTESA_PREPARAZIONE_MS, TimeUnit.MILLISECONDS)) {
            EventLog.error(R.string.log_comp_prep_opengl_timeout, ATTESA_PREPARAZIONE_MS)
            return false
        }
        if (pronto) StatoGrafico.disegnoPartito()
        return pronto
    }

    /** Rilascia tutto sul filo GL e aspetta che la superficie dell'encoder sia lasciata. */
    @Synchronized
    fun ferma() {
        if (fermato) return
        fermato = true
        val g = gestore ?: return
        g.removeCallbacksAndMessages(null)
        val fatto = CountDownLatch(1)
        g.post { runCatching { rilascia() }; fatto.countDown() }
        fatto.await(ATTESA_CHIUSURA_MS, TimeUnit.MILLISECONDS)
        filo?.quitSafely()
    }

    /** Nuova inquadratura: il contenuto cambia misura subito, l'ingresso resta quello. */
    fun impostaRiquadro(crop: Inquadratura) {
        inquadratura = crop
        dalCambio.set(0)
        ridisegnaSubito()
    }

    fun inquadraturaAttuale(): Inquadratura = inquadratura

    fun larghezzaFotogramma(): Int = larghezza

    fun altezzaFotogramma(): Int = altezza

    /** Fotogrammi arrivati dall'ultimo [impostaRiquadro]. */
    fun fotogrammiDalCambio(): Int = dalCambio.get()

    fun arrivati(): Long = arrivati.get()

    /** Fotogrammi arrivati mentre nessuno guardava, e quindi non disegnati. */
    fun saltati(): Long = saltati.get()

    fun contiCopie(): ContiCopie = ContiCopie(pronto && !fermato)

    fun stannoGuardando(si: Boolean) {
        guardando = si
        if (si) ridisegnaSubito()
    }

    /** Ridisegna l'ultimo fotogramma arrivato, senza aspettarne uno nuovo. */
    fun ridisegnaSubito() {
        if (fermato) return
        gestore?.let { it.removeCallbacks(ridisegno); it.post(ridisegno) }
    }

    /** Misura il contenuto acceso del prossimo disegno e lo scrive nel registro. */
    fun chiediMisura() = aFilo {
        misuraChiesta = true
        ridisegnaSubito()
    }

    /** Guarda il prossimo fotogramma che arriva: se non ne arriva nessuno, lo dice dopo l'attesa. */
    fun chiediSonda(motivo: Int, davanti: Boolean, sempre: Boolean) = aFilo {
        sonda = Sonda(motivo, davanti, sempre)
        gestore?.removeCallbacks(sondaScaduta)
        gestore?.postDelayed(sondaScaduta, FotogrammaVivo.ATTESA_FOTOGRAMMA_MS)
    }

    fun larghezzaBanner(): Int = larghezza

    fun altezzaBanner(): Int = larghezza / 3

    fun impostaBanner(rosso: Bitmap, ambra: Bitmap) = aFilo {
        bannerRosso = carica(bannerRosso, rosso)
        bannerAmbra = carica(bannerAmbra, ambra)
        ridisegnaSubito()
    }

    fun impostaPostoCopia(quale: Int, posto: Copie.PostoCopia?) {
        if (posto == null) posti.remove(quale) else posti[quale] = posto
        ridisegnaSubito()
    }

    /** [punti]: tre coppie (x, y) in frazioni della finestra; [colori]: quelli attesi lì. */
    fun impostaAspettoCopia(quale: Int, immagine: Bitmap, punti: FloatArray, colori: IntArray) = aFilo {
        aspetti[quale] = Aspetto(carica(aspetti[quale]?.texture ?: 0, immagine), punti, colori)
        ridisegnaSubito()
    }

    fun dimenticaAspettoCopia(quale: Int) = aFilo {
        aspetti.remove(quale)?.let { GLES20.glDeleteTextures(1, intArrayOf(it.texture), 0) }
        ridisegnaSubito()
    }

    // region Sul filo GL

    private fun aFilo(lavoro: () -> Unit) {
        if (fermato) return
        gestore?.post { sulFilo(lavoro) }
    }

    /** Un errore si scrive la prima volta e non ferma il filo. */
    private fun sulFilo(lavoro: () -> Unit) {
        if (fermato || !pronto) return
        try {
            lavoro()
        } catch (e: RuntimeException) {
            if (!erroreScritto) {
                erroreScritto = true
                EventLog.warn(R.string.log_comp_errore_fotogramma, e.javaClass.simpleName)
            }
        }
    }

    private fun prepara(g: Handler): Boolean {
        val d = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        display = d
        if (d == null || d == EGL14.EGL_NO_DISPLAY) return fallita("eglGetDisplay")
        if (!EGL14.eglInitialize(d, IntArray(1), 0, IntArray(1), 0)) return fallita("eglInitialize")
        val config = arrayOfNulls<EGLConfig>(1)
        val quante = IntArray(1)
        if (!EGL14.eglChooseConfig(d, ATTRIBUTI, 0, config, 0, 1, quante, 0) || quante[0] < 1) {
            return fallita("eglChooseConfig")
        }
        val c = EGL14.eglCreateContext(d, config[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        contesto = c
        if (c == null || c == EGL14.EGL_NO_CONTEXT) return fallita("eglCreateContext")
        val s = EGL14.eglCreateWindowSurface(d, config[0], superficieEncoder, intArrayOf(EGL14.EGL_NONE), 0)
        superficie = s
        if (s == null || s == EGL14.EGL_NO_SURFACE) return fallita("eglCreateWindowSurface")
        if (!EGL14.eglMakeCurrent(d, s, s, c)) return fallita("eglMakeCurrent")

        cattura = programma(FRAMMENTO_CATTURA) ?: return fallita("glLinkProgram")
        bitmap = programma(FRAMMENTO_BITMAP) ?: return fallita("glLinkProgram")
        // Un quadrato che copre la viewport: ogni disegno la sposta sul suo rettangolo.
        val v = ByteBuffer.allocateDirect(QUADRATO.size * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(QUADRATO)
        vertici = v
        v.position(0)
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, v)
        v.position(2)
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, v)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        // Le bitmap arrivano premoltiplicate.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glClearColor(0f, 0f, 0f, 1f)

        texCattura = nuovaTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        val st = SurfaceTexture(texCattura)
        val inq = inquadratura
        st.setDefaultBufferSize(inq.larghezzaIngresso, inq.altezzaIngresso)
        st.setOnFrameAvailableListener({ sulFilo { arrivato() } }, g)
        immagine = st
        superficieIngresso = Surface(st)
        return true
    }

    private fun fallita(passo: String): Boolean {
        EventLog.error(R.string.log_comp_prep_opengl_fallita, passo, Integer.toHexString(EGL14.eglGetError()))
        return false
    }

    private fun programma(frammento: String): Programma? {
        val p = GLES20.glCreateProgram()
        val esito = IntArray(1)
        for ((tipo, testo) in listOf(GLES20.GL_VERTEX_SHADER to VERTICI, GLES20.GL_FRAGMENT_SHADER to frammento)) {
            val s = GLES20.glCreateShader(tipo)
            GLES20.glShaderSource(s, testo)
            GLES20.glCompileShader(s)
            GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, esito, 0)
            if (p == 0 || s == 0 || esito[0] == 0) return null
            GLES20.glAttachShader(p, s)
        }
        GLES20.glBindAttribLocation(p, 0, "aPos")
        GLES20.glBindAttribLocation(p, 1, "aTex")
        GLES20.glLinkProgram(p)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, esito, 0)
        if (esito[0] == 0) return null
        return Programma(p, GLES20.glGetUniformLocation(p, "uTex"), GLES20.glGetUniformLocation(p, "uRit"))
    }

    private fun nuovaTexture(tipo: Int): Int {
        val id = IntArray(1)
        GLES20.glGenTextures(1, id, 0)
        GLES20.glBindTexture(tipo, id[0])
        GLES20.glTexParameteri(tipo, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(tipo, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(tipo, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(tipo, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return id[0]
    }

    private fun carica(texture: Int, immagine: Bitmap): Int {
        val t = if (texture != 0) texture else nuovaTexture(GLES20.GL_TEXTURE_2D)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, immagine, 0)
        return t
    }

    /** Ogni fotogramma va preso, anche quando non si disegna, o il display non ne manda altri. */
    private fun arrivato() {
        val st = immagine ?: return
        st.updateTexImage()
        arrivati.incrementAndGet()
        dalCambio.incrementAndGet()
        if (!guardando && sonda == null) {
            saltati.incrementAndGet()
            return
        }
        componi()
    }

    private fun componi() {
        val st = immagine ?: return
        val cattura = cattura ?: return
        val bitmap = bitmap ?: return
        val inq = inquadratura
        st.getTransformMatrix(matrice)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // Tutta la larghezza dell'ingresso va nel contenuto; in altezza solo la fascia che il
        // ritaglio lascia, sopra e sotto in parti uguali.
        val contenuto = Copie.contenuto(inq, larghezza, altezza)
        val ritaglio = inq.ritaglioVerticale.coerceIn(0f, 0.45f)
        disegna(cattura, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texCattura, contenuto, matrice,
            ritaglio, 1f - 2f * ritaglio)

        // Le letture guardano la sola cattura, prima che copie e banner ci vadano sopra.
        val inizioLettura = System.nanoTime()
        sonda?.let { guarda(it, contenuto, ritaglio) }
        if (misuraChiesta) {
            misuraChiesta = false
            misura(contenuto)
        }
        val copie = aspetti.mapNotNull { (quale, a) ->
            val posto = posti[quale] ?: return@mapNotNull null
            val re = Copie.rettangolo(inq, larghezza, altezza, posto) ?: return@mapNotNull null
            if (colori(quale, a, posto, contenuto, ritaglio)) re to a.texture else null
        }
        val costoLettura = System.nanoTime() - inizioLettura

        for ((re, texture) in copie) disegna(bitmap, GLES20.GL_TEXTURE_2D, texture, re, IDENTITA, 1f, -1f)
        val fase = AvvisoVelocita.fase()
        val banner = when (fase) {
            AvvisoVelocita.FASE_ROSSO -> bannerRosso
            AvvisoVelocita.FASE_AMBRA -> bannerAmbra
            else -> 0
        }
        if (banner != 0) {
            val y = (altezza - Inquadrature.altezzaVisibile(altezza)) / 2
            disegna(bitmap, GLES20.GL_TEXTURE_2D, banner,
                Copie.Rettangolo(0, y, larghezzaBanner(), altezzaBanner()), IDENTITA, 1f, -1f)
            // Il colore alterna anche a schermo fermo: si ridisegna finché l'avviso dura.
            gestore?.let { it.removeCallbacks(ridisegno); it.postDelayed(ridisegno, PASSO_BANNER_MS) }
        }

        val erroreGl = GLES20.glGetError()
        val tempoAccettato = EGLExt.eglPresentationTimeANDROID(display, superficie, System.nanoTime())
        val scambioRiuscito = EGL14.eglSwapBuffers(display, superficie)
        StatoGrafico.fotogramma(erroreGl, costoLettura, tempoAccettato, scambioRiuscito,
            EGL14.eglGetError(), matrice, System.nanoTime())
    }

    /** Disegna [texture] sul rettangolo [dove] (y dall'alto); la coordinata t diventa inizio + t * passo. */
    private fun disegna(
        p: Programma, tipo: Int, texture: Int, dove: Copie.Rettangolo,
        m: FloatArray, inizio: Float, passo: Float,
    ) {
        GLES20.glViewport(dove.x, altezza - dove.sotto, dove.largo, dove.alto)
        GLES20.glUseProgram(p.id)
        GLES20.glBindTexture(tipo, texture)
        GLES20.glUniformMatrix4fv(p.uTex, 1, false, m, 0)
        GLES20.glUniform2f(p.uRit, inizio, passo)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /** Dove cade nel fotogramma la frazione (u, v) dello schermo, v dall'alto; null fuori dal contenuto. */
    private fun nelFotogramma(u: Float, v: Float, c: Copie.Rettangolo, ritaglio: Float): Pair<Int, Int>? {
        val x = c.x + floor(u * c.largo).toInt()
        val y = c.y + floor((v - ritaglio) / (1f - 2f * ritaglio) * c.alto).toInt()
        return if (x in c.x until c.destra && y in c.y until c.sotto) x to y else null
    }

    /** Legge [quanti] pixel della riga [y] (dall'alto) da [x] in poi, in [riga]. */
    private fun leggi(x: Int, y: Int, quanti: Int) {
        riga.clear()
        GLES20.glReadPixels(x, altezza - 1 - y, quanti, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, riga)
    }

    /** Il canale più acceso del pixel [i] di [b]. */
    private fun livello(b: ByteBuffer, i: Int): Int =
        maxOf(b.get(i * 4).toInt() and 255, b.get(i * 4 + 1).toInt() and 255, b.get(i * 4 + 2).toInt() and 255)

    /** La sonda: lo schermo è vivo se almeno un punto delle righe guardate è acceso. */
    private fun guarda(s: Sonda, c: Copie.Rettangolo, ritaglio: Float) {
        val inizio = System.nanoTime()
        var accesi = 0
        var guardati = 0
        var massimo = 0
        for (frazione in RIGHE_SONDA) {
            val (_, y) = nelFotogramma(0f, frazione, c, ritaglio) ?: continue
            leggi(c.x, y, c.largo)
            for (i in 0 until c.largo) {
                val l = livello(riga, i)
                guardati++
                if (l > massimo) massimo = l
                if (l > SOGLIA_ACCESO) accesi++
            }
        }
        sonda = null
        gestore?.removeCallbacks(sondaScaduta)
        FotogrammaVivo.misura(accesi, guardati, massimo, arrivati.get().toInt(), s.davanti, s.motivo,
            s.sempre, System.nanoTime() - inizio, SystemClock.elapsedRealtime())
    }

    /** Il riquadro acceso del fotogramma, da confrontare col contenuto che l'inquadratura chiede. */
    private fun misura(c: Copie.Rettangolo) {
        val tutto = ByteBuffer.allocateDirect(larghezza * altezza * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(0, 0, larghezza, altezza, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, tutto)
        var x0 = larghezza
        var x1 = -1
        var y0 = altezza
        var y1 = -1
        // Le righe lette partono dal basso.
        for (y in 0 until altezza) for (x in 0 until larghezza) {
            if (livello(tutto, (altezza - 1 - y) * larghezza + x) <= SOGLIA_ACCESO) continue
            if (x < x0) x0 = x
            if (x > x1) x1 = x
            if (y < y0) y0 = y
            y1 = y
        }
        if (x1 < 0) EventLog.data(R.string.log_comp_misura_tutto_nero)
        else EventLog.data(R.string.log_comp_misura_contenuto, x1 - x0 + 1, y1 - y0 + 1, x0, y0, c.largo, c.alto)
    }

    /**
     * Se la cattura mostra davvero il widget dove la copia andrebbe: ai punti di controllo deve
     * avere i colori della copia. Un punto fuori dal contenuto non conta.
     */
    private fun colori(quale: Int, a: Aspetto, posto: Copie.PostoCopia, c: Copie.Rettangolo, ritaglio: Float): Boolean {
        for (i in a.colori.indices) {
            val p = Copie.puntoInCattura(posto, a.punti[i * 2], a.punti[i * 2 + 1])
            val (x, y) = nelFotogramma(p[0], 1f - p[1], c, ritaglio) ?: continue
            leggi(x, y, 1)
            val letto = (riga.get(0).toInt() and 255 shl 16) or
                ((riga.get(1).toInt() and 255) shl 8) or (riga.get(2).toInt() and 255)
            val atteso = a.colori[i] and 0xFFFFFF
            if ((0..16 step 8).all { abs((letto shr it and 255) - (atteso shr it and 255)) <= TOLLERANZA_COLORE }) continue
            if (!a.diverso) {
                a.diverso = true
                val stiramento = Copie.stiramento(inquadratura, larghezza, altezza, posto.schermoLargo, posto.schermoAlto)
                EventLog.data(R.string.log_copie_colore_diverso, quale, "%06x".format(letto),
                    "%06x".format(atteso), String.format(Locale.US, "%.2f", stiramento))
            }
            return false
        }
        if (a.diverso) {
            a.diverso = false
            EventLog.data(R.string.log_copie_colore_tornato, quale)
        }
        return true
    }

    private fun rilascia() {
        immagine?.setOnFrameAvailableListener(null)
        if (this::superficieIngresso.isInitialized) superficieIngresso.release()
        immagine?.release()
        immagine = null
        val d = display ?: return
        EGL14.eglMakeCurrent(d, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        superficie?.let { EGL14.eglDestroySurface(d, it) }
        contesto?.let { EGL14.eglDestroyContext(d, it) }
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(d)
        display = null
    }

    // endregion

    private companion object {
        const val ATTESA_PREPARAZIONE_MS = 2_000L
        const val ATTESA_CHIUSURA_MS = 1_000L
        /** Ogni quanto si ridisegna mentre c'è il banner. */
        const val PASSO_BANNER_MS = 100L
        /** Sopra questo livello (0-255) un punto è acceso. */
        const val SOGLIA_ACCESO = 16
        /** Scarto ammesso per canale fra il colore catturato e quello della copia. */
        const val TOLLERANZA_COLORE = 40
        /** Le righe che la sonda guarda, in frazioni dell'altezza dello schermo. */
        val RIGHE_SONDA = floatArrayOf(0.25f, 0.5f, 0.75f)

        /** RGBA a 8 bit, OpenGL ES 2, registrabile dall'encoder. */
        val ATTRIBUTI = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE,
        )
        /** x, y, s, t dei quattro angoli. */
        val QUADRATO = floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f)
        val IDENTITA = FloatArray(16).also { identita(it) }

        fun identita(m: FloatArray) { for (i in 0 until 16) m[i] = if (i % 5 == 0) 1f else 0f }

        const val VERTICI = """
            attribute vec4 aPos;
            attribute vec4 aTex;
            uniform mat4 uTex;
            uniform vec2 uRit;
            varying vec2 vTex;
            void main() {
                gl_Position = aPos;
                vTex = (uTex * vec4(aTex.x, uRit.x + aTex.y * uRit.y, 0.0, 1.0)).xy;
            }"""
        const val FRAMMENTO_CATTURA = """#extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTex;
            uniform samplerExternalOES uImg;
            void main() { gl_FragColor = texture2D(uImg, vTex); }"""
        const val FRAMMENTO_BITMAP = """
            precision mediump float;
            varying vec2 vTex;
            uniform sampler2D uImg;
            void main() { gl_FragColor = texture2D(uImg, vTex); }"""
    }
}

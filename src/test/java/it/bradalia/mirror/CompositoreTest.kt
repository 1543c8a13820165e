/*
 * Runs Compositore on its own GL thread under Robolectric, with GLES20 replaced by GlFinto.
 * GlFinto needs no GPU: it records viewports and crop uniforms and answers reads with a chosen
 * colour. Before each test a 600×1024 compositor is built over a 1080×2400 capture. Frames are
 * faked by posting the input SurfaceTexture's frame event, then draining the thread
 * kove-compositore. The tests check frame counting and skipping, where the crop and a widget copy
 * land, and how probes feed FotogrammaVivo. GlFinto's state is static, so @Before resets it.
 */
package it.bradalia.mirror

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import java.lang.ref.WeakReference
import java.nio.Buffer
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowGLES20
import org.robolectric.shadows.ShadowSurface
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [CompositoreTest.GlFinto::class])
class CompositoreTest {

    /**
     * GLES20 without a GPU: records the viewports and crop uniforms; reads give [colore] inside
     * [zona] (x0, y0, x1, y1, GL coordinates) and black outside it.
     */
    @Implements(GLES20::class)
    class GlFinto : ShadowGLES20() {
        companion object {
            /**
             * Thread-safe lists, because the GL thread appends while the test thread reads and
             * clears.
             */
            val viewport = CopyOnWriteArrayList<List<Int>>()
            val ritagli = CopyOnWriteArrayList<Pair<Float, Float>>()
            /**
             * Volatile, so the GL thread sees values set by the test thread.
             */
            @Volatile var colore = 0
            @Volatile var zona: IntArray? = null

            @JvmStatic @Implementation
            fun glViewport(x: Int, y: Int, w: Int, h: Int) { viewport += listOf(x, y, w, h) }

            @JvmStatic @Implementation
            fun glUniform2f(l: Int, a: Float, b: Float) { ritagli += a to b }

            @JvmStatic @Implementation
            fun glReadPixels(x: Int, y: Int, w: Int, h: Int, f: Int, t: Int, b: Buffer) {
                val bb = b as ByteBuffer
                for (i in 0 until w * h) {
                    val z = zona
                    // A null zona colours every pixel.
                    val dentro = z == null || (x + i % w in z[0] until z[2] && y + i / w in z[1] until z[3])
                    // For k 0, 1, 2 the shift is 16, 8 and 0, so the bytes come out as red, green,
                    // blue.
                    for (k in 0..2) bb.put(i * 4 + k, if (dentro) (colore shr (16 - 8 * k)).toByte() else 0)
                }
            }
        }
    }

    /**
     * The geometry shared by the compositor and the copy checks: a crop of 10 and no widening.
     */
    private val inq = Inquadrature.calcola(600, 1024, 1080, 2400, taglio = 10, allargamento = 0)
    private val encoder = Surface(SurfaceTexture(0))
    private lateinit var c: Compositore

    @Before
    fun avvia() {
        GlFinto.colore = 0
        GlFinto.zona = null
        c = Compositore(600, 1024, inq, encoder)
        // Every test needs a live GL thread, so a failed start stops the test here.
        assertTrue(c.avvia())
    }

    @After
    fun ferma() {
        c.ferma()
        encoder.release()
    }

    /**
     * Finds the compositor's HandlerThread by name among live threads. The result is null once the
     * thread has quit.
     */
    private fun filo() = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>()
        .firstOrNull { it.name == "kove-compositore" && it.isAlive }

    /**
     * Runs everything queued on the GL looper, so work posted there is done before the assertions.
     */
    private fun finisci() { filo()?.looper?.let { shadowOf(it).idle() } }

    /** The virtual display draws a frame into the compositor's input. */
    private fun fotogramma() {
        finisci()
        // Calls, by reflection, the static method that native code uses to signal a new frame on
        // superficieIngresso's SurfaceTexture. Draining before and after finishes earlier work and
        // then this frame's drawing.
        val st = Shadow.extract<ShadowSurface>(c.superficieIngresso).surfaceTexture
        ReflectionHelpers.callStaticMethod<Any>(SurfaceTexture::class.java, "postEventFromNative",
            ClassParameter.from(WeakReference::class.java, WeakReference(st)))
        finisci()
    }

    /**
     * Converts a rectangle measured from the top into GL viewport form, with y counted from the
     * bottom. Example: sotto 900 gives y 124.
     */
    private fun viewport(r: Copie.Rettangolo) = listOf(r.x, 1024 - r.sotto, r.largo, r.alto)

    @Test
    fun composesCountsAndStopsOnItsThread() {
        assertTrue(c.contiCopie().disponibili)
        val composti = StatoGrafico.fotogrammiComposti()
        fotogramma()
        assertEquals(1L, c.arrivati())
        assertEquals(composti + 1, StatoGrafico.fotogrammiComposti())
        // A new crop is redrawn at once without a new frame. So the composed count rises again,
        // and fotogrammiDalCambio restarts at 0.
        c.impostaRiquadro(Inquadrature.calcola(600, 1024, 1080, 2400, taglio = 0, allargamento = 20))
        finisci()
        assertEquals("redrawn with the new crop", composti + 2, StatoGrafico.fotogrammiComposti())
        assertEquals(0, c.fotogrammiDalCambio())

        // With nobody watching, a frame is counted but not composed: saltati becomes 1 and the
        // composed count stays.
        c.stannoGuardando(false)
        fotogramma()
        assertEquals(1, c.fotogrammiDalCambio())
        assertEquals(1L, c.saltati())
        assertEquals(composti + 2, StatoGrafico.fotogrammiComposti())

        c.ferma()
        // After ferma, the copies are unavailable and the thread ends. Then ridisegnaSubito and a
        // second ferma must pass without throwing.
        assertFalse(c.contiCopie().disponibili)
        filo()?.join(1_000)
        assertEquals("the GL thread ends", null, filo())
        c.ridisegnaSubito()
        c.ferma()
    }

    @Test
    fun drawsTheCropAndTheCopyWhereTheCaptureShowsIt() {
        val posto = Copie.PostoCopia(100, 600, 400, 200, 1080, 2400)
        c.impostaPostoCopia(0, posto)
        c.impostaAspettoCopia(0, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888),
            Copie.puntiControllo(400, 200, 2.75f), IntArray(3) { 0xFF336699.toInt() })
        // The capture shows the widget only at its footprint.
        val im = Copie.impronta(inq, 600, 1024, posto)!!.map { it.toInt() }
        assertEquals("no footprint before the surface has a size", null, Copie.impronta(inq, 0, 0, posto))
        GlFinto.zona = intArrayOf(im[0], 1024 - im[3], im[2], 1024 - im[1])
        // This colour matches the copy's 0x336699, so the capture seems to show the widget.
        GlFinto.colore = 0x336699
        GlFinto.viewport.clear(); GlFinto.ritagli.clear()
        fotogramma()
        val contenuto = viewport(Copie.contenuto(inq, 600, 1024))
        val copia = viewport(Copie.rettangolo(inq, 600, 1024, posto)!!)
        // Exactly two viewports, in order: the content first, then the copy.
        assertEquals(listOf(contenuto, copia), GlFinto.viewport)
        val r = inq.ritaglioVerticale
        // The first crop uniform is (r, 1 − 2r), which is where the kept strip starts and how long
        // it is.
        assertEquals("the capture shows the screen between the crops", r to 1f - 2f * r, GlFinto.ritagli[0])

        GlFinto.colore = 0x000000
        GlFinto.viewport.clear()
        fotogramma()
        // With black at the footprint, only the content viewport is set and the copy is not drawn.
        assertEquals("no copy where the capture doesn't show the widget", listOf(contenuto), GlFinto.viewport)
    }

    @Test
    fun probesFeedFotogrammaVivo() {
        // Clears FotogrammaVivo's shared state. The hook counts each finished measurement.
        FotogrammaVivo.azzera()
        var sonde = 0
        FotogrammaVivo.dopoLaMisura = { sonde++ }
        try {
            c.chiediSonda(R.string.log_nero_motivo_giro, true, false)
            fotogramma()
            // Reads are black while colore is 0, and 0x202020 is then measured as not black.
            assertTrue(FotogrammaVivo.nero())
            GlFinto.colore = 0x202020
            c.chiediSonda(R.string.log_nero_motivo_giro, true, false)
            fotogramma()
            assertFalse(FotogrammaVivo.nero())

            c.chiediSonda(R.string.log_nero_motivo_giro, true, false)
            // This probe has no new frame, so nothing is measured until ATTESA_FOTOGRAMMA_MS
            // passes on the main looper.
            finisci()
            assertEquals(2, sonde)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FotogrammaVivo.ATTESA_FOTOGRAMMA_MS))
            finisci()
            assertEquals("no frame: reported after the wait", 3, sonde)
            assertFalse(FotogrammaVivo.nero())
        } finally {
            // Reset in finally, so the hook never outlives this test.
            FotogrammaVivo.dopoLaMisura = null
        }
    }
}

/*
 * Drives MirrorService through Robolectric the way MainActivity does: a start intent with the
 * capture consent, then further action intents to the same service instance. Local sockets act as
 * the display on the control, heartbeat and video ports, and the test reads the companion's static
 * flags to follow the session. Overlay windows are read from the window manager's shadow to drive
 * the crop sliders and the dark screen. Because those flags are static, @After stops any session
 * still running so it cannot leak into the next test.
 */
package it.bradalia.mirror

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import java.io.DataInputStream
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The mirroring session from AVVIA to FERMA, through the service as MainActivity drives it. */
@RunWith(RobolectricTestRunner::class)
class MirrorServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so that comando sends later actions to the same service instance that avvia created.
     */
    private var servizio: ServiceController<MirrorService>? = null
    private val aperti = ArrayList<Socket>()

    @After
    fun chiudi() {
        // Closes every socket first, then sends FERMA only if a session is still marked as
        // running.
        aperti.forEach { runCatching { it.close() } }
        if (MirrorService.inEsecuzione) comando(MirrorService.FERMA)
    }

    /**
     * Builds the start intent with RESULT_OK and the consent data, as the capture consent would
     * return them, using start id 1.
     */
    private fun avvia(): MirrorService {
        val intent = Intent(app, MirrorService::class.java).setAction(MirrorService.AVVIA)
            .putExtra("codice_esito", Activity.RESULT_OK).putExtra("dati_esito", consenso())
        servizio = Robolectric.buildService(MirrorService::class.java, intent).create().startCommand(0, 1)
        return servizio!!.get()
    }

    private fun comando(azione: String) {
        // Later actions reuse the controller with start id 2.
        servizio!!.withIntent(Intent(app, MirrorService::class.java).setAction(azione)).startCommand(0, 2)
    }

    private fun finestre(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * Retries every 50 ms until a connection opens, rethrowing the last IOException once 10 s have
     * passed; each socket is recorded for cleanup.
     */
    private fun collegati(porta: Int): Socket {
        val fine = System.currentTimeMillis() + 10_000
        while (true) {
            try { return Socket("127.0.0.1", porta).also { aperti.add(it) } } catch (e: java.io.IOException) {
                if (System.currentTimeMillis() > fine) throw e
                Thread.sleep(50)
            }
        }
    }

    /**
     * Polls every 20 ms for up to 5 s, then asserts once more so that a timeout fails with a clear
     * assertion.
     */
    private fun aspetta(cosa: () -> Boolean) {
        val fine = System.currentTimeMillis() + 5_000
        while (!cosa() && System.currentTimeMillis() < fine) Thread.sleep(20)
        assertTrue(cosa())
    }

    @Test
    fun sessionFromStartToStop() {
        val s = avvia()
        assertTrue(MirrorService.inEsecuzione)
        assertNotNull(shadowOf(s).lastForegroundNotification)

        // The display opens control (one keepalive gets the handshake), heartbeat and video.
        val comandi = collegati(TftServer.PORTA_CONTROLLO)
        comandi.getOutputStream().write(TftServer.BATTITO)
        aspetta { MirrorService.motoRaggiungibile }
        collegati(TftServer.PORTA_BATTITO)
        val video = DataInputStream(collegati(TftServer.PORTA_VIDEO).getInputStream())
        val testa = ByteArray(TftServer.INTESTAZIONE_VIDEO_BYTE).also { video.readFully(it) }
        // Reads bytes 65–66 and 67–68 of the header as big-endian unsigned 16-bit values; the
        // infix calls group left to right, e.g. ((b65 and 0xFF) shl 8) or (b66 and 0xFF), and must
        // give width 600 and height 1024.
        assertEquals(600 to 1024, (testa[65].toInt() and 0xFF shl 8 or (testa[66].toInt() and 0xFF)) to
            (testa[67].toInt() and 0xFF shl 8 or (testa[68].toInt() and 0xFF)))
        aspetta { MirrorService.displayASchermoIntero }
        assertTrue(MirrorService.displayHaMostrato)

        // FERMA: the close is seen in progress while the session still runs, then everything ends.
        var inCorsoDuranteLaChiusura: Boolean? = null
        // Busy-waits until the close flag rises, then records whether the session still counted as
        // running at that moment; as a daemon thread it cannot keep the JVM alive if the flag
        // never rises.
        val guardia = Thread {
            while (inCorsoDuranteLaChiusura == null) if (MirrorService.chiusuraInCorso) inCorsoDuranteLaChiusura = MirrorService.inEsecuzione
        }.apply { isDaemon = true; start() }
        comando(MirrorService.FERMA)
        guardia.join(2_000)
        assertEquals(true, inCorsoDuranteLaChiusura)
        // The encoder's closing thread finishes the shutdown, so the final flags are read only
        // after it ends or 3 s pass.
        MirrorService.chiusuraCodifica!!.join(3_000)
        assertFalse(MirrorService.inEsecuzione || MirrorService.chiusuraInCorso || MirrorService.displayASchermoIntero)
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun pluginActionsRereadTheirSettings() {
        avvia()
        // commit writes synchronously, so the new values are in place before the actions ask the
        // service to reread them.
        Preferenze.di(app).edit().putInt(Preferenze.AVVISO_VEL_SOGLIA, 100).putBoolean(Preferenze.GOMME_BAR, false).commit()
        comando(MirrorService.AVVISO_VELOCITA)
        assertEquals(100, AvvisoVelocita.soglia())
        comando(MirrorService.PLUGIN_GOMME)
        assertFalse(SensoriPneumatici.inBar())
    }

    @Test
    fun cropSlidersAreSavedAndTheFrameComesBackWhereDragged() {
        ShadowSettings.setCanDrawOverlays(true)
        avvia()
        var cursori = finestre().filterIsInstance<RiquadroCursori>().single()
        val larghezza = cursori.findViewById<SeekBar>(R.id.seekLarghezza)
        val altezza = cursori.findViewById<SeekBar>(R.id.seekAltezza)
        val ascolto = shadowOf(altezza).onSeekBarChangeListener
        // The listener taken from the height bar is fed events from both bars, so one listener
        // serves both.
        ascolto.onProgressChanged(larghezza, 12, true)
        ascolto.onProgressChanged(altezza, 10, true)
        ascolto.onStopTrackingTouch(altezza)
        // After width 12 and height 10, the saved cut, widening and margin are 0, 12 and 5.
        assertEquals(listOf(0, 12, 5), listOf(Preferenze.taglio(app), Preferenze.allargamento(app), Preferenze.margine(app)))
        // Raising the height to 18 turns it into a cut of 3 and a margin of 0.
        ascolto.onProgressChanged(altezza, 18, true)
        assertEquals(3 to 0, Preferenze.taglio(app) to Preferenze.margine(app))
        // Robolectric lays every window out at screen size, so the drag ends where it is set here.
        (cursori.layoutParams as WindowManager.LayoutParams).y = 40
        cursori.trascinamento!!.fine(spostato = true)
        // A tap on a slider's thumb belongs to the frame, which takes it as a click.
        var tocchi = 0
        cursori.setOnClickListener { tocchi++ }
        // The thumb's rectangle, shifted by the bar's left padding minus the thumb offset and by
        // its top padding, then mapped into the frame's coordinates.
        val pomello = Rect(larghezza.thumb.bounds).apply { offset(larghezza.paddingLeft - larghezza.thumbOffset, larghezza.paddingTop) }
        cursori.offsetDescendantRectToMyCoords(larghezza, pomello)
        for (azione in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            cursori.dispatchTouchEvent(MotionEvent.obtain(0, 50, azione, pomello.exactCenterX(), pomello.exactCenterY(), 0))
        assertEquals(1, tocchi)

        // Stopping and starting again checks that position and slider values are restored from
        // storage: y comes back at 40 and the height bar at 18.
        comando(MirrorService.FERMA)
        avvia()
        cursori = finestre().filterIsInstance<RiquadroCursori>().single()
        assertEquals(40, (cursori.layoutParams as WindowManager.LayoutParams).y)
        assertEquals(15 + 3, cursori.findViewById<SeekBar>(R.id.seekAltezza).progress)
    }

    @Test
    fun darkScreenCountsTapsAndItsButtonEndsIt() {
        ShadowSettings.setCanDrawOverlays(true)
        avvia()
        finestre().filterIsInstance<RiquadroCursori>().single().findViewById<View>(R.id.btnScuroWidget).performClick()
        // The newest overlay is the last view in the list, here the dark-screen window the widget
        // button just added.
        finestre().last().findViewById<View>(R.id.btnOscura).performClick()
        assertTrue(Preferenze.di(app).getBoolean(Preferenze.BUIO_IN_CORSO, false))
        val scuro = finestre().last()
        val bottone = scuro.findViewById<View>(R.id.bottoneScuro)
        // Three taps in the same place, 300 ms apart, bring up the button.
        for (i in 0 until MirrorService.TOCCHI_PER_IL_PULSANTE) {
            assertEquals(View.GONE, bottone.visibility)
            // Taps start at 1000, 1300 and 1600 ms, each lasting 50 ms, all at the same point
            // (200, 300).
            val t = 1_000L + i * 300
            for (azione in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                scuro.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, azione, 200f, 300f, 0))
        }
        assertEquals(View.VISIBLE, bottone.visibility)
        bottone.performClick()
        // The button removes the dark window and clears the saved flag that marked it as in
        // progress.
        assertFalse(scuro in finestre())
        assertFalse(Preferenze.di(app).getBoolean(Preferenze.BUIO_IN_CORSO, false))
    }

    @Test
    fun fuelUnitFollowsTheSpeedAlertUntilChosen() {
        val p = Preferenze.di(app)
        // While only the speed alert's miles key is set, fuel follows it; once the fuel key is
        // written, even as false, that key wins.
        p.edit().putBoolean(Preferenze.AVVISO_VEL_MIGLIA, true).commit()
        assertTrue(AutonomiaBenzina.inMiglia(app))
        p.edit().putBoolean(Preferenze.BENZINA_MIGLIA, false).commit()
        assertFalse(AutonomiaBenzina.inMiglia(app))
    }
}

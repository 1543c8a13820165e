/*
 * Runs MirrorService under Robolectric through a ride session, with DisplayFinto on localhost
 * standing in for the bike's display. avvia starts the service with an OK projection result and
 * returns once the encoder runs; comando then sends further actions to the same service. Results
 * are read mostly from lines counted in a Registro and from views held by the shadow window
 * manager. Each plugin stays behind its gate until a test sets its static pluginValido flag by
 * reflection. Setup clears the scan counter, allows overlays and stores a display MAC. Teardown
 * stops the display and the service, waits for the encoder to close and resets the flags, so no
 * state carries into the next test.
 */
package it.bradalia.mirror

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.media.projection.IMediaProjectionCallback
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import display.DisplayFinto
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/**
 * What a session does while riding (jobs 22-27): widgets, speed alert, tyres, the session's
 * records, the resume notice, the screen brought to the front. The encoder gets the input surface
 * Robolectric's codec lacks, so the stages after its start run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CodecConSuperficie::class])
class InViaggioTest {

    private val app = RuntimeEnvironment.getApplication()
    private val p = Preferenze.di(app)
    private val principale = shadowOf(Looper.getMainLooper())
    private val italiano = Lingua.italiano(app)
    /**
     * Set by avvia. comando reuses this controller, so it can only be called after avvia.
     */
    private var servizio: ServiceController<MirrorService>? = null
    /**
     * Projection callbacks handed over with the consent data. Calling onStop on them plays the
     * phone ending the capture.
     */
    private val richiami = ArrayList<IMediaProjectionCallback>()
    private var cruscotto: DisplayFinto? = null

    @Before
    fun moto() {
        // ContaRicerche keeps its counts in a static object, so they are cleared before and after
        // each test.
        ContaRicerche.dimentica()
        ShadowSettings.setCanDrawOverlays(true)
        MirrorService.schermataDavanti(app, false)
        // commit stores the display MAC synchronously, before the service starts reading
        // preferences.
        p.edit().putString(Preferenze.MAC_CRUSCOTTO, "00:11:22:33:44:55").commit()
    }

    @After
    fun fine() {
        cruscotto?.ferma()
        // FERMA is sent only if the service is still running. The encoder's closing thread is then
        // given up to 3 s to finish.
        if (MirrorService.inEsecuzione) comando(MirrorService.FERMA)
        MirrorService.chiusuraCodifica?.join(3_000)
        for (c in listOf(AutonomiaBenzina::class.java, SensoriPneumatici::class.java, AvvisoVelocita::class.java))
            // The gate flags are static, so a test that opens them would leave later tests with
            // the plugins already valid.
            ReflectionHelpers.setStaticField(c, "pluginValido", false)
        ContaRicerche.dimentica()
    }

    private fun avvia(): MirrorService {
        val intent = Intent(app, MirrorService::class.java).setAction(MirrorService.AVVIA)
            .putExtra("codice_esito", Activity.RESULT_OK).putExtra("dati_esito", consenso(richiami))
        servizio = Robolectric.buildService(MirrorService::class.java, intent).create().startCommand(0, 1)
        // The service is returned only once its encoder is running, so the stages that follow the
        // encoder's start have begun.
        return servizio!!.get().also { s -> aspetta { s.encoder()?.inCorso == true } }
    }

    private fun comando(azione: String) {
        // Each further action reaches the same service instance as a new start command.
        servizio!!.withIntent(Intent(app, MirrorService::class.java).setAction(azione)).startCommand(0, 2)
    }

    /** Il gettone non passa mai fuori dai test: qui si dà il viaggio per valido, come farebbe il cancello. */
    private fun viaggioValido(plugin: Class<*>) = ReflectionHelpers.setStaticField(plugin, "pluginValido", true)

    /**
     * Looks through the windows added via WindowManager for one holding the given view id; null
     * means no such overlay is showing.
     */
    private fun finestra(id: Int): View? =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .firstOrNull { it.findViewById<View>(id) != null }

    private fun collegaIlDisplay() {
        cruscotto = DisplayFinto("127.0.0.1", Files.createTempFile("video", ".h264")).apply { avvia() }
        // Waits until the service reports the display in full screen, which the speed alert and
        // drop tests need.
        aspetta { MirrorService.displayASchermoIntero }
    }

    @Test
    fun fuelAndTyreWidgetsShowAndGoIntoTheVideoOnlyBehindThePluginGate() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        SensoriPneumatici.salvaAbbinamento(app, ANTERIORE, "AA:BB:CC:00:00:02")
        // Both plugin switches are on, and 180 km of range is saved under this bike's code.
        p.edit().putBoolean(Plugin.chiaveInterruttore(Plugin.BENZINA), true)
            .putBoolean(Plugin.chiaveInterruttore(Plugin.GOMME), true)
            .putString(Preferenze.BENZINA_MEMORIA_MOTO, CodiceMoto.di(app)).putInt(Preferenze.AUTONOMIA_KM, 180).commit()
        val registro = Registro()
        avvia()
        // Behind the closed gate, the fuel plugin logs one refusal for this ride and neither
        // overlay window appears.
        assertEquals(1, registro.righe(R.string.log_benzina_viaggio_no).size)
        assertNull(finestra(R.id.txtBenzinaValore) ?: finestra(R.id.txtGommeAntPressione))

        viaggioValido(AutonomiaBenzina::class.java)
        viaggioValido(SensoriPneumatici::class.java)
        // With both gates open, these commands add the windows. The fuel tile shows the saved 180
        // km.
        comando(MirrorService.PLUGIN_BENZINA)
        comando(MirrorService.PLUGIN_GOMME)
        // The last saved range, in grey: no live value without a link to the bike.
        assertEquals(app.getString(R.string.benzina_widget_valore_km, 180),
            finestra(R.id.txtBenzinaValore)!!.findViewById<TextView>(R.id.txtBenzinaValore).text.toString())
        assertTrue(finestra(R.id.txtGommeAntPressione) != null)
        // Once the windows have their place on the screen, their copies go to the video.
        aspetta(Duration.ofMillis(100)) { registro.righe(R.string.log_copie_accesa).size == 2 }
    }

    @Test
    fun speedAlertRunsRedThenAmberForThreeSecondsOnlyBehindThePluginGate() {
        p.edit().putBoolean(Preferenze.AVVISO_VEL_ATTIVO, true).putInt(Preferenze.AVVISO_VEL_SOGLIA, 100).commit()
        val registro = Registro()
        avvia()
        collegaIlDisplay()
        assertEquals(1, registro.righe(R.string.log_avviso_vel_viaggio_no).size)
        // Before the gate opens, even 150 km/h against a threshold of 100 starts nothing.
        assertFalse(AvvisoVelocita.velocita(150))

        viaggioValido(AvvisoVelocita::class.java)
        comando(MirrorService.AVVISO_VELOCITA)
        assertTrue("the banner is drawn at the encoder's size", registro.righe(R.string.log_avviso_vel_non_disegnato).isEmpty())
        // No class reads the bike's speed (README): here it comes as that link would give it.
        assertFalse(AvvisoVelocita.velocita(100))
        assertTrue(AvvisoVelocita.velocita(101))
        // Seven samples taken 500 ms apart show red and amber alternating three times over the
        // alert's 3 s, then nothing.
        val fasi = (0 until 7).map { AvvisoVelocita.fase().also { principale.idleFor(Duration.ofMillis(500)) } }
        assertEquals(List(3) { listOf(AvvisoVelocita.FASE_ROSSO, AvvisoVelocita.FASE_AMBRA) }.flatten() + AvvisoVelocita.FASE_NIENTE, fasi)
        // The next one waits 5 s from the end of the last; the display leaving ends a running one.
        assertFalse(AvvisoVelocita.velocita(150))
        principale.idleFor(Duration.ofMillis(4_500))
        assertTrue(AvvisoVelocita.velocita(150))
        // Stopping the display while the new alert runs ends it at once.
        cruscotto!!.ferma()
        aspetta { !MirrorService.displayASchermoIntero }
        assertEquals(AvvisoVelocita.FASE_NIENTE, AvvisoVelocita.fase())
    }

    @Test
    fun aTyreOutsideItsThresholdFlashesInTheWidgetOnlyBehindThePluginGate() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // The adapter is enabled so the tyre plugin can start a BLE scan once its gate opens.
        val bt = app.getSystemService(BluetoothManager::class.java).adapter.apply { enable() }
        SensoriPneumatici.salvaAbbinamento(app, ANTERIORE, "AA:BB:CC:00:00:02")
        // The front tyre's minimum is 1.8 bar, so the lower reading in the advertisement below
        // counts as out of range.
        p.edit().putBoolean(Plugin.chiaveInterruttore(Plugin.GOMME), true).putFloat(Preferenze.GOMME_ANT_MIN, 1.8f).commit()
        val registro = Registro()
        avvia()
        assertEquals(1, registro.righe(R.string.log_gomme_plugin_viaggio_no).size)
        val scanner = shadowOf(bt.bluetoothLeScanner)
        // No scan runs while the gate is closed.
        assertTrue(scanner.activeScans.isEmpty())

        viaggioValido(SensoriPneumatici::class.java)
        comando(MirrorService.PLUGIN_GOMME)
        aspetta { scanner.activeScans.isNotEmpty() }
        // The front sensor says 24.5 psi, 1.7 bar: under the 1.8 set for it.
        val annuncio = byteArrayOf(0x03, 0x03, 0xA5.toByte(), 0x27, 0x03, 0x08, 0x42, 0x52,
            0x08, 0xFF.toByte(), 0x02, 0x1E, 0x16, 0x01, 0x86.toByte(), 0x12, 0x34, 0, 0, 0)
        // The advertisement is delivered straight to the active scan's callback, as coming from
        // the paired front sensor at -60 dBm.
        scanner.activeScans.single().scanCallback()!!.onScanResult(1, ScanResult(bt.getRemoteDevice(ANTERIORE),
            ScanRecord.parseFromBytes(annuncio), -60, SystemClock.elapsedRealtimeNanos()))
        aspetta { SensoriPneumatici.letturaDi(SensoriPneumatici.Ruota.ANTERIORE) != null }
        val pressione = finestra(R.id.txtGommeAntPressione)!!.findViewById<TextView>(R.id.txtGommeAntPressione)
        // Two samples 500 ms apart catch the same text once with a background and once without,
        // which is the flashing.
        val visti = (0 until 2).map { principale.idleFor(Duration.ofMillis(500)); pressione.text.toString() to (pressione.background != null) }
        val valore = "%.1f %s".format(1.7, app.getString(R.string.gomme_widget_bar))
        assertEquals(setOf(valore to true, valore to false), visti.toSet())
        comando(MirrorService.FERMA)
        // Stopping the session writes a summary counting the single out-of-range event.
        assertTrue(registro.righe(R.string.log_gomme_plugin_riepilogo).single().contains(" 1 volte"))
    }

    @Test
    fun aChannelDropAndTheSessionGoIntoTheLog() {
        val registro = Registro()
        avvia()
        collegaIlDisplay()
        // The video comes first; the drop is of all three channels, so the other two are in too.
        aspetta { cruscotto!!.collegamentiComandi.get() > 0 && cruscotto!!.collegamentiBattito.get() > 0 }
        cruscotto!!.ferma()
        // Each channel's drop is logged after it is counted: all three, before the session ends.
        aspetta { listOf(R.string.log_tft_sessione_chiusa, R.string.log_tft_sessione_interrotta, R.string.log_tft_sessione_silenziosa,
            R.string.log_tft_sessione_persa).sumOf { registro.righe(it).size } == 3 }
        comando(MirrorService.FERMA)
        // The black box's block about the drop, written when the session ends.
        assertEquals(1, registro.righe(R.string.log_scatola_inizio_caduta).size)
        assertTrue(registro.righe(R.string.log_scatola_riga).isNotEmpty())
        assertEquals(1, registro.righe(R.string.log_scatola_fine).size)
        // The summaries: drops, session.
        assertEquals(1, registro.righe(R.string.log_cadute_intestazione).size)
        // The three channels fell together: one drop, with two more channels in it.
        assertTrue(registro.righe(R.string.log_cadute_riga).single().contains("altri canali caduti 2"))
        assertEquals(1, registro.righe(R.string.log_srv_sessione_finita).size)
    }

    @Test
    fun aCaptureStoppedByThePhoneLeavesTheResumeNoticeUntilTheMainScreenSeesIt() {
        val registro = Registro()
        avvia()
        // Every projection callback is told to stop, as the phone does when it ends the capture,
        // and the service then stops by itself.
        richiami.forEach { it.onStop() }
        aspetta { !MirrorService.inEsecuzione }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Exactly one notification remains: the resume notice, whose tap opens MainActivity.
        val avviso = nm.allNotifications.single()
        val lingua = Lingua.localizza(app)
        assertEquals(lingua.getString(R.string.notif_interrotto) to lingua.getString(R.string.notif_interrotto_lungo),
            shadowOf(avviso).contentTitle to shadowOf(avviso).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(avviso.contentIntent).savedIntent.component!!.className)
        assertEquals(1, registro.righe(R.string.log_srv_mirroring_fermato).size)

        val schermata = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The notice stays while the main screen is up, and it is gone once that screen has been
        // paused, stopped and destroyed.
        assertTrue(MirrorService.avvisoRipresaPresente(app))
        schermata.pause().stop().destroy()
        assertFalse(MirrorService.avvisoRipresaPresente(app))
        assertEquals(1, registro.righe(R.string.log_ui_avviso_ripresa_tolto).size)
    }

    @Test
    fun bluetoothBackOnBringsTheScreenToTheFrontForAMomentOnlyBehindThePluginGate() {
        p.edit().putBoolean(Plugin.chiaveInterruttore(Plugin.GOMME), true).commit()
        val registro = Registro()
        avvia()
        // Broadcasts Bluetooth switching on, runs the main looper, and returns the activity that
        // was started as a result, or null if none was.
        fun bluetoothRiacceso(): Intent? {
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
            principale.idle()
            return shadowOf(app).nextStartedActivity
        }
        // Behind the closed tyre gate, Bluetooth coming back starts nothing.
        assertNull(bluetoothRiacceso())

        viaggioValido(SensoriPneumatici::class.java)
        // The intent returned here starts the activity, which finishes as soon as it is in front.
        val attimo = Robolectric.buildActivity(AttimoDavantiActivity::class.java, bluetoothRiacceso()).setup()
        assertTrue("closes once in front", attimo.get().isFinishing)
        attimo.pause().stop().destroy()
        // One that comes after its 3 s closes at once.
        val tardiva = bluetoothRiacceso()
        // The second intent is used only after 4 s, past its 3 s, so it closes at once as well.
        principale.idleFor(Duration.ofSeconds(4))
        val seconda = Robolectric.buildActivity(AttimoDavantiActivity::class.java, tardiva).setup()
        assertTrue(seconda.get().isFinishing)
        seconda.pause().stop().destroy()
        // The two closings log different reasons, compared as the text after the last ": ".
        assertEquals(listOf(R.string.log_attimo_perche_fine, R.string.log_attimo_perche_suo_tempo).map { italiano.getString(it) },
            registro.righe(R.string.log_attimo_chiusa).map { it.substringAfterLast(": ") })
    }

    @Test
    fun thresholdsAreJudgedInTheUnitsShown() {
        // Tyres in psi and °F: a value is out when its rounded shown figure is, temperature above the limit.
        SensoriPneumatici.salvaAbbinamento(app, ANTERIORE, "AA:BB:CC:00:00:02")
        p.edit().putBoolean(Preferenze.GOMME_BAR, false).putBoolean(Preferenze.GOMME_CELSIUS, false).commit()
        // ricarica reads the unit preferences again after they change.
        SensoriPneumatici.ricarica(app)
        fun foto(psi: Double, gradi: Int) = SensoriPneumatici.run {
            sensoreSentito(ANTERIORE, psi, gradi, 3.0)
            fotografia(SensoriPneumatici.Ruota.ANTERIORE).let { listOf(it.pressione, it.temperatura, it.pressioneFuori, it.temperaturaFuori) }
        }
        // At 60 °C, 140 °F is not above the limit and 21.6 psi rounds to 22, so neither is out. At
        // 61 °C, 141.8 °F shows as 142 and 21.4 psi as 21, so both are out.
        assertEquals(listOf("22", "140", false, false), foto(21.6, 60)) // 1.5 bar is 21.7 psi: shown 22 too
        assertEquals(listOf("21", "142", true, true), foto(21.4, 61))
        assertEquals(listOf("36", "32", true, false), foto(35.6, 0)) // 2.4 bar is 35 psi
        // Speed in mph: the threshold keeps to the miles range, compared in km/h truncated.
        p.edit().putBoolean(Preferenze.AVVISO_VEL_MIGLIA, true).putInt(Preferenze.AVVISO_VEL_SOGLIA, 220).commit()
        AvvisoVelocita.ricarica(app)
        // 220 in miles is held to the top of the miles range, 140 mph. 140 × 1.609344 = 225.3
        // km/h, truncated to 225.
        assertEquals(140 to 225, AvvisoVelocita.soglia() to AvvisoVelocita.sogliaInKmh())
    }

    @Test
    fun videoCountsGoByThirtySecondWindowsAndGapsAreNotTheSlowest() {
        val registro = Registro()
        ContatoreVideo.azzera()
        val t = 1_000_000L
        // The calls span t to t + 125 s, shown as 2m 5s. The 30 s windows from t + 60 s to t + 120
        // s get no calls and are not taken as the slowest.
        ContatoreVideo.conta(3_750_000, t)
        ContatoreVideo.conta(1_875_000, t + 30_000)
        ContatoreVideo.conta(1_000, t + 125_000) // after two empty windows
        ContatoreVideo.riepiloga(t + 125_000)
        assertEquals(listOf(italiano.getString(R.string.log_video_conto_finestre, "5.6", "2m 5s", "360.1", "500.0", "1000.0", 3L, "3750.0")),
            registro.righe(R.string.log_video_conto_finestre))
    }

    private companion object {
        /**
         * The front sensor's address, used both to pair it and as the source of scan results.
         */
        const val ANTERIORE = "AA:BB:CC:00:00:01"
    }
}

package it.bradalia.mirror

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings

/**
 * The mirroring job as its user runs it: Start on the main screen, through the gate (the server
 * stand-in answers), the capture consent, the service, the display stand-in on the three ports,
 * then Stop. Robolectric's MediaCodec has no input surface, so no video is encoded here (README).
 */
@RunWith(RobolectricTestRunner::class)
class MirroringRunTest {

    private val app = RuntimeEnvironment.getApplication()
    private val principale = shadowOf(Looper.getMainLooper())

    @Test
    fun startOnTheMainScreenFillsTheDisplayStandInThenStop() {
        val cartella = Files.createTempDirectory("corsa")
        val server = server.ServerFinto(0, cartella).apply { avvia() }
        val display = display.DisplayFinto("127.0.0.1", cartella.resolve("video.h264"))
        System.setProperty("mirror.server", server.indirizzo())
        try {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
                .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            val bt = app.getSystemService(BluetoothManager::class.java).adapter.apply { enable() }
            val moto = bt.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("CQKY-0001") }
            shadowOf(bt).setBondedDevices(setOf<BluetoothDevice>(moto))
            Preferenze.di(app).edit().putString(Preferenze.MODELLO_MOTO, "800x_pro_2024").commit()
            ShadowSettings.setCanDrawOverlays(true)

            val schermata = Robolectric.buildActivity(MainActivity::class.java).setup()
            val a = schermata.get()
            val stato = a.findViewById<TextView>(R.id.txtStatus)
            val bottone = a.findViewById<TextView>(R.id.btnStartStop)
            bottone.performClick()
            // The gate asks the server stand-in, then the consent is asked. A plain start (the
            // requirements screen of a first opening) isn't the consent and is passed over.
            var richiesta: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
            aspetta { richiesta = richiesta ?: shadowOf(a).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }; richiesta != null }
            shadowOf(a).receiveResult(richiesta!!.intent, Activity.RESULT_OK, consenso())
            val servizio = Robolectric.buildService(MirrorService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)

            display.avvia()
            aspetta { MirrorService.displayASchermoIntero }
            principale.idleFor(Duration.ofMillis(MainActivity.RITMO_CONTROLLO_MS))
            assertEquals(a.getString(R.string.status_attivo), stato.text.toString())
            assertEquals("android 600x1024", "${display.piattaforma} ${display.larghezza}x${display.altezza}")

            // Whatever the encoder gives goes out whole to the display: what was sent, arrives.
            val inviati = ContatoreVideo.totaliFinora().first
            bottone.performClick()
            servizio.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            MirrorService.chiusuraCodifica!!.join(3_000)
            principale.idleFor(Duration.ofMillis(MainActivity.RITMO_CONTROLLO_MS))
            assertTrue(stato.text.toString() != a.getString(R.string.status_attivo))
            aspetta { display.byteVideo.get() >= inviati }
            schermata.pause().stop().destroy()
        } finally {
            display.ferma()
            server.ferma()
            System.clearProperty("mirror.server")
        }
    }
}

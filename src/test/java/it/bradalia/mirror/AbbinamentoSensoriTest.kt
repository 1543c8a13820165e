/*
 * Drives AbbinamentoSensoriActivity end to end under Robolectric. It grants the scan permission,
 * turns the adapter on and stores a dashboard address. It then feeds made-up scan results straight
 * into the one scan callback the activity registered. The single button btnPrimo moves through
 * every step, and the title and found-sensor texts are checked at each. Saving must finish the
 * activity, store the front and rear addresses, and write the Italian save line to the event log.
 */
package it.bradalia.mirror

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import android.widget.Button
import android.widget.TextView
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AbbinamentoSensoriTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adattatore = app.getSystemService(BluetoothManager::class.java).adapter

    /** A made-up sensor advertisement (layout as in SensoriGommeTest): awake, 3.0 V, 22 °C, absolute tenths of psi. */
    private fun annuncio(decimiDiPsi: Int) = byteArrayOf(
        0x03, 0x03, 0xA5.toByte(), 0x27, 0x03, 0x08, 0x42, 0x52,
        0x08, 0xFF.toByte(), 0x02, 0x1E, 0x16, (decimiDiPsi shr 8).toByte(), decimiDiPsi.toByte(), 0x12, 0x34, 0, 0, 0,
    )

    @Test
    fun anterioreEPosterioreSiAbbinanoESiSalvano() {
        ContaRicerche.dimentica()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        adattatore.enable()
        // commit writes synchronously, so the address is stored before setup() creates the
        // activity.
        Preferenze.di(app).edit().putString("mac_cruscotto", "00:11:22:33:44:55").commit()
        val pagina = Robolectric.buildActivity(AbbinamentoSensoriActivity::class.java).setup().get()
        val primo = pagina.findViewById<Button>(R.id.btnPrimo)
        fun testo(id: Int) = pagina.findViewById<TextView>(id).text.toString()
        // single() fails unless exactly one scan is registered once setup ends.
        val richiamo = shadowOf(adattatore.bluetoothLeScanner).scanCallbacks.single()
        // Each call delivers one result of callback type 1, with RSSI −60 and the current elapsed
        // time, as a running scan would.
        fun senti(mac: String, decimiDiPsi: Int) = richiamo.onScanResult(1, ScanResult(adattatore.getRemoteDevice(mac),
            ScanRecord.parseFromBytes(annuncio(decimiDiPsi)), -60, SystemClock.elapsedRealtimeNanos()))

        assertEquals(pagina.getString(R.string.abbina_ruota_anteriore), testo(R.id.txtTitolo))
        primo.performClick() // Inizia: si ascolta
        senti("C0:FF:EE:00:00:01", 390)
        assertEquals(pagina.getString(R.string.abbina_trovato), testo(R.id.txtTitolo))
        assertEquals("C0:FF:EE:00:00:01", testo(R.id.txtTrovatoIndirizzo))
        // The value 390 must show as 1.7 bar. The expected text is formatted with the default
        // locale so its decimal separator matches.
        assertEquals(pagina.getString(R.string.gomme_valore_bar, String.format(Locale.getDefault(), "%.1f", 1.7)),
            testo(R.id.txtTrovatoPressione))
        primo.performClick() // Avanti: la ruota posteriore
        assertEquals(pagina.getString(R.string.abbina_ruota_posteriore), testo(R.id.txtTitolo))
        primo.performClick()
        // The front address heard again is ignored, and the found address stays the rear sensor's.
        senti("C0:FF:EE:00:00:01", 390) // the front sensor is not the rear one
        senti("C0:FF:EE:00:00:02", 410)
        assertEquals("C0:FF:EE:00:00:02", testo(R.id.txtTrovatoIndirizzo))
        primo.performClick() // Avanti: il controllo
        assertEquals(pagina.getString(R.string.abbina_controlla), testo(R.id.txtTitolo))
        assertEquals("C0:FF:EE:00:00:01", testo(R.id.txtControlloAnteriore))
        primo.performClick() // Salva
        assertTrue(pagina.isFinishing)
        val salvato = SensoriPneumatici.abbinamentoSalvato(app)
        assertEquals("C0:FF:EE:00:00:01" to "C0:FF:EE:00:00:02", salvato.anteriore to salvato.posteriore)
        // fotografia reads the whole log file as bytes. The expected line comes from the Italian
        // strings, whatever the device language.
        val registro = String(EventLog.fotografia(EventLog.logFile()!!))
        assertTrue(Lingua.italiano(app).getString(R.string.log_abbina_salvato, "C0:FF:EE:00:00:01", "C0:FF:EE:00:00:02") in registro)
    }
}

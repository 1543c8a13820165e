/*
 * Runs SensoriGomme against Robolectric's Bluetooth LE scanner and checks how tyre-sensor adverts
 * are recognised, read and routed to a wheel. @Before saves a bike, turns the tyre plugin on,
 * pairs two sensor addresses in SensoriPneumatici, forces pluginValido, and starts the scanner.
 * Callback effects are checked only after postino's looper has run. @After stops the scanner and
 * resets the static state that SensoriPneumatici keeps between tests.
 */
package it.bradalia.mirror

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SensoriGommeTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adattatore = app.getSystemService(BluetoothManager::class.java).adapter
    private lateinit var gomme: SensoriGomme

    /** Un annuncio inventato nella forma dei sensori: UUID 0x27A5, nome "BR", 7 byte 0xFF, poi riempitivo. */
    private val annuncio = byteArrayOf(
        0x03, 0x03, 0xA5.toByte(), 0x27, 0x03, 0x08, 0x42, 0x52,
        0x08, 0xFF.toByte(), 0x02, 0x1E, 0x16, 0x01, 0x86.toByte(), 0x12, 0x34, 0, 0, 0,
    ) // segnali 02, 3,0 V, 22 °C, 39,0 psi assoluti

    /**
     * A scan result for the given address, with an RSSI of -60 and the current time as its
     * timestamp.
     */
    private fun risultato(mac: String, dati: ByteArray) = ScanResult(
        adattatore.getRemoteDevice(mac), ScanRecord.parseFromBytes(dati), -60, SystemClock.elapsedRealtimeNanos())

    private fun scanner() = shadowOf(adattatore.bluetoothLeScanner)

    /**
     * Readings and failures reach SensoriPneumatici only after postino's looper runs, so each
     * callback is followed by this.
     */
    private fun sulFilo() = repeat(2) { shadowOf(gomme.postino!!.looper).idle() }

    @Before
    fun sessione() {
        ContaRicerche.dimentica()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        adattatore.enable()
        Preferenze.di(app).edit().putString("mac_cruscotto", "00:11:22:33:44:55")
            .putBoolean(Plugin.chiaveInterruttore(Plugin.GOMME), true).apply()
        // The first address is the front wheel: a reading from it is routed to ANTERIORE.
        SensoriPneumatici.salvaAbbinamento(app, "AA:BB:CC:00:00:01", "AA:BB:CC:00:00:02")
        SensoriPneumatici.ricarica(app)
        // Il gettone del plugin non passa mai fuori dai test: qui lo si dà per valido.
        ReflectionHelpers.setStaticField(SensoriPneumatici::class.java, "pluginValido", true)
        gomme = SensoriGomme(app)
        gomme.avvia()
        // Lets the scan start, so the tests find it among the active scans.
        sulFilo()
    }

    @After
    fun fine() {
        gomme.ferma()
        // These static fields outlive the instance, so they are put back for the next test.
        ReflectionHelpers.setStaticField(SensoriPneumatici::class.java, "pluginValido", false)
        SensoriPneumatici.ricercaFerma = false
        ContaRicerche.dimentica()
    }

    @Test
    fun unAnnuncioDiSensoreSiRiconosceESiLegge_unAltroNo() {
        // Either the 0x27A5 service UUID or the name "BR" alone is enough to recognise a sensor.
        assertTrue(SensoriGomme.eUnSensore("AA:BB:CC:00:00:01", null, listOf("000027a5-0000-1000-8000-00805f9b34fb")))
        assertTrue(SensoriGomme.eUnSensore("AA:BB:CC:00:00:01", "BR", emptyList()))
        val letto = SensoriGomme.leggi(annuncio)!!
        assertEquals(24.5, letto.psi, 1e-9)
        assertEquals(22, letto.gradi)
        assertEquals(3.0, letto.volt, 1e-9)
        assertEquals("02", SensoriGomme.segnaliDi(annuncio))
        // Un battito cardiaco: servizio 0x180D e dati del produttore d'altra forma.
        val estraneo = byteArrayOf(0x02, 0x01, 0x06, 0x03, 0x03, 0x0D, 0x18, 0x05, 0xFF.toByte(), 0x4C, 0x00, 0x10, 0x01)
        assertFalse(SensoriGomme.eUnSensore("11:22:33:44:55:66", "Fascia", listOf("0000180d-0000-1000-8000-00805f9b34fb")))
        assertNull(SensoriGomme.leggi(estraneo))
        assertNull(SensoriGomme.segnaliDi(estraneo))
    }

    @Test
    fun laRicercaSuiDueIndirizziPortaLaLetturaAllaRuota() {
        val attiva = scanner().activeScans.single()
        // Two filters, one for each paired address.
        assertEquals(2, attiva.scanFilters()!!.size)
        attiva.scanCallback()!!.onScanResult(1, risultato("AA:BB:CC:00:00:01", annuncio))
        sulFilo()
        val lettura = SensoriPneumatici.letturaDi(SensoriPneumatici.Ruota.ANTERIORE)!!
        assertEquals(24.5, lettura.psi, 1e-9)
        // Only the wheel whose sensor was heard gets a reading.
        assertNull(SensoriPneumatici.letturaDi(SensoriPneumatici.Ruota.POSTERIORE))
        // Five minutes on with no new reading, the value is shown as old.
        val fra = lettura.quando + SensoriPneumatici.DATO_VECCHIO_MS
        assertEquals(SensoriPneumatici.Mostra.VALORE, SensoriPneumatici.daMostrare(SensoriPneumatici.Ruota.ANTERIORE, fra - 1))
        // The boundary is inclusive: one millisecond before DATO_VECCHIO_MS the value is current,
        // and at it the value is old.
        assertEquals(SensoriPneumatici.Mostra.VECCHIO, SensoriPneumatici.daMostrare(SensoriPneumatici.Ruota.ANTERIORE, fra))
    }

    @Test
    fun unFallimentoDellaRicercaCoppiaPassaAQuellaSemplice_altrimentiLaSegnaFerma() {
        val coppia = scanner().scanCallbacks.single()
        // A failed paired scan is replaced by an unfiltered one, and this is not counted as a
        // failure.
        coppia.onScanFailed(ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES)
        sulFilo()
        val semplice = scanner().activeScans.single()
        assertTrue(semplice.scanFilters().isNullOrEmpty())
        assertFalse(SensoriPneumatici.ricercaFerma)
        assertEquals(0, gomme.fallimenti)
        // Il fallimento tardivo della ricerca sostituita non conta.
        coppia.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        sulFilo()
        assertFalse(SensoriPneumatici.ricercaFerma)

        // When the unfiltered scan fails too, the search is marked stopped, one failure is
        // counted, and richiamo is set.
        semplice.scanCallback()!!.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        sulFilo()
        assertTrue(SensoriPneumatici.ricercaFerma)
        assertEquals(1, gomme.fallimenti)
        assertNotNull(gomme.richiamo)
    }
}

/*
 * Checks two things Diagnosi produces under Robolectric. The first is the data sheet it writes
 * into the event log between a start marker and an end marker. The second is whether the display
 * MAC saved in preferences is among the adapter's bonded devices. The sheet test stores a widget
 * scale first, then looks for the phone, bike, plugin and scale lines only in the text between the
 * markers. The bonded test moves from no saved display, to a non-matching bonded device, to a
 * matching one.
 */
package it.bradalia.mirror

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosiTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The expected lines are built from the Italian resources, so these checks pass only if the
     * sheet is written in Italian whatever the device locale.
     */
    private val italiano = Lingua.italiano(app)

    @Test
    fun laSchedaVaNelRegistro() {
        // The log must be initialised before Diagnosi.scrivi runs so there is a log file to read
        // back afterwards.
        EventLog.init(app)
        Preferenze.di(app).edit().putInt(Preferenze.WIDGET_SCALA, 120).apply()
        Diagnosi.scrivi(app)
        val registro = String(EventLog.fotografia(EventLog.logFile()!!))
        // lastIndexOf takes the newest sheet in the log. The range check below also fails when the
        // start marker is missing (-1) or the end comes before the start.
        val inizio = registro.lastIndexOf(italiano.getString(R.string.log_dati_scheda_inizio))
        val fine = registro.lastIndexOf(italiano.getString(R.string.log_dati_scheda_fine))
        assertTrue(inizio in 0 until fine)
        val scheda = registro.substring(inizio, fine)
        for (riga in listOf(
            italiano.getString(R.string.log_dati_telefono, Build.MANUFACTURER, Build.MODEL),
            italiano.getString(R.string.log_dati_moto_sconosciuta, italiano.getString(R.string.log_dati_moto_non_scelta)),
            italiano.getString(R.string.log_dati_plugin_nessuno),
            italiano.getString(R.string.log_dati_widget_scala, 120),
        )) assertTrue(riga, riga in scheda)
    }

    @Test
    fun ilDisplayAbbinatoSiCercaFraIDispositiviAbbinati() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adattatore = app.getSystemService(BluetoothManager::class.java).adapter
        // With no mac_cruscotto saved the answer is null, not false: no display has been chosen to
        // look for.
        assertNull(Diagnosi.displayAbbinato(app))
        Preferenze.di(app).edit().putString("mac_cruscotto", "00:11:22:33:44:55").apply()
        // The bonded address differs from the saved one only in its last byte, so only an exact
        // match turns the answer to true.
        shadowOf(adattatore).setBondedDevices(setOf<BluetoothDevice>(adattatore.getRemoteDevice("00:11:22:33:44:66")))
        assertEquals(false, Diagnosi.displayAbbinato(app))
        shadowOf(adattatore).setBondedDevices(setOf<BluetoothDevice>(adattatore.getRemoteDevice("00:11:22:33:44:55")))
        assertEquals(true, Diagnosi.displayAbbinato(app))
    }
}

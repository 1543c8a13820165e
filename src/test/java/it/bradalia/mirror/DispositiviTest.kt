/*
 * Checks the order in which MainActivity lists bikes by calling its private dispositivi method
 * through reflection. The adapter is seeded with four bonded devices, and the saved display "beta"
 * is kept only in preferences. The expected order has CQKY-1234 first, then the unnamed device,
 * then alfa before Zeta regardless of case, and last the saved display that is not bonded.
 */
package it.bradalia.mirror

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DispositiviTest {

    /** L'elenco delle moto: prima i display, poi gli abbinati, a parità per nome senza badare alle maiuscole. */
    @Test
    fun iDispositiviSiOrdinanoComeDiceIlComparatore() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adattatore = app.getSystemService(BluetoothManager::class.java).adapter
        fun abbinato(mac: String, nome: String?) = adattatore.getRemoteDevice(mac).also { shadowOf(it).setName(nome) }
        shadowOf(adattatore).setBondedDevices(setOf(
            abbinato("00:00:00:00:00:01", "Zeta"),
            abbinato("00:00:00:00:00:02", null),
            abbinato("00:00:00:00:00:03", "CQKY-1234"),
            abbinato("00:00:00:00:00:04", "alfa"),
        ))
        Preferenze.di(app).edit().putString("mac_cruscotto", "00:00:00:00:00:05").putString("nome_cruscotto", "beta").apply()
        // The activity is only constructed, not set up, so dispositivi runs without onCreate
        // having happened.
        val pagina = Robolectric.buildActivity(MainActivity::class.java).get()
        val elenco = MainActivity::class.java.getDeclaredMethod("dispositivi", BluetoothAdapter::class.java)
            .apply { isAccessible = true }.invoke(pagina, adattatore) as List<*>
        // Only each element's private mac field is read, so the assertion compares the order of
        // addresses and nothing else.
        val mac = elenco.map { m -> m!!.javaClass.getDeclaredField("mac").apply { isAccessible = true }.get(m) }
        assertEquals(listOf("03", "02", "04", "01", "05").map { "00:00:00:00:00:$it" }, mac)
    }
}

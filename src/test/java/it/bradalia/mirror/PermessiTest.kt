/*
 * Tests the requirements screen under Robolectric by changing system state through shadows and
 * reading the screen back. One requirement row exists per Requisito; each failing row shows a
 * cross and a button that starts a given system action, and every row shows a tick with no button
 * once the state is fixed and the page resumes. Other tests cover the bike-model spinner, which
 * counts only selections that follow a touch, and the maker advice card and its dialog. They also
 * cover how Android's exit records decide whether a killed session is reported on the next
 * opening.
 */
package it.bradalia.mirror

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.system.OsConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock

/** The requirements screen: the list and its fix buttons, the bike model, the phone maker's advice. */
@RunWith(RobolectricTestRunner::class)
class PermessiTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * ActivityManager, whose shadow sets background restriction and supplies exit records.
     */
    private val attivita = app.getSystemService(ActivityManager::class.java)

    /**
     * Builds a fresh page through the full create, start and resume cycle.
     */
    private fun pagina() = Robolectric.buildActivity(PermessiActivity::class.java).setup().get()

    /**
     * The most recent dialog, cast because the page builds AppCompat alert dialogs.
     */
    private fun ultimoDialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Idling the main looper after the click runs whatever the confirm posted, such as starting
     * the next activity.
     */
    private fun AlertDialog.conferma() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every text a view shows, its children's included. */
    private fun testi(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { testi(v.getChildAt(it)) }
        else -> ""
    }

    /**
     * Registers a package with the package manager's shadow, marking each requested permission as
     * granted.
     */
    private fun installa(pacchetto: String, permessi: Array<String> = emptyArray()) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pacchetto
            applicationInfo = ApplicationInfo().apply { packageName = pacchetto; enabled = true }
            requestedPermissions = permessi
            requestedPermissionsFlags = IntArray(permessi.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        })

    @Test
    fun ogniRequisitoMancanteHaIlSuoBottone() {
        // Every requirement starts failing: Bluetooth off, notifications off, background
        // restricted and auto-rotation on.
        app.getSystemService(BluetoothManager::class.java).adapter.disable()
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(attivita).setBackgroundRestricted(true)
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        installa(Requisiti.PACCHETTO_MAPS, arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        val controllo = Robolectric.buildActivity(PermessiActivity::class.java).setup()
        val pagina = controllo.get()
        assertEquals(pagina.getString(R.string.permessi_intro), pagina.findViewById<TextView>(R.id.txtIntro).text)
        val righe = pagina.findViewById<ViewGroup>(R.id.elencoRequisiti)
        // In Requisito's order: each button opens the system's question or screen for it.
        val domanda = PackageManager.ACTION_REQUEST_PERMISSIONS
        // Eight rows: two ask for permissions, the others open settings screens; these actions are
        // checked in row order.
        val attese = listOf(domanda, Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, domanda,
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        // One row per expected action, no more.
        assertEquals(attese.size, righe.childCount)
        val domande = ArrayList<List<String>>()
        attese.forEachIndexed { i, azione ->
            val riga = righe.getChildAt(i)
            assertEquals("✗", riga.findViewById<TextView>(R.id.txtSegno).text)
            riga.findViewById<View>(R.id.btnSistema).performClick()
            // Each click is expected to start exactly one activity, which is read back and matched
            // against the row's action.
            val aperta = shadowOf(pagina).nextStartedActivity
            assertEquals(azione, aperta?.action)
            if (azione == domanda) {
                domande += aperta.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList()
                shadowOf(pagina).receiveResult(aperta, Activity.RESULT_CANCELED, null) // Android takes one question at a time
            }
        }
        // Only the two permission rows ask: first the Bluetooth set, then the notification
        // permission alone.
        assertEquals(listOf(Requisiti.PERMESSI_BLUETOOTH.toList(), listOf(Manifest.permission.POST_NOTIFICATIONS)), domande)

        // Fixed meanwhile in the system's screens: back here every row has its tick and no button.
        shadowOf(app).grantPermissions(*Requisiti.PERMESSI_BLUETOOTH, Manifest.permission.POST_NOTIFICATIONS)
        app.getSystemService(BluetoothManager::class.java).adapter.enable()
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(attivita).setBackgroundRestricted(false)
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        installa(Requisiti.PACCHETTO_MAPS)
        // Pausing and resuming makes the page check again, and it updates the same rows rather
        // than adding new ones.
        controllo.pause().resume()
        assertEquals(attese.size, righe.childCount)
        for (i in 0 until righe.childCount) {
            assertEquals("✓", righe.getChildAt(i).findViewById<TextView>(R.id.txtSegno).text)
            // A fixed row hides its button entirely (GONE), taking no space.
            assertEquals(View.GONE, righe.getChildAt(i).findViewById<View>(R.id.btnSistema).visibility)
        }
    }

    /**
     * A permission refused with no question shown leads to a dialog whose confirm opens the app's
     * details screen.
     */
    @Test
    fun unNoDatoSenzaDomandaPortaAllaSchedaDellApp() {
        val pagina = pagina()
        (pagina.findViewById<ViewGroup>(R.id.elencoRequisiti)).getChildAt(0).findViewById<View>(R.id.btnSistema).performClick()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(pagina).nextStartedActivity.action)
        // The last permission request the page made, used to answer it with the same request code
        // and names.
        val domanda = shadowOf(pagina).lastRequestedPermission
        // Android answered no at once, without showing its question (refused for good earlier).
        pagina.onRequestPermissionsResult(domanda.requestCode, domanda.requestedPermissions,
            IntArray(domanda.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Lets the page show the dialog it posts after the refusal.
        shadowOf(Looper.getMainLooper()).idle()
        ultimoDialogo().conferma()
        val scheda = shadowOf(pagina).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, scheda.action)
        // The details screen is aimed at this app through a package: URI.
        assertEquals("package:${app.packageName}", scheda.dataString)
    }

    /**
     * Only a selection that follows a touch on the spinner is saved, and the extra entry after the
     * models clears the choice and opens a help dialog.
     */
    @Test
    fun ilModelloSiScegliePerDavvero_nonLoSoPortaATelegram() {
        app.getSystemService(BluetoothManager::class.java).adapter.enable()
        shadowOf(app).grantPermissions(*Requisiti.PERMESSI_BLUETOOTH, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val pagina = pagina()
        val intro = pagina.findViewById<TextView>(R.id.txtIntro)
        val tendina = pagina.findViewById<Spinner>(R.id.spinnerModello)
        assertEquals(pagina.getString(R.string.status_manca_modello), intro.text)
        // With tocco set, a DOWN touch comes first so the selection counts as the user's; the 100
        // ms idle lets the spinner deliver its selection callback.
        fun scegli(posizione: Int, tocco: Boolean = true) {
            if (tocco) tendina.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            tendina.setSelection(posizione)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // A selection the code makes itself counts for nothing.
        scegli(2, tocco = false)
        assertNull(ModelloMoto.codice(app))
        // Position 1 saves the code "800x_pro_2024", and with every other requirement met the
        // intro switches to the all-good text.
        scegli(1)
        assertEquals("800x_pro_2024", ModelloMoto.codice(app))
        assertEquals(pagina.getString(R.string.permessi_tutto_ok), intro.text)

        // Position SCELTE.size is the entry right after the models; it leaves the model missing
        // and shows the help dialog, whose confirm opens MainActivity.TELEGRAM_URL.
        scegli(ModelloMoto.SCELTE.size)
        assertTrue(ModelloMoto.manca(app))
        assertEquals(pagina.getString(R.string.status_manca_modello), intro.text)
        val aiuto = ultimoDialogo()
        assertTrue(pagina.getString(R.string.modello_telegram_titolo) in testi(aiuto.window!!.decorView))
        aiuto.conferma()
        assertEquals(MainActivity.TELEGRAM_URL, shadowOf(pagina).nextStartedActivity.dataString)
    }

    /**
     * With the maker set in Build, the page shows that maker's card, whose button leads through a
     * dialog to that maker's autostart component.
     */
    @Test
    fun laSchedaDelProduttore_eLaSessioneUccisaDalTelefono() {
        ShadowBuild.setManufacturer("Xiaomi")
        val pagina = pagina()
        assertEquals(View.VISIBLE, pagina.findViewById<View>(R.id.cartaProduttore).visibility)
        assertEquals(pagina.getString(R.string.prod_xiaomi_titolo, "Xiaomi"),
            pagina.findViewById<TextView>(R.id.txtProduttoreTitolo).text)
        pagina.findViewById<View>(R.id.btnProduttore).performClick()
        ultimoDialogo().conferma()
        assertEquals(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            shadowOf(pagina).nextStartedActivity.component)

        // A session that the phone ended with a SIGKILL: the next opening of the app tells of it.
        Produttori.segnaSessioneAperta(app)
        shadowOf(attivita).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setReason(ApplicationExitInfo.REASON_SIGNALED).setStatus(OsConstants.SIGKILL)
            .setTimestamp(System.currentTimeMillis()).build())
        // With this preference already true, the main screen opens without first showing the
        // requirements screen.
        Preferenze.di(app).edit().putBoolean("permessi_presentati", true).apply()
        val casa = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Exactly one dialog must still be showing, the report of the killed session with the
        // title and the certain-kill text.
        val racconto = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { it.isShowing }
        val scritto = testi(racconto.window!!.decorView)
        assertTrue(scritto, casa.getString(R.string.morte_titolo, "Xiaomi") in scritto && casa.getString(R.string.morte_certa, "Xiaomi") in scritto)
        racconto.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Dismissing the report archives it, so nothing is left to report on the next opening.
        assertNull(Produttori.uccisioneDaSegnalare(app))
    }

    /** The card per maker: brand names, Honor apart from Huawei, Sony only when saving power, Nokia only with its app. */
    @Test
    fun ogniMarcaHaLaSuaScheda() {
        // Sets both manufacturer and brand; the brand defaults to the manufacturer when not given.
        fun scheda(fabbricante: String, marchio: String = fabbricante): Produttori.Scheda? {
            ShadowBuild.setManufacturer(fabbricante); ShadowBuild.setBrand(marchio)
            return Produttori.consiglio(app)
        }
        // The card's name comes from the brand, not from the manufacturer.
        assertEquals("Redmi", scheda("Xiaomi", "Redmi")!!.nome)
        assertEquals("iQOO" to R.string.prod_vivo_titolo, scheda("vivo", "iQOO")!!.let { it.nome to it.titolo })
        assertEquals(R.string.prod_honor_titolo, scheda("HONOR")!!.titolo)
        assertEquals(R.string.prod_realme_titolo, scheda("realme")!!.titolo)
        // coloros() follows the maker last set in Build: true after the maker just checked, false
        // after the next one.
        assertTrue(Produttori.coloros())
        assertNull(scheda("Google"))
        assertFalse(Produttori.coloros())
        assertNull(scheda("Sony"))
        // Power-save mode is what makes one maker's card appear; another maker's card appears only
        // once its package is installed.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        assertNotNull(scheda("Sony"))
        assertNull(scheda("HMD Global", "Nokia"))
        installa("com.evenwell.powersaving.g3")
        assertEquals(R.string.prod_nokia_titolo, scheda("HMD Global", "Nokia")!!.titolo)
    }

    /** What Android's record of the exit says decides whether a killed session is told, and how. */
    @Test
    fun ilVerbaleDiAndroidDecideSeRaccontareLaSessione() {
        ShadowBuild.setManufacturer("samsung")
        // The 2 ms sleep keeps the wall clock moving between the previous call's exit record and
        // this session mark.
        fun verdetto(motivo: Int, stato: Int = 0, riavviato: Boolean = false): Produttori.Uccisione? {
            Thread.sleep(2)
            Produttori.segnaSessioneAperta(app)
            // Robolectric's uptime stands still: once past it, the phone counts as restarted since the session began.
            if (riavviato) Thread.sleep(SystemClock.elapsedRealtime() + 20)
            shadowOf(attivita).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(motivo)
                .setStatus(stato).setTimestamp(System.currentTimeMillis()).build())
            return Produttori.uccisioneDaSegnalare(app)
        }
        // After a restart only certain kills are told.
        assertNull(verdetto(ApplicationExitInfo.REASON_LOW_MEMORY, riavviato = true))
        // Reading again returns null, because the first read already archived the record.
        assertNull("archived", Produttori.uccisioneDaSegnalare(app))
        assertEquals(true, verdetto(ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGKILL, riavviato = true)?.certa)
        // Moving uptime ahead by an hour makes the later sessions no longer look as though the
        // phone restarted since they began.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // Without a restart a low-memory kill is reported as not certain, with the maker's card
        // named in capitals.
        verdetto(ApplicationExitInfo.REASON_LOW_MEMORY)!!.let { assertFalse(it.certa); assertEquals("Samsung", it.scheda!!.nome) }
        assertTrue(verdetto(ApplicationExitInfo.REASON_USER_REQUESTED)!!.daUtente)
        // A crash is not reported as a kill at all.
        assertNull(verdetto(ApplicationExitInfo.REASON_CRASH))
        assertNull("archived", Produttori.uccisioneDaSegnalare(app))
    }
}

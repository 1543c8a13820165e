/*
 * Drives MainActivity under Robolectric against a local ServerFinto whose data lives in a
 * temporary folder, and checks status lines, dialogs, started activities and services, and the
 * files the server writes. Helpers set the shared device state before the screen opens: server
 * writes the settings file and publishes the address in the "mirror.server" property, rete fakes
 * the Wi-Fi network, bluetooth grants permissions and bonds devices, and moto saves the chosen
 * bike and model. The tests move the main looper's clock themselves with idle and passano, so the
 * screen's periodic check at RITMO_CONTROLLO_MS runs only when time is advanced. Results that
 * arrive from the server are awaited through aspetta. @After stops any session, the server and the
 * property, so no state leaks into the next test.
 */
package it.bradalia.mirror

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import java.net.InetAddress
import java.time.Duration
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import server.ServerFinto

/** The main screen's jobs, launched as the launcher does, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SchermataPrincipaleTest.ReteCheRisolve::class])
class SchermataPrincipaleTest {

    /** Robolectric's Network lacks libcore's resolver (getAllByNameOnNet): the JVM's resolves its names. */
    @Implements(Network::class)
    class ReteCheRisolve : ShadowNetwork() {
        /**
         * Every Network resolves names the same way, through the host machine, whatever network it
         * stands for.
         */
        @Implementation
        fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
    }

    /**
     * The server's data directory. Reports, payments and settings that the tests read back are
     * written here, and the folder is removed after each test.
     */
    @get:Rule val cartella = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lines in the event log are matched against strings from these Italian resources, while
     * screen texts are matched against the app's own resources.
     */
    private val italiano = Lingua.italiano(app)
    private val adattatore = app.getSystemService(BluetoothManager::class.java).adapter
    /**
     * Null until the first server() call. Tests that stop the server set it back to null, so a
     * later call would start a new one.
     */
    private var server: ServerFinto? = null
    /**
     * Set only by tests that build MirrorService themselves. chiudi uses it to decide whether a
     * stop command can be sent.
     */
    private var servizio: ServiceController<MirrorService>? = null

    @Before
    fun prepara() = ContaRicerche.dimentica()

    @After
    fun chiudi() {
        // inEsecuzione lives on MirrorService, not on the instance, so a session left running
        // would still be seen by the next test. comando needs servizio, hence both checks.
        if (MirrorService.inEsecuzione && servizio != null) comando(MirrorService.FERMA)
        server?.ferma()
        // Without this, a later test that never calls server() would still aim the app at the
        // stopped server.
        System.clearProperty("mirror.server")
    }

    /** The server stand-in with these settings (impostazioni.properties), and the app pointed at it. */
    private fun server(vararg impostazioni: String) {
        // The file is rewritten on every call, even while the server runs. riprendi and the
        // diagnosis test rely on this to change the server's answers between steps without
        // restarting it.
        cartella.root.resolve("impostazioni.properties").writeText(impostazioni.joinToString("\n"))
        // The property is set only after avvia, from indirizzo(), and only for the first server of
        // a test.
        if (server == null) server = ServerFinto(0, cartella.root.toPath()).also {
            it.avvia()
            System.setProperty("mirror.server", it.indirizzo())
        }
    }

    /** The active network is Wi-Fi, with Internet validated or not; on the bike's Wi-Fi there is no gateway. */
    private fun rete(validata: Boolean, dellaMoto: Boolean = false) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Wi-Fi and INTERNET are always present. Only VALIDATED varies, which is how "online" is
        // told apart from the bike's isolated network.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validata) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The phone always gets the same non-zero address. Only the gateway changes, and it is 0
        // on the bike's Wi-Fi.
        shadowOf(app.getSystemService(WifiManager::class.java)).setDhcpInfo(DhcpInfo().apply {
            ipAddress = 0x0A01A8C0
            gateway = if (dellaMoto) 0 else 0x0101A8C0
        })
    }

    /** Bluetooth on with its permissions, and these devices (MAC to name) bonded. */
    private fun bluetooth(vararg abbinati: Pair<String, String>) {
        // Tests that skip this helper see the missing-permission and Bluetooth-off states.
        shadowOf(app).grantPermissions(*Requisiti.PERMESSI_BLUETOOTH)
        shadowOf(adattatore).setEnabled(true)
        // Replaces the whole bonded set with the given devices, each named through dispositivo.
        shadowOf(adattatore).setBondedDevices(abbinati.map { dispositivo(it.first, it.second) }.toSet())
    }

    /**
     * The name is set on the device's shadow, so scan results and bonded entries for this MAC show
     * it.
     */
    private fun dispositivo(mac: String, nome: String): BluetoothDevice =
        adattatore.getRemoteDevice(mac).also { shadowOf(it).setName(nome) }

    /** A bike chosen, with its model. */
    private fun moto(mac: String = MAC) {
        // "mac_cruscotto" is the key the screen reads for the chosen bike. The tests also read it
        // back to check which bike is saved.
        Preferenze.di(app).edit().putString("mac_cruscotto", mac).apply()
        // A bike without a model leaves the status at status_manca_modello and the start button
        // disabled, so the first model is chosen as well.
        ModelloMoto.scegli(app, ModelloMoto.SCELTE.first().codice)
    }

    /**
     * setup() takes the activity through create, start and resume, and makes it visible, as a
     * launch does.
     */
    private fun apri(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Advances the main looper's clock by ms, running every task that falls due in that time.
     */
    private fun passano(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun testo(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun visibile(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    private fun tocca(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Walks the view tree depth first. Buttons are TextViews, so their labels are included as
     * well.
     */
    private fun testi(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { testi(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** The texts of the dialog on screen, if any. */
    private fun dialogo(): List<String> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { testi(it.window!!.decorView) }.orEmpty()

    private fun premi(bottone: Int) {
        // The dialog may be AppCompat's AlertDialog or the platform's. The two share no getButton
        // supertype, and any other dialog fails the cast.
        when (val d = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(bottone)
            else -> (d as android.app.AlertDialog).getButton(bottone)
        }.performClick()
        // Idling lets the click's consequences, such as a new dialog, happen before the next
        // assertion.
        idle()
    }

    /**
     * A snapshot of the event log as text. Its length is used in anUpdatePostponed… to look only
     * at lines added afterwards.
     */
    private fun registro() = String(EventLog.fotografia(EventLog.logFile()!!))

    private fun comando(azione: String) {
        // startId 2 follows the 1 used when the service was created.
        servizio!!.withIntent(Intent(app, MirrorService::class.java).setAction(azione)).startCommand(0, 2)
        // Waits at most 3 seconds for the encoder's shutdown, if one is running, so the stop has
        // finished before anything is asserted.
        MirrorService.chiusuraCodifica?.join(3_000)
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    fun opensWithItsChecksAndTheRequirementsScreenOnce() {
        val pagina = apri().get()
        // No Bluetooth permission was granted, so the first launch goes to PermessiActivity.
        assertEquals(PermessiActivity::class.java.name, shadowOf(pagina).nextStartedActivity.component!!.className)
        // Bluetooth fails its check on the missing permission, and Wi-Fi shows the neutral mark.
        assertEquals("✗", testo(pagina, R.id.txtSpuntaBt))
        assertEquals(app.getString(R.string.check_bluetooth_manca_permesso), testo(pagina, R.id.txtDettaglioBt))
        assertEquals("○", testo(pagina, R.id.txtSpuntaWifi))
        assertEquals(app.getString(R.string.status_bluetooth_permesso), testo(pagina, R.id.txtStatus))
        assertEquals(app.getString(R.string.menu_versione, "1.25.0"), testo(pagina, R.id.txtVersione))
        assertTrue(italiano.getString(R.string.log_ui_app_avviata, italiano.getString(R.string.app_name), "1.25.0") in registro())
        // A second launch starts no activity: the requirements screen opens only on the first
        // launch.
        assertNull(shadowOf(apri().get()).nextStartedActivity)
    }

    @Test
    fun choosesTheBikeAmongBondedAndScannedDevices() {
        // Only the second device has a display name. The headphones are bonded but must not be
        // picked.
        bluetooth("00:00:00:00:00:01" to "Cuffie", "00:00:00:00:00:02" to "CQKY-A1")
        val pagina = apri().get()
        // The single bonded Kove display is chosen by itself, and its code appears.
        assertEquals(app.getString(R.string.menu_codice_moto, CodiceMoto.da("00:00:00:00:00:02")), testo(pagina, R.id.txtCodiceMoto))
        assertEquals("✓", testo(pagina, R.id.txtSpuntaBt))
        // With a bike chosen, the picker group stays hidden.
        assertFalse(visibile(pagina, R.id.gruppoMoto))

        // «Cambia» reopens the list and the scan, which finds another display: the displays come first.
        tocca(pagina, R.id.btnCambiaMoto)
        assertTrue(visibile(pagina, R.id.gruppoMoto))
        // A scan result with no record and an RSSI of -50, for a second display that is not
        // bonded.
        val trovato = ScanResult(dispositivo("00:00:00:00:00:03", "CQKY-B2"), null, -50, 0)
        // Delivered to every callback registered with the scanner, as a real scan would.
        shadowOf(adattatore.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, trovato) }
        idle()
        val elenco = pagina.findViewById<Spinner>(R.id.spinnerMoto)
        // Both display-named devices come first, wrapped as likely bikes, bonded before scanned.
        // The other bonded device comes last.
        assertEquals(
            listOf(app.getString(R.string.moto_probabile, "CQKY-A1"), app.getString(R.string.moto_probabile, "CQKY-B2"), "Cuffie"),
            (0 until elenco.count).map { elenco.getItemAtPosition(it).toString() },
        )
        // The next search, with no display in sight, has its own outcome.
        passano(20_000)
        // The scan that saw CQKY-B2 ends after 20 seconds with KOVE_VISTO.
        assertEquals(RicercaMoto.Esito.KOVE_VISTO, RicercaMoto.esitoRicerca)
        passano(7_000)
        // After 7 more seconds, «Cambia» starts a new search. No result is delivered, so it ends
        // with NESSUN_KOVE.
        tocca(pagina, R.id.btnCambiaMoto)
        passano(20_000)
        assertEquals(RicercaMoto.Esito.NESSUN_KOVE, RicercaMoto.esitoRicerca)
        // A touch is dispatched before setSelection(riga, false), as happens when a user picks a
        // row.
        fun scegli(riga: Int) {
            elenco.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            elenco.setSelection(riga, false)
            idle()
        }
        // A name that isn't a Kove display's is refused.
        scegli(2)
        assertTrue(app.getString(R.string.scelta_sbagliata_titolo) in dialogo())
        // The refusal leaves the saved bike unchanged.
        assertEquals("00:00:00:00:00:02", Preferenze.di(app).getString("mac_cruscotto", null))
        premi(DialogInterface.BUTTON_POSITIVE)
        // Row 1 is the scanned display. It is accepted, its code is shown and the picker closes.
        scegli(1)
        assertEquals(app.getString(R.string.menu_codice_moto, CodiceMoto.da("00:00:00:00:00:03")), testo(pagina, R.id.txtCodiceMoto))
        assertFalse(visibile(pagina, R.id.gruppoMoto))
    }

    @Test
    fun startsAndStopsMirroring() {
        // An empty settings file, so the server's own defaults apply.
        server()
        bluetooth(MAC to "CQKY-A1")
        moto()
        val pagina = apri().get()
        // Online only now: the trial is unknown, so the gate asks the server; days are left, so it goes on.
        rete(validata = true)
        // Waits for the overlay prompt, dismisses it with the negative button, then answers the
        // capture-consent request with the given result.
        fun rispondi(esito: Int, dati: Intent?) {
            aspetta { app.getString(R.string.overlay_title) in dialogo() }
            premi(DialogInterface.BUTTON_NEGATIVE)
            shadowOf(pagina).receiveResult(shadowOf(pagina).nextStartedActivityForResult.intent, esito, dati)
            idle()
        }
        // No idle after the click, so the "checking contribution" dialog is caught before the
        // server's answer arrives.
        pagina.findViewById<View>(R.id.btnStartStop).performClick()
        assertTrue(app.getString(R.string.contributo_controllo) in dialogo())
        // The overlay prompt, skipped, then the capture consent: refused, it is explained.
        rispondi(Activity.RESULT_CANCELED, null)
        // Refused consent opens the explanation dialog. Its positive button closes it so the start
        // can be tried again.
        assertTrue(app.getString(R.string.capture_negata_titolo) in dialogo())
        premi(DialogInterface.BUTTON_POSITIVE)
        tocca(pagina, R.id.btnStartStop)
        rispondi(Activity.RESULT_OK, consenso())
        // Robolectric records started services but does not run them, so the service is built from
        // the recorded intent.
        val avvio = shadowOf(app).nextStartedService
        assertEquals(MirrorService.AVVIA, avvio.action)
        servizio = Robolectric.buildService(MirrorService::class.java, avvio).create().startCommand(0, 1)
        // One check cycle later, the button has turned into Stop and the status is waiting for
        // Wi-Fi, since the network is still the validated one.
        passano(MainActivity.RITMO_CONTROLLO_MS)
        assertEquals(app.getString(R.string.btn_stop), testo(pagina, R.id.btnStartStop))
        assertEquals(app.getString(R.string.status_attesa_wifi), testo(pagina, R.id.txtStatus))
        // On the bike's Wi-Fi, the session waits for the display and says where to look.
        rete(validata = false, dellaMoto = true)
        // Two cycles, so the network change is seen and then drawn.
        passano(2 * MainActivity.RITMO_CONTROLLO_MS)
        assertEquals(app.getString(R.string.status_attesa_display), testo(pagina, R.id.txtStatus))
        assertEquals(app.getString(R.string.istruzione_moto), testo(pagina, R.id.txtIstruzioneMoto))
        assertTrue(visibile(pagina, R.id.txtIstruzioneMoto))

        tocca(pagina, R.id.btnStartStop)
        val ferma = shadowOf(app).nextStartedService
        // Stop sends FERMA to the service rather than stopping it directly.
        assertEquals(MirrorService.FERMA, ferma.action)
        comando(ferma.action!!)
        passano(MainActivity.RITMO_CONTROLLO_MS)
        assertEquals(app.getString(R.string.btn_start), testo(pagina, R.id.btnStartStop))
        // Back to idle, the status is status_da_sistemare, because overlay permission and battery
        // optimisation were never granted.
        assertEquals(app.getString(R.string.status_da_sistemare), testo(pagina, R.id.txtStatus))
    }

    @Test
    fun sendsTheDiagnosisWithItsFourOutcomes() {
        server()
        rete(validata = true)
        val pagina = apri().get()
        // Taps Share, waits for the dialog with the expected title, then dismisses it so the next
        // send starts clean.
        fun invia(titolo: Int) {
            tocca(pagina, R.id.btnShareLog)
            aspetta { app.getString(titolo) in dialogo() }
            ShadowDialog.getLatestDialog().dismiss()
        }
        // No bike, no code: nothing is sent.
        invia(R.string.diag_serve_moto_titolo)
        moto()
        val codice = CodiceMoto.da(MAC)
        // With a bike saved, the report is sent.
        invia(R.string.diag_inviata_titolo)
        // The server stores each report under diagnosi/<code>. Exactly one file is expected, and
        // it must contain the marker of the log's closing section.
        val arrivata = cartella.root.resolve("diagnosi/$codice").listFiles()!!.single().readText()
        assertTrue(italiano.getString(R.string.log_dati_scheda_fine) in arrivata)
        // The server's settings now mark this bike's diagnosis as not active, and the same send
        // gets the "to be activated" outcome.
        server("diagnosi.non_attive=$codice")
        invia(R.string.diag_da_attivare_titolo)
        // Stopping the server gives the failure outcome while the network is still validated.
        server!!.ferma()
        server = null
        invia(R.string.diag_fallita_titolo)
        // On a network without validated Internet, the send stops with the no-Internet outcome.
        rete(validata = false)
        invia(R.string.diag_senza_internet_titolo)
    }

    @Test
    fun copiesTheBikeCodeOnATap() {
        moto()
        val pagina = apri().get()
        tocca(pagina, R.id.txtCodiceMoto)
        // The clipboard gets the normalised code, not the raw MAC.
        assertEquals(CodiceMoto.da(MAC), app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.menu_codice_copiato), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun contributesThroughAnUnpaidPaymentPage() {
        server()
        rete(validata = true)
        moto()
        val pagina = apri().get()
        // Consumes the PermessiActivity launch from opening, so the next started activity read
        // below is the payment page.
        shadowOf(pagina).nextStartedActivity
        tocca(pagina, R.id.btnContribuisci)
        assertTrue(app.getString(R.string.contributo_titolo) in dialogo())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPaga).performClick()
        aspetta { shadowOf(pagina).peekNextStartedActivity() != null }
        val pagamento = shadowOf(pagina).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pagamento.action)
        // The first payment the server creates has id 1, and the app opens its page with
        // ACTION_VIEW.
        assertEquals(server!!.indirizzo() + "/paga/1", pagamento.dataString)
        val p = Properties().apply { cartella.root.resolve("pagamenti/1.properties").reader().use { load(it) } }
        // The server's record for that payment holds the bike's code, 2000 cents and not paid.
        assertEquals(listOf(CodiceMoto.da(MAC), "2000", "false"), listOf(p["moto"], p["centesimi"], p["pagato"]))
    }

    @Test
    fun showsTheTrialAndTheUpdatesFromTheServer() {
        server("prova.giorni=14", "versione.offerta=1.26.0", "versione.novita=Più veloce")
        rete(validata = true)
        bluetooth(MAC to "CQKY-A1")
        moto()
        val schermata = apri()
        val pagina = schermata.get()
        // The trial line appears only after the server has answered.
        aspetta { visibile(pagina, R.id.txtProva) }
        assertEquals(app.getString(R.string.prova_giorni, 14), testo(pagina, R.id.txtProva))
        // The offered version and its release notes are shown together in one dialog.
        assertTrue(dialogo().containsAll(listOf(app.getString(R.string.aggiornamento_titolo, "1.26.0"), "Più veloce")))
        ShadowDialog.getLatestDialog().dismiss()

        // The trial counts from the first contact: the last day, then over.
        fun riprendi(riga: String, vararg impostazioni: String) {
            server(*impostazioni)
            // Pause and resume make the screen ask the server again, after the settings file has
            // been changed.
            schermata.pause().resume()
            aspetta { testo(pagina, R.id.txtProva) == riga }
        }
        riprendi(app.getString(R.string.prova_ultimo_giorno), "prova.giorni=1")
        // The update strip shows from the next visit on.
        assertTrue(visibile(pagina, R.id.bloccoAggiornamento))
        assertEquals(app.getString(R.string.agg_banner_titolo, "1.26.0"), testo(pagina, R.id.txtAggiornamentoTitolo))
        // While trial days are left, the contribution frame stays hidden.
        assertFalse(visibile(pagina, R.id.corniceContribuisci))
        riprendi(app.getString(R.string.prova_finita), "prova.giorni=0")
        assertTrue(visibile(pagina, R.id.corniceContribuisci))
        // Over, the start gate shows the contribution instead.
        tocca(pagina, R.id.btnStartStop)
        // Once the trial is over, Start opens the expired-trial contribution dialog instead of
        // starting.
        assertTrue(app.getString(R.string.contributo_titolo_scaduta) in dialogo())
        ShadowDialog.getLatestDialog().dismiss()

        // A version below the minimum is blocked.
        riprendi(app.getString(R.string.prova_giorni, 14), "versione.minima=12600")
        assertTrue(app.getString(R.string.obbligo_titolo) in dialogo())
    }

    @Test
    fun warnsAboutTheBikesWifiWithoutInternet() {
        bluetooth(MAC to "CQKY-A1")
        moto()
        rete(validata = true)
        // The service is started directly with a granted consent, without going through the
        // screen.
        servizio = Robolectric.buildService(MirrorService::class.java,
            Intent(app, MirrorService::class.java).setAction(MirrorService.AVVIA)
                .putExtra("codice_esito", Activity.RESULT_OK).putExtra("dati_esito", consenso()),
        ).create().startCommand(0, 1)
        val pagina = apri().get()
        // No warning until the display's Bluetooth link is seen.
        assertFalse(visibile(pagina, R.id.txtAvvisoRete))
        // The display's Bluetooth is there, the phone not yet on its Wi-Fi: the warning comes first.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, adattatore.getRemoteDevice(MAC)))
        passano(MainActivity.RITMO_CONTROLLO_MS)
        assertTrue(visibile(pagina, R.id.txtAvvisoRete))
        assertEquals(app.getString(R.string.avviso_rete_internet), testo(pagina, R.id.txtAvvisoRete))

        // Mirroring off and on the bike's Wi-Fi without Internet: the broken network is explained once.
        comando(MirrorService.FERMA)
        rete(validata = false, dellaMoto = true)
        passano(MainActivity.RITMO_CONTROLLO_MS)
        // On the bike's Wi-Fi, the Wi-Fi check passes even though the network is not validated.
        assertEquals("✓", testo(pagina, R.id.txtSpuntaWifi))
        assertTrue(app.getString(R.string.rete_bucata_titolo) in dialogo())
        ShadowDialog.getLatestDialog().dismiss()
        // One more cycle shows no dialog, so the broken-network explanation appears once.
        passano(MainActivity.RITMO_CONTROLLO_MS)
        assertTrue(dialogo().isEmpty())
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test
    fun theStatusLineNamesTheFirstThingMissing() {
        // Permissions are granted but the adapter stays off, which is the first state checked.
        shadowOf(app).grantPermissions(*Requisiti.PERMESSI_BLUETOOTH)
        val pagina = apri().get()
        fun stato(riga: Int, rossa: Boolean) {
            // The 2-second check redraws before it reloads the list: a bike saved meanwhile shows at the next one.
            passano(2 * MainActivity.RITMO_CONTROLLO_MS)
            assertEquals(app.getString(riga), testo(pagina, R.id.txtStatus))
            // A red line uses kf_error, and any other uses kf_text.
            assertEquals(app.getColor(if (rossa) R.color.kf_error else R.color.kf_text), pagina.findViewById<TextView>(R.id.txtStatus).currentTextColor)
        }
        // The checks run in order: Bluetooth off, no bike, no model, Wi-Fi off, settings to fix,
        // ready. Each step fixes one, and the line names the next.
        stato(R.string.status_bluetooth_spento, rossa = true)
        shadowOf(adattatore).setEnabled(true)
        stato(R.string.status_manca, rossa = false)
        Preferenze.di(app).edit().putString("mac_cruscotto", MAC).apply()
        stato(R.string.status_manca_modello, rossa = true)
        assertTrue(visibile(pagina, R.id.txtModelloAvviaSpento))
        // With no model, Start is disabled, and a note next to it says why.
        assertFalse(pagina.findViewById<View>(R.id.btnStartStop).isEnabled)
        ModelloMoto.scegli(app, ModelloMoto.SCELTE.first().codice)
        app.getSystemService(WifiManager::class.java).isWifiEnabled = false
        stato(R.string.status_wifi_spento, rossa = true)
        app.getSystemService(WifiManager::class.java).isWifiEnabled = true
        stato(R.string.status_da_sistemare, rossa = true)
        // Both overlay permission and ignored battery optimisation are needed to move from
        // status_da_sistemare to status_pronto.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        stato(R.string.status_pronto, rossa = false)
        assertTrue(pagina.findViewById<View>(R.id.btnStartStop).isEnabled)
    }

    @Test
    fun theTrialStateBelongsToItsBikeAndRunsOutOffline() {
        server()
        rete(validata = true)
        moto()
        // Before any server check, the trial state is unknown.
        assertEquals(Contributo.Stato.SCONOSCIUTA, Contributo.stato(app))
        // The first good session is reported with the next check, once.
        Contributo.segnalaSessioneRiuscita(app)
        assertTrue(Contributo.primaSessioneDaSegnalare(app))
        Contributo.aggiorna(app)
        assertFalse(Contributo.primaSessioneDaSegnalare(app))
        assertEquals(Contributo.Stato.PROVA to 14, Contributo.stato(app) to Contributo.giorniRimasti(app))

        // Without the server the saved days run down from the last check.
        server!!.ferma()
        server = null
        // aggiorna returns null when the server can't be reached.
        assertNull(Contributo.aggiorna(app))
        val giorno = 86_400_000L
        // Moves the saved time of the last check ms into the past.
        fun controllatoDa(ms: Long) = Preferenze.di(app).edit().putLong("contributo_controllo", System.currentTimeMillis() - ms).apply()
        controllatoDa(13 * giorno + 3_600_000)
        // 13 days and one hour after a check that left 14 days, one day remains.
        assertEquals(Contributo.Stato.PROVA to 1, Contributo.stato(app) to Contributo.giorniRimasti(app))
        controllatoDa(14 * giorno)
        // Exactly 14 days after that check, the trial is over with 0 days.
        assertEquals(Contributo.Stato.SCADUTA to 0, Contributo.stato(app) to Contributo.giorniRimasti(app))
        // A licence the app can't verify counts for nothing.
        Preferenze.di(app).edit().putString("licenza", "qualunque.cosa").apply()
        assertFalse(Contributo.licenzaBuona(app))
        assertEquals(Contributo.Stato.SCADUTA, Contributo.stato(app))
        // Another bike: nothing is known of it yet.
        moto("00:11:22:33:44:66")
        assertEquals(Contributo.Stato.SCONOSCIUTA to -1, Contributo.stato(app) to Contributo.giorniRimasti(app))
    }

    @Test
    fun anUpdatePostponedOrItsStripHiddenStaysAwayForThatVersion() {
        server("versione.offerta=1.26.0")
        rete(validata = true)
        moto()
        val schermata = apri()
        val pagina = schermata.get()
        val offerta = app.getString(R.string.aggiornamento_titolo, "1.26.0")
        aspetta { offerta in dialogo() }
        // «Dopo» postpones the offer of version 1.26.0.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.aggDopo).performClick()
        fun riprendi() {
            // The log length is noted before resuming, so the wait below matches only the offer
            // logged by this resume, not an earlier one.
            val righe = registro().length
            schermata.pause().resume()
            aspetta { italiano.getString(R.string.log_agg_proposto_dal_server, "1.26.0") in registro().substring(righe) }
        }
        riprendi()
        // After postponing, the same version is offered again without a dialog, only through the
        // strip.
        assertFalse(offerta in dialogo())
        assertTrue(visibile(pagina, R.id.bloccoAggiornamento))
        tocca(pagina, R.id.btnAggiornamentoNascondi)
        riprendi()
        // Once hidden, the strip stays hidden for this version on the next visit too.
        assertFalse(visibile(pagina, R.id.bloccoAggiornamento))
    }

    private companion object {
        const val MAC = "00:11:22:33:44:55"
    }
}

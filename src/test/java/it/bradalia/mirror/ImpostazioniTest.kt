/*
 * Drives ImpostazioniActivity under Robolectric and checks both what it stores in preferences and
 * what it shows. One test starts ServerFinto on a temporary folder and points the app at it
 * through the mirror.server system property. It then follows the speed plugin from the trial
 * offer, through a trial expired by editing the server's per-bike file, to the payment link and a
 * failed check. The other tests move sliders and press unit buttons for the speed alert, fuel
 * range and tyres, or write a server plugin list straight into preferences to see which panels
 * appear. Work that finishes off the main thread is awaited with aspetta.
 */
package it.bradalia.mirror

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.Properties
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.ServerFinto

/** The plugins screen: states from the server, trial, unlock and check; speed alert, fuel range and tyre settings. */
@RunWith(RobolectricTestRunner::class)
class ImpostazioniTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Preferenze.di(app)

    /**
     * setup() takes the activity through create, start and resume. The controller is returned so a
     * test can pause and resume the screen later.
     */
    private fun pagina() = Robolectric.buildActivity(ImpostazioniActivity::class.java).setup()

    /**
     * commit writes synchronously, so the chosen bike is stored before the activity reads it.
     */
    private fun motoScelta() = prefs.edit().putString("mac_cruscotto", "00:11:22:33:44:55").commit()

    /**
     * Polls for up to 10 s. Each pass runs the main looper's pending tasks so posted UI updates
     * land, then tests the condition and sleeps 20 ms. The assertion fails the test once the
     * deadline passes with the condition still false.
     */
    private fun aspetta(cosa: () -> Boolean) {
        val fine = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cosa()) return
            assertTrue(System.currentTimeMillis() < fine)
            Thread.sleep(20)
        }
    }

    /** A finger moves the slider to [passi] and lifts. */
    private fun SeekBar.muovi(passi: Int) {
        // Start, change and stop reach the slider's own listener in the order a real drag
        // produces, so handlers that act on release see the new progress.
        val dito = shadowOf(this).onSeekBarChangeListener
        dito.onStartTrackingTouch(this); progress = passi; dito.onStopTrackingTouch(this)
    }

    private fun View.testo(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun pluginDalServer_provaGratis_sblocco_controllo() {
        val cartella = Files.createTempDirectory("server-finto")
        // Port 0 lets the system pick a free port; indirizzo() gives the address actually bound.
        val server = ServerFinto(0, cartella).apply { avvia() }
        try {
            // The property is set before the screen starts and cleared in finally, so later tests
            // do not reach this server.
            System.setProperty("mirror.server", server.indirizzo())
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // The active network is reported with the VALIDATED capability, so connectivity looks
            // confirmed to any code that checks it.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            motoScelta()
            val controllo = pagina()
            val pagina = controllo.get()
            val blocco = pagina.findViewById<View>(R.id.statoAvviso)
            val prova = blocco.findViewById<Button>(R.id.btnPluginProva)
            aspetta { prova.visibility == View.VISIBLE }
            // The trial button's label is the plural form for 7 days, with 7 also filling its
            // placeholder.
            assertEquals(pagina.resources.getQuantityString(R.plurals.plugin_prova_gratis, 7, 7), prova.text.toString())
            prova.performClick()
            // Both conditions are needed: the plugin switched on locally, and the message line
            // hidden once the server reply has been handled.
            aspetta { Plugin.acceso(app, Plugin.VELOCITA) && blocco.findViewById<View>(R.id.txtPluginMessaggio).visibility == View.GONE }
            // The server's trial runs, but with no signed token the plugin's gate stays shut.
            val voce = Plugin.voce(app, Plugin.VELOCITA)!!
            assertEquals(Plugin.Stato.IN_PROVA, voce.stato)
            // The stored entry says IN_PROVA, but the state the screen goes by is SCADUTO. That is
            // why the switch below is both disabled and unchecked.
            assertEquals(Plugin.Stato.SCADUTO, Plugin.statoVisto(app, voce))
            val interruttore = pagina.findViewById<SwitchCompat>(R.id.swAvviso)
            assertFalse(interruttore.isEnabled || interruttore.isChecked)

            // The trial is over (its last day moved back on the server): back on the screen, the unlock is offered.
            val file = cartella.resolve("moto/${CodiceMoto.di(app)}.properties").toFile()
            val moto = Properties().apply { file.inputStream().use { load(it) } }
            moto.setProperty("velocita.fino_al", LocalDate.now(ZoneOffset.UTC).minusDays(1).toString())
            file.outputStream().use { moto.store(it, null) }
            // Pausing and resuming makes the screen load its state again, which here brings back
            // the expired trial and the unlock button.
            controllo.pause().resume()
            val sblocca = blocco.findViewById<Button>(R.id.btnPluginSblocca)
            aspetta { sblocca.visibility == View.VISIBLE }
            sblocca.performClick()
            aspetta { shadowOf(pagina).peekNextStartedActivity() != null }
            val pagamento = shadowOf(pagina).nextStartedActivity
            // The unlock opens an ACTION_VIEW intent on the server's /paga/1 page.
            assertEquals(Intent.ACTION_VIEW to server.indirizzo() + "/paga/1", pagamento.action to pagamento.dataString)
            // Unpaid: the check finds the plugin still expired.
            blocco.findViewById<View>(R.id.btnPluginControlla).performClick()
            // Nothing was paid, so pressing check ends with the "not found" message in the plugin
            // block.
            aspetta { blocco.testo(R.id.txtPluginMessaggio) == pagina.getString(R.string.plugin_controlla_non_trova) }
        } finally {
            server.ferma()
            System.clearProperty("mirror.server")
        }
    }

    @Test
    fun sogliaEUnitaDellAvvisoVelocita() {
        val pagina = pagina().get()
        // Opening the settings shows the panel body and records in plugin_impostazioni_aperte that
        // it was left open.
        pagina.findViewById<View>(R.id.btnImpostazioniAvviso).performClick()
        assertEquals(View.VISIBLE, pagina.findViewById<View>(R.id.corpoAvviso).visibility)
        assertTrue(prefs.getBoolean("plugin_impostazioni_aperte", false))
        val cursore = pagina.findViewById<SeekBar>(R.id.seekSoglia)
        fun mostrata(valore: Int, unita: Int) = pagina.getString(R.string.avviso_vel_soglia_valore, valore, pagina.getString(unita))
        // Moving the km/h slider to 70 stores a threshold of 100 km/h.
        cursore.muovi(70)
        assertEquals(100, prefs.getInt("avviso_vel_soglia", 0))
        assertEquals(mostrata(100, R.string.avviso_vel_unita), pagina.window.decorView.testo(R.id.txtSoglia))
        assertEquals(pagina.getString(R.string.avviso_vel_riassunto, 100, pagina.getString(R.string.avviso_vel_unita)),
            pagina.window.decorView.testo(R.id.txtRiassuntoAvviso))

        // In miles the threshold is converted and the slider spans 20–140 mph; and back.
        pagina.findViewById<View>(R.id.btnUnitaMiglia).performClick()
        // Switching to miles converts the stored threshold: 100 km/h becomes 62 mph.
        assertEquals(62 to true, prefs.getInt("avviso_vel_soglia", 0) to prefs.getBoolean("avviso_vel_miglia", false))
        // The miles slider's max is 120 steps, and its progress is 42, which is 62 less the 20 mph
        // floor. This matches the 20–140 mph span.
        assertEquals(120 to 42, cursore.max to cursore.progress)
        assertEquals(mostrata(62, R.string.avviso_vel_unita_miglia), pagina.window.decorView.testo(R.id.txtSoglia))
        pagina.findViewById<View>(R.id.btnUnitaKm).performClick()
        // Going back gives exactly 100 km/h again, so a round trip through miles does not drift
        // the stored value.
        assertEquals(100, prefs.getInt("avviso_vel_soglia", 0))
        // At the bottom of the scale a conversion stays inside the other scale.
        cursore.muovi(0)
        pagina.findViewById<View>(R.id.btnUnitaMiglia).performClick()
        // From the bottom of the km/h slider, the conversion lands on 20 mph, the bottom of the
        // miles scale, with progress 0.
        assertEquals(20 to 0, prefs.getInt("avviso_vel_soglia", 0) to cursore.progress)
    }

    @Test
    fun unitaDellAutonomiaBenzina() {
        val pagina = pagina().get()
        val km = pagina.findViewById<View>(R.id.btnBenzinaKm)
        val miglia = pagina.findViewById<View>(R.id.btnBenzinaMiglia)
        // The legend's example tiles, the value and the old value, are written in the chosen unit.
        fun legenda(unita: Int) = listOf(R.id.legendaBenzinaValore, R.id.legendaBenzinaVecchio).forEach {
            assertEquals(pagina.getString(unita, 146), pagina.findViewById<View>(it).testo(R.id.txtBenzinaValore))
        }
        // With nothing chosen, the fuel range starts in km and the legend tiles show 146 in km.
        assertTrue(km.isSelected)
        legenda(R.string.benzina_widget_valore_km)
        // Until chosen, the fuel range follows the speed alert's unit.
        pagina.findViewById<View>(R.id.btnUnitaMiglia).performClick()
        assertTrue(miglia.isSelected && AutonomiaBenzina.inMiglia(app))
        legenda(R.string.benzina_widget_valore_miglia)
        km.performClick()
        // The default passed is true, so reading false proves the km press wrote the key.
        assertEquals(false, prefs.getBoolean(Preferenze.BENZINA_MIGLIA, true))
        legenda(R.string.benzina_widget_valore_km)
        // Once the fuel unit is chosen, switching the speed alert to km and then to miles leaves
        // the fuel range in km.
        pagina.findViewById<View>(R.id.btnUnitaKm).performClick()
        pagina.findViewById<View>(R.id.btnUnitaMiglia).performClick()
        assertTrue(km.isSelected && !miglia.isSelected)
        assertFalse(AutonomiaBenzina.inMiglia(app))
        miglia.performClick()
        legenda(R.string.benzina_widget_valore_miglia)
    }

    @Test
    fun soglieUnitaBatterieEAbbinamentoDelleGomme() {
        motoScelta()
        val controllo = pagina()
        val pagina = controllo.get()
        val radice = pagina.window.decorView
        pagina.findViewById<View>(R.id.btnImpostazioniGomme).performClick()
        assertEquals(View.VISIBLE, pagina.findViewById<View>(R.id.corpoGomme).visibility)
        // Moving the sliders 6 and 15 steps stores 3.0 bar for the front maximum and 75 °C for the
        // rear temperature.
        pagina.findViewById<SeekBar>(R.id.seekGommeAntMax).muovi(6)
        pagina.findViewById<SeekBar>(R.id.seekGommePostTemp).muovi(15)
        assertEquals(3.0f to 75, prefs.getFloat("gomme_ant_max", 0f) to prefs.getInt("gomme_post_temp", 0))
        assertEquals(pagina.getString(R.string.gomme_valore_bar, String.format(Locale.getDefault(), "%.1f", 3.0)),
            radice.testo(R.id.txtGommeAntMax))
        pagina.findViewById<View>(R.id.btnGommePsi).performClick()
        pagina.findViewById<View>(R.id.btnGommeFahrenheit).performClick()
        // Both defaults are true, so reading false for each proves the psi and °F presses stored
        // their choice.
        assertFalse(prefs.getBoolean("gomme_bar", true) || prefs.getBoolean("gomme_celsius", true))
        assertEquals(pagina.getString(R.string.gomme_valore_psi, "43"), radice.testo(R.id.txtGommeAntMax))
        // The same values redisplay in the new units: 3.0 bar as 43 psi, and 75 °C as 167 °F (75 ×
        // 9/5 + 32).
        assertEquals(pagina.getString(R.string.gomme_valore_fahrenheit, 167), radice.testo(R.id.txtGommePostTemp))

        val abbina = pagina.findViewById<Button>(R.id.btnGommeAbbina)
        assertEquals(pagina.getString(R.string.gomme_abbina_pulsante), abbina.text.toString())
        abbina.performClick()
        assertEquals(AbbinamentoSensoriActivity::class.java.name, shadowOf(pagina).nextStartedActivity.component!!.className)
        // Back from the pairing, with a battery reading from a ride three minutes ago.
        SensoriPneumatici.salvaAbbinamento(app, "AA:BB:CC:00:00:01", "AA:BB:CC:00:00:02")
        // A battery reading is stored as mac|volts|epoch milliseconds. Here it is 2.9 V, taken
        // 180_000 ms (three minutes) ago.
        prefs.edit().putString("gomme_batteria_ant", "AA:BB:CC:00:00:01|2.9|${System.currentTimeMillis() - 180_000}").commit()
        // Resuming the screen shows the pairing: the pair button gives way to the redo button, and
        // the rear sensor's address appears.
        controllo.pause().resume()
        assertEquals(View.GONE, abbina.visibility)
        assertEquals(View.VISIBLE, pagina.findViewById<View>(R.id.btnGommeRifai).visibility)
        assertEquals("AA:BB:CC:00:00:02", radice.testo(R.id.txtGommeSensorePosteriore))
        assertEquals(pagina.getString(R.string.gomme_batteria_volt, String.format(Locale.getDefault(), "%.1f", 2.9)),
            radice.testo(R.id.txtGommeVoltAnteriore))
        assertTrue(radice.testo(R.id.txtGommeQuandoAnteriore).contains("3"))
        // The rear sensor has no battery reading, so it shows the empty widget text.
        assertEquals(pagina.getString(R.string.gomme_widget_vuoto), radice.testo(R.id.txtGommeVoltPosteriore))

        // A rally model has no tyre sensors: the panel gives way to the notice.
        ModelloMoto.scegli(app, "800x_rally_plus_2025")
        controllo.pause().resume()
        assertEquals(View.VISIBLE, pagina.findViewById<View>(R.id.avvisoGomme).visibility)
        assertEquals(pagina.getString(R.string.gomme_rally_titolo), radice.testo(R.id.txtAvvisoGommeTitolo))
        assertEquals(View.GONE, pagina.findViewById<View>(R.id.corpoGomme).visibility)
    }

    /** The server's plugin list decides the panels: missing or needing a newer app hides one, an unknown plugin gets a card. */
    @Test
    fun laListaDelServerDecideIRiquadri() {
        motoScelta()
        // Every entry offers a trial at 500 cents for 365 days, with a 7-day trial. Only the extra
        // fields passed in resto differ between entries.
        fun voce(codice: String, resto: String) = """{"codice":"$codice","stato":"mai_provato","prezzo_centesimi":500,
            "giorni":365,"giorni_prova":7,"puo_provare":true,$resto}"""
        val installata = Contributo.versioneInstallata(app)
        val blocco = JSONArray("[" + listOf(
            voce("velocita", "\"aggiornare\":true,\"versione_minima\":$installata"), // already has what it needs
            voce("benzina", "\"aggiornare\":true,\"versione_minima\":${installata + 100}"),
            voce("meteo", "\"versione_minima\":${installata + 100}"),
        ).joinToString() + "]")
        // Plugin.salva writes the list into the editor for this bike's code, and commit stores it
        // before the screen reads it.
        prefs.edit().also { Plugin.salva(prefs, it, CodiceMoto.di(app)!!, blocco, "") }.commit()
        val pagina = pagina().get()
        assertEquals(View.VISIBLE, pagina.findViewById<View>(R.id.statoAvviso).findViewById<View>(R.id.btnPluginProva).visibility)
        // Fuel asks for a newer version than the installed one, so its panel is hidden. Tyres are
        // not in the list at all, so theirs is hidden too.
        assertEquals(View.GONE, pagina.findViewById<View>(R.id.riquadroBenzina).visibility)
        assertEquals(View.GONE, pagina.findViewById<View>(R.id.riquadroGomme).visibility)
        val nuovi = pagina.findViewById<ViewGroup>(R.id.contenitoreNuovi)
        val versione = Plugin.versioneScritta(installata + 100)
        // The two cards come in list order. Fuel, a known plugin, gets the "needs version" text.
        // Meteo, unknown to the screen, gets the "new plugin" text. Both show the version written
        // by Plugin.versioneScritta.
        assertEquals(listOf(pagina.getString(R.string.plugin_serve_versione, versione), pagina.getString(R.string.plugin_nuovo_versione, versione)),
            (0 until nuovi.childCount).map { nuovi.getChildAt(it).testo(R.id.txtNuovoVersione) })
    }
}

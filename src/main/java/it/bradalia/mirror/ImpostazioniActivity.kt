/*
 * Builds the plugin settings screen, where the speed alert, fuel range and tyre status plugins
 * each get an accordion panel with an on/off switch, a status block and a collapsible body of
 * settings. onCreate ties each Riquadro to its views and wires the listeners, then disegnaPlugin
 * paints every panel from the plugin entries in Plugin and Contributo; onResume and each server
 * refresh paint them again. Setting changes go to Preferenze, and while MirrorService is running
 * avvisaIlServizio sends the service an intent with the matching action so it rereads them. Trial
 * requests and unlock checks run on plain threads, one at a time under inVolo, and repaint through
 * runOnUiThread. The disegnando and ditoSulCursore flags keep changes made by code apart from the
 * user's own input.
 */
package it.bradalia.mirror

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.ULocale
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.Lifecycle

import it.bradalia.mirror.databinding.ActivityImpostazioniBinding
import it.bradalia.mirror.databinding.BloccoStatoPluginBinding

import java.util.Locale

import org.json.JSONArray

// Le impostazioni dei plugin, a riquadri che si aprono e si chiudono:
// "Avviso velocità", "Autonomia benzina" e "Stato gomme".
class ImpostazioniActivity : AppCompatActivity() {

    // I tre riquadri, nell'ordine in cui stanno sullo schermo.
    private val riquadri get() = listOf(avviso, benzina, gomme)


    /**
     * Set in onCreate and used by nearly every method to reach the views, so nothing that touches
     * the screen may run before onCreate assigns it.
     */
    private lateinit var binding: ActivityImpostazioniBinding

    /**
     * Raised around each change of isChecked made by code, so the switch listener in
     * preparaRiquadro returns at once and saves no preference, starts no trial and notifies no
     * service.
     */
    private var disegnando = false                   // vero mentre gli interruttori si ridipingono da codice
    /**
     * Set by avvisoDelleGomme. While it is true, taps on the tyre panel's header do not toggle the
     * panel, and rigaDaAbbinare keeps the "to pair" line hidden.
     */
    private var gommeSenzaSensori = false            // vero se la moto scelta non ha i sensori delle gomme
    private lateinit var avviso: Riquadro            // Avviso velocità
    private lateinit var benzina: Riquadro           // Autonomia benzina
    private lateinit var gomme: Riquadro             // Stato gomme

    /**
     * Lets only one trial request or unlock check run at a time: avviaProva and controllaLoSblocco
     * return at once while it is true. Both clear it on the UI thread when their thread ends,
     * before checking whether the activity is closing.
     */
    private var inVolo = false                       // una prova o un controllo stanno aspettando il server
    /**
     * onResume leaves this panel's messages in place, so the waiting text of a request still
     * running is not wiped.
     */
    private var riquadroInVolo: Riquadro? = null     // il riquadro di quella prova o di quel controllo
    /**
     * The list that the running animator reads on every frame. aggiornaAlone replaces the list
     * instead of restarting the animator, so panels can join or leave the pulse without a new
     * animation.
     */
    private var alonePulsanti: List<Riquadro> = emptyList()   // i riquadri il cui alone pulsa

    /**
     * Registered in a field initializer, so the launcher exists before the activity starts, as the
     * Activity Result API requires. On a grant the stored refusal is cleared, the tyre settings
     * are reloaded and the service is told. On a refusal the dialog shows only when the system no
     * longer offers a rationale and an earlier refusal was stored. A first refusal still offers
     * the rationale, so ricordaSeRifiutato stores it and returns true, and no dialog appears.
     */
    private val permessoPosizione: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { concesso ->
            if (!concesso) {
                // Rifiutato senza che il sistema chieda più: resta solo la scheda dell'app.
                if (!ricordaSeRifiutato() &&
                    Preferenze.di(this).getBoolean("gomme_posizione_rifiutata", false)) {
                    posizioneNegataPerSempre()
                }
                return@registerForActivityResult
            }
            // Clearing the flag means a later refusal counts as permanent only after the rationale
            // has been offered again.
            dimenticaIlRifiuto()
            SensoriPneumatici.ricarica(this)
            avvisaIlServizio(gomme)
        }

    // Un riquadro a fisarmonica: l'intestazione e il pulsante Impostazioni lo
    // aprono e lo chiudono, il corpo appare e scompare.
    private class Riquadro(
        val codice: String,                          // il codice del plugin
        val scheda: View, val stato: BloccoStatoPluginBinding,
        val interruttore: SwitchCompat, val txtStato: TextView,
        val intestazione: View,                      // la riga col titolo
        val riassunto: TextView, val cornice: View,
        val btnImpostazioni: View,
        val txtImpostazioni: TextView, val freccia: ImageView,
        val corpo: View)                             // quello che si apre e si chiude
    {
        /**
         * Starts false each time the activity is created, so every panel opens closed. Only the
         * fact that some panel was ever opened survives, in plugin_impostazioni_aperte.
         */
        var aperto = false
        // Vero se il messaggio è stato scritto mentre la schermata non era in primo piano.
        var scrittoInPausa = false
        // Lo stato del plugin quando è stato scritto il messaggio, o null se non ce n'è.
        var statoDelMessaggio: String? = null
        // Lo sfondo della cornice, preso una volta sola.
        val alone: Drawable by lazy { cornice.background.mutate() }
    }

    /**
     * The pairing card's states, picked by disegnaAbbinamento in priority order. The pair button
     * acts only in PERMESSO, POSIZIONE and DA_FARE; in the other states it is hidden.
     */
    private enum class StatoAbbinamento {
        SCEGLI_MOTO,
        PERMESSO,
        POSIZIONE,
        DISPLAY,
        FATTO,
        DA_FARE
    }


    /**
     * The order matters. The three Riquadro objects must exist before preparaRiquadro, the plugin
     * setup methods and aggiornaAlone use them, and disegnaPlugin runs last so that the status is
     * painted after every listener is in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImpostazioniBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Il contenuto resta fuori dalle barre di sistema.
        ViewCompat.setOnApplyWindowInsetsListener(binding.radice) { vista, insiemi ->
            val barre = insiemi.getInsets(WindowInsetsCompat.Type.systemBars())
            vista.setPadding(barre.left, barre.top, barre.right, barre.bottom)
            // The insets go back unchanged, so views further down still receive them.
            insiemi
        }
        avviso = Riquadro("velocita", binding.riquadroAvviso, binding.statoAvviso, binding.swAvviso,
            binding.txtStatoAvviso, binding.intestazioneAvviso, binding.txtRiassuntoAvviso,
            binding.corniceAvviso, binding.btnImpostazioniAvviso, binding.txtImpostazioniAvviso,
            binding.frecciaAvviso, binding.corpoAvviso)
        benzina = Riquadro("benzina", binding.riquadroBenzina, binding.statoBenzina, binding.swBenzina,
            binding.txtStatoBenzina, binding.intestazioneBenzina, binding.txtRiassuntoBenzina,
            binding.corniceBenzina, binding.btnImpostazioniBenzina, binding.txtImpostazioniBenzina,
            binding.frecciaBenzina, binding.corpoBenzina)
        gomme = Riquadro("gomme", binding.riquadroGomme, binding.statoGomme, binding.swGomme,
            binding.txtStatoGomme, binding.intestazioneGomme, binding.txtRiassuntoGomme,
            binding.corniceGomme, binding.btnImpostazioniGomme, binding.txtImpostazioniGomme,
            binding.frecciaGomme, binding.corpoGomme)
        binding.btnMenu.setOnClickListener { apriMenu(it) }
        for (titolo in listOf(binding.txtTitoloAvviso, binding.txtTitoloBenzina, binding.txtTitoloGomme))
            // Only adds a layout listener. The title is fitted on the first layout that changes
            // the strip's width.
            titoloSuUnaRiga(titolo)
        for (riquadro in riquadri) preparaRiquadro(riquadro)
        preparaAvvisoVelocita()
        preparaBenzina()
        preparaGomme()
        // Runs after preparaRiquadro, once every Riquadro has its switch wired, so the trial and
        // unlock buttons attach to panels that are ready.
        for (r in riquadri) preparaPulsantiDelPlugin(r)
        disegnaPlugin()
    }


    override fun onPause() {
        // Tells the service that the screen has left the front.
        MirrorService.schermataDavanti(this, false)
        // Closes the menu popup, so it does not outlive the screen's foreground state.
        tendinaMenu?.dismiss(); tendinaMenu = null
        // Must come before aggiornaAlone: with inPrimoPiano false no panel pulses, so the animator
        // is cancelled.
        inPrimoPiano = false
        aggiornaAlone()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        MirrorService.schermataDavanti(this, true)
        // Set before aggiornaAlone, so the pulse can start again if no panel has ever been opened.
        inPrimoPiano = true
        aggiornaAlone()
        // Reloads the tyre values and the pairing state, which may have changed on other screens
        // while this one was paused.
        mostraGommeAdesso()
        // Si tolgono i messaggi rimasti, tranne quelli di una procedura ancora
        // in corso e quelli scritti mentre la schermata era in pausa.
        for (r in riquadri) {
            // A message written while paused survives this one resume. The flag is reset
            // afterwards, so the next resume clears the message like any other.
            if (riquadroInVolo != r && !r.scrittoInPausa) togliMessaggi(r)
            r.scrittoInPausa = false
        }
        // Repaints from local data first. rinfrescaDalServer then repaints again once the server
        // has answered.
        disegnaPlugin()
        Plugin.segnaVisti(this)
        rinfrescaDalServer()
        Sblocco.mostraBloccoSeServe(this)
    }

    // Chiede al server lo stato aggiornato e ridisegna; `poi` si chiama alla fine.
    private fun rinfrescaDalServer(poi: (() -> Unit)? = null) {
        // Nothing is fetched while mirroring is running or while the server cannot be reached, but
        // `poi` is still called, so callers can count on it.
        if (MirrorService.inEsecuzione || !Server.cSiArriva(this))
        { poi?.invoke(); return }
        val qui = this
        Thread {
            // A failed update is swallowed, so the screen still repaints from whatever is stored
            // locally and `poi` still runs.
            runCatching { Contributo.aggiorna(qui) }
            runOnUiThread {
                // The activity may have closed while the thread ran. In that case no view is
                // touched and `poi` is not called.
                if (isFinishing || isDestroyed) return@runOnUiThread
                disegnaPlugin()
                // Le novità si segnano viste solo se la schermata è davanti.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                    Plugin.segnaVisti(qui)
                Sblocco.mostraBloccoSeServe(qui)
                poi?.invoke()
            }
        }.start()
    }

    // L'apertura e la chiusura del riquadro, e il suo interruttore.
    private fun preparaRiquadro(r: Riquadro) {
        // One listener is shared by the header, the summary and the settings button, so all three
        // toggle the same panel. The first opening of any panel stores plugin_impostazioni_aperte,
        // and from then on aggiornaAlone stops the pulse.
        val tocco = View.OnClickListener {
            if (gommeSenzaSensori && r.codice == "gomme") return@OnClickListener
            r.aperto = !r.aperto
            if (r.aperto) Preferenze.di(this).edit()
                .putBoolean("plugin_impostazioni_aperte", true).apply()
            mostraFisarmonica(r)
        }
        r.intestazione.setOnClickListener(tocco)
        r.riassunto.setOnClickListener(tocco)
        r.btnImpostazioni.setOnClickListener(tocco)
        // Letto come pulsante dai servizi di accessibilità.
        ViewCompat.setAccessibilityDelegate(r.btnImpostazioni, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Button::class.java.name
            }
        })
        // Set before the listener is attached, so this first value triggers no save or trial.
        r.interruttore.isChecked = Plugin.acceso(this, r.codice)
        // When the user turns on a plugin that has an entry and was never tried, the switch is put
        // back off and a trial is requested instead. avviaProva stores the switch as on only if
        // the trial starts for the same bike. Any other toggle is stored at once, and the panel,
        // the summary, the tyre pairing line, the service and the server state are all updated.
        r.interruttore.setOnCheckedChangeListener { btn, acceso ->
            if (disegnando) return@setOnCheckedChangeListener
            val voce = Plugin.voce(this, r.codice)
            if (acceso && voce != null && Plugin.statoVisto(this, voce) == Plugin.Stato.MAI_PROVATO) {
                disegnando = true; btn.isChecked = false; disegnando = false   // al posto dell'accensione, la prova
                avviaProva(voce, r)
                return@setOnCheckedChangeListener
            }
            Preferenze.di(this).edit().putBoolean(Plugin.chiaveInterruttore(r.codice), acceso).apply()
            dipingiInterruttore(r, acceso)
            if (r == avviso) aggiornaRiassunto()
            if (r == gomme) rigaDaAbbinare()
            avvisaIlServizio(r)
            // Brings the status block up to date with the server after the change. This does
            // nothing while mirroring.
            rinfrescaDalServer()
        }
        // Paints the switch colours and the open or closed body for the first time, before any
        // server data arrives.
        dipingiInterruttore(r, r.interruttore.isChecked)
        mostraFisarmonica(r)
    }


    /**
     * The slider's progress counts steps above minimo() in the current scale. For example, if
     * minimo() were 30 and progress were 20, the threshold would be 50.
     */
    private fun preparaAvvisoVelocita() {
        binding.btnUnitaKm.setOnClickListener { cambiaUnita(miglia = false) }
        binding.btnUnitaMiglia.setOnClickListener { cambiaUnita(miglia = true) }

        binding.seekSoglia.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(barra: SeekBar?, valore: Int, daUtente: Boolean) {
                // The label follows every change, including the ones mostraUnita makes from code.
                scriviSoglia(minimo() + valore)
                // Mentre il dito è sul cursore si scrive soltanto: si salva quando lo si alza.
                if (daUtente && !ditoSulCursore) {
                    // This covers changes that are not made by dragging, such as the keyboard or
                    // accessibility actions, and saves them at once. If the stored scale differs
                    // from the one shown by the buttons, the progress belongs to the old scale, so
                    // the slider is redrawn instead of saving a wrong value.
                    if (scalaCambiata()) mostraUnita() else salvaSoglia(valore)
                }
            }
            override fun onStartTrackingTouch(barra: SeekBar?) { ditoSulCursore = true }
            override fun onStopTrackingTouch(barra: SeekBar?) {
                ditoSulCursore = false
                // With a null bar the progress is taken as 0, which saves the scale's minimum.
                if (scalaCambiata()) mostraUnita() else salvaSoglia(barra?.progress ?: 0)
            }
        })
        mostraUnita()
    }

    // Vero mentre il dito è sul cursore della soglia.
    private var ditoSulCursore = false


    /**
     * Each pressure slider moves in 0.1 bar steps above its own minimum. For example, the front
     * maximum slider starts at 2.4, so progress 3 saves 2.7 bar under gomme_ant_max. The paired
     * unit buttons write the same key, gomme_bar or gomme_celsius, with opposite values.
     */
    private fun preparaGomme() {
        cursoreGomme(binding.seekGommeAntMax, binding.txtGommeAntMax, "gomme_ant_max", 2.4)
        cursoreGomme(binding.seekGommeAntMin, binding.txtGommeAntMin, "gomme_ant_min", 1.5)
        cursoreGommeGradi(binding.seekGommeAntTemp, binding.txtGommeAntTemp, "gomme_ant_temp")
        cursoreGomme(binding.seekGommePostMax, binding.txtGommePostMax, "gomme_post_max", 2.5)
        cursoreGomme(binding.seekGommePostMin, binding.txtGommePostMin, "gomme_post_min", 1.6)
        cursoreGommeGradi(binding.seekGommePostTemp, binding.txtGommePostTemp, "gomme_post_temp")
        binding.btnGommeBar.setOnClickListener { cambiaUnitaGomme("gomme_bar", true) }
        binding.btnGommePsi.setOnClickListener { cambiaUnitaGomme("gomme_bar", false) }
        binding.btnGommeCelsius.setOnClickListener { cambiaUnitaGomme("gomme_celsius", true) }
        binding.btnGommeFahrenheit.setOnClickListener { cambiaUnitaGomme("gomme_celsius", false) }
        // What the button does depends on the state last drawn by disegnaAbbinamento.
        binding.btnGommeAbbina.setOnClickListener {
            when (abbinamentoDisegnato) {
                StatoAbbinamento.PERMESSO -> chiediPosizionePerLeGomme()
                StatoAbbinamento.POSIZIONE ->
                    runCatching { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                StatoAbbinamento.DA_FARE -> apriAbbinamento()
                else -> {}
            }
        }
        binding.btnGommeRifai.setOnClickListener { apriAbbinamento() }
        mostraGommeAdesso()
    }

    // Un cursore di pressione: un passo vale un decimo di bar sopra il minimo.
    private fun cursoreGomme(barra: SeekBar, scritta: TextView, chiave: String, minimoBar: Double) {
        // Pressures are always stored in bar, whatever unit is shown. mettiCursore turns the
        // stored value back into slider steps.
        cursoreGommeCheSalva(barra,
            { scriviPressioneGomme(scritta, minimoBar + it / 10.0) },
            { Preferenze.di(this).edit().putFloat(chiave, (minimoBar + it / 10.0).toFloat()).apply() })
    }

    // Un cursore di temperatura: un passo vale un grado sopra GOMME_TEMP_MINIMA.
    private fun cursoreGommeGradi(barra: SeekBar, scritta: TextView, chiave: String) {
        // Example: with GOMME_TEMP_MINIMA at 60, progress 15 saves 75 under the given key.
        cursoreGommeCheSalva(barra,
            { scriviTemperaturaGomme(scritta, it + GOMME_TEMP_MINIMA) },
            { Preferenze.di(this).edit().putInt(chiave, it + GOMME_TEMP_MINIMA).apply() })
    }

    /**
     * While dragging, only the label changes. When the finger lifts, the value is saved, the
     * sensor settings are reloaded and the service is told, in that order, so the service reads
     * the new value.
     */
    private fun cursoreGommeCheSalva(barra: SeekBar, scrivi: (Int) -> Unit, salva: (Int) -> Unit) {
        barra.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(barra: SeekBar?, valore: Int, daUtente: Boolean) {
                scrivi(valore)
            }
            override fun onStartTrackingTouch(barra: SeekBar?) {}
            override fun onStopTrackingTouch(barra: SeekBar?) {
                salva(barra?.progress ?: 0)
                SensoriPneumatici.ricarica(this@ImpostazioniActivity)
                avvisaIlServizio(gomme)
            }
        })
    }

    /**
     * Bar is shown with one decimal in the default locale's format. PSI is worked out by dividing
     * bar by SensoriPneumatici.PSI_IN_BAR and rounding to a whole number.
     */
    private fun scriviPressioneGomme(scritta: TextView, bar: Double) {
        scritta.text = if (SensoriPneumatici.inBar())
            getString(R.string.gomme_valore_bar, String.format(Locale.getDefault(), "%.1f", bar))
        else
            getString(R.string.gomme_valore_psi, Math.round(bar / SensoriPneumatici.PSI_IN_BAR).toString())
    }

    /**
     * The value is stored in degrees on the Celsius-side scale and converted with gradiNellUnita
     * only for display.
     */
    private fun scriviTemperaturaGomme(scritta: TextView, gradi: Int) {
        scritta.text = if (SensoriPneumatici.inCelsius())
            getString(R.string.gomme_valore_celsius, gradi)
        else
            getString(R.string.gomme_valore_fahrenheit, SensoriPneumatici.gradiNellUnita(gradi))
    }

    private fun cambiaUnitaGomme(chiave: String, valore: Boolean) {
        val preferenze = Preferenze.di(this)
        // A missing preference counts as true, so bar and Celsius are the defaults. Tapping the
        // unit that is already selected does nothing.
        if (preferenze.getBoolean(chiave, true) == valore) return
        preferenze.edit().putBoolean(chiave, valore).apply()
        SensoriPneumatici.ricarica(this)
        avvisaIlServizio(gomme)
        mostraGommeAdesso()
    }

    /**
     * Reloads SensoriPneumatici before reading the units, then redraws the unit buttons, the six
     * sliders, the battery lines, the legend, the sensorless-model notice and the pairing card.
     * The defaults used here match the minimums in preparaGomme, so a missing value puts its
     * slider at step 0.
     */
    private fun mostraGommeAdesso() {
        SensoriPneumatici.ricarica(this)
        val preferenze = Preferenze.di(this)
        val inBar = SensoriPneumatici.inBar()
        val inCelsius = SensoriPneumatici.inCelsius()
        binding.btnGommeBar.isSelected = inBar
        binding.btnGommePsi.isSelected = !inBar
        binding.btnGommeCelsius.isSelected = inCelsius
        binding.btnGommeFahrenheit.isSelected = !inCelsius
        mettiCursore(binding.seekGommeAntMax, binding.txtGommeAntMax, preferenze.getFloat("gomme_ant_max", 2.4f), 2.4)
        mettiCursore(binding.seekGommeAntMin, binding.txtGommeAntMin, preferenze.getFloat("gomme_ant_min", 1.5f), 1.5)
        mettiCursore(binding.seekGommePostMax, binding.txtGommePostMax, preferenze.getFloat("gomme_post_max", 2.5f), 2.5)
        mettiCursore(binding.seekGommePostMin, binding.txtGommePostMin, preferenze.getFloat("gomme_post_min", 1.6f), 1.6)
        mettiCursoreGradi(binding.seekGommeAntTemp, binding.txtGommeAntTemp,
            preferenze.getInt("gomme_ant_temp", GOMME_TEMP_MINIMA))
        mettiCursoreGradi(binding.seekGommePostTemp, binding.txtGommePostTemp,
            preferenze.getInt("gomme_post_temp", GOMME_TEMP_MINIMA))
        scriviBatteria(SensoriPneumatici.Ruota.ANTERIORE, binding.txtGommeVoltAnteriore, binding.txtGommeQuandoAnteriore)
        scriviBatteria(SensoriPneumatici.Ruota.POSTERIORE, binding.txtGommeVoltPosteriore, binding.txtGommeQuandoPosteriore)
        disegnaLegendaGomme()
        avvisoDelleGomme()
        disegnaAbbinamento()
        rigaDaAbbinare()
    }

    private fun mettiCursore(barra: SeekBar, scritta: TextView, salvato: Float, minimoBar: Double) {
        // Rounding absorbs float error. For example, a stored 2.7f with a minimum of 2.4 gives
        // 3.0000001 before rounding, so 3 steps, shown as 2.7. Values outside the slider's range
        // are clamped to its ends.
        val passi = Math.round((salvato - minimoBar) * 10).toInt().coerceIn(0, barra.max)
        barra.progress = passi
        scriviPressioneGomme(scritta, minimoBar + passi / 10.0)
    }

    private fun mettiCursoreGradi(barra: SeekBar, scritta: TextView, salvato: Int) {
        // Example: a stored 75 with a minimum of 60 gives 15 steps. A missing value gives step 0.
        val passi = (salvato - GOMME_TEMP_MINIMA).coerceIn(0, barra.max)
        barra.progress = passi
        scriviTemperaturaGomme(scritta, passi + GOMME_TEMP_MINIMA)
    }

    private fun scriviBatteria(ruota: SensoriPneumatici.Ruota, valore: TextView, quando: TextView) {
        val batteria = SensoriPneumatici.batteria(this, ruota)
        // With no battery reading, a placeholder is shown and the "last seen" line is hidden.
        if (batteria == null) {
            valore.setText(R.string.gomme_widget_vuoto)
            quando.visibility = View.GONE
            return
        }
        valore.text = getString(R.string.gomme_batteria_volt,
            String.format(Locale.getDefault(), "%.1f", batteria.volt))
        quando.text = getString(R.string.gomme_batteria_ultimo, tempoFa(batteria.quando))
        quando.visibility = View.VISIBLE
    }

    // "Adesso", "N minuti/ore/giorni fa" nella lingua delle risorse.
    private fun tempoFa(quando: Long): String {
        // The phrase follows the language the resources are written in, not the device locale. If
        // that lookup fails, Italian is used.
        val lingua = runCatching { Locale.forLanguageTag(getString(R.string.lingua_delle_risorse)) }.getOrNull()
        val formato = RelativeDateTimeFormatter.getInstance(ULocale.forLocale(lingua ?: Locale.ITALIAN))
        // Clamped at zero, so a time in the future shows as "now". Integer division rounds down:
        // 150 minutes gives 2 hours, and 3000 minutes gives 2 days.
        val minuti = ((System.currentTimeMillis() - quando) / 60000L).coerceAtLeast(0L)
        val passato = RelativeDateTimeFormatter.Direction.LAST
        return when {
            minuti < 1L -> formato.format(RelativeDateTimeFormatter.Direction.PLAIN,
                RelativeDateTimeFormatter.AbsoluteUnit.NOW)
            minuti < 60L -> formato.format(minuti.toDouble(), passato,
                RelativeDateTimeFormatter.RelativeUnit.MINUTES)
            minuti < 1440L -> formato.format((minuti / 60).toDouble(), passato,
                RelativeDateTimeFormatter.RelativeUnit.HOURS)
            else -> formato.format((minuti / 1440).toDouble(), passato,
                RelativeDateTimeFormatter.RelativeUnit.DAYS)
        }
    }

    // La legenda delle gomme: gli stessi riquadri del quadro, con valori d'esempio.
    private fun disegnaLegendaGomme() {
        // The sample legend draws the same widgets as the real display, in the chosen units.
        // Temperatures go through gradiNellUnita just like real readings, and the empty variant
        // passes null values.
        val unitaPressione = getString(if (SensoriPneumatici.inBar()) R.string.gomme_widget_bar
            else R.string.gomme_widget_psi)
        val unitaGradi = getString(if (SensoriPneumatici.inCelsius()) R.string.gomme_widget_celsius
            else R.string.gomme_widget_fahrenheit)

        fun pressione(bar: Double): String =
            if (SensoriPneumatici.inBar()) String.format(Locale.getDefault(), "%.1f", bar)
            else Math.round(bar / SensoriPneumatici.PSI_IN_BAR).toString()

        fun gradi(temp: Int): String =
            String.format(Locale.getDefault(), "%d", SensoriPneumatici.gradiNellUnita(temp))

        fun riga(bar: Double, temp: Int, allarme: Boolean = false) =
            RiquadroGomme.Riga(pressione(bar), unitaPressione, allarme, gradi(temp), unitaGradi, false)

        val vuota = RiquadroGomme.Riga(null, unitaPressione, false, null, unitaGradi, false)
        // All four legend views are set to the widget's own width first, so the samples are drawn
        // at the size they have on the display.
        val larghezzaDp = RiquadroGomme.larghezzaDp(this)
        larghezzaLegende(larghezzaDp, binding.legendaGommeValore.root, binding.legendaGommeAllarme.root,
            binding.legendaGommeVecchio.root, binding.legendaGommeVuoto.root)
        RiquadroGomme.dipingi(binding.legendaGommeValore.root, riga(1.4, 24), riga(2.5, 74), false, false)
        RiquadroGomme.dipingi(binding.legendaGommeAllarme.root, riga(1.4, 24, true), riga(2.5, 74), false, true)
        RiquadroGomme.dipingi(binding.legendaGommeVecchio.root, riga(1.4, 24), riga(2.5, 74), true, false)
        RiquadroGomme.dipingi(binding.legendaGommeVuoto.root, vuota, vuota, false, false)
        // The fuel legend is redrawn here too, so a single call refreshes both legends.
        disegnaLegendaBenzina()
    }

    // Ricalcola la misura del titolo ogni volta che cambia la larghezza della sua fascia.
    private fun titoloSuUnaRiga(titolo: TextView) {
        // The title's parent must be a ViewGroup. The listener reacts only when the width changes,
        // so layouts that only change the height do not remeasure the title.
        val fascia = titolo.parent as ViewGroup
        fascia.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) adattaTitolo(titolo, fascia)
        }
    }

    // Il titolo si rimpicciolisce finché sta su una riga; se non ci sta nemmeno
    // alla misura minima, passa a due righe partendo da TITOLO_DUE_RIGHE_SP.
    private fun adattaTitolo(titolo: TextView, fascia: ViewGroup) {
        // The width left for the title is the strip's width minus its padding and minus the first
        // child's width and horizontal margins.
        val primo = fascia.getChildAt(0)
        val margini = primo.layoutParams as ViewGroup.MarginLayoutParams
        val largo = fascia.width - fascia.paddingLeft - fascia.paddingRight - primo.width -
            margini.leftMargin - margini.rightMargin
        // Before the first real layout the width may be zero or less, and then there is nothing to
        // measure.
        if (largo <= 0) return
        // The upper-case text is measured, using the casing rules of the configuration's first
        // locale.
        val testo = titolo.text.toString().uppercase(resources.configuration.locales[0])
        // A copy of the paint, so that trying sizes does not resize the view itself.
        val pennello = TextPaint(titolo.paint)
        val metriche = resources.displayMetrics
        var sp = TITOLO_SP
        var sta = false
        // Shrinks in 0.5 sp steps from TITOLO_SP. If the text first fits at 14 sp, the result is
        // one line at 14 sp. If it does not fit even at TITOLO_MINIMO_SP, the loop ends with sta
        // still false.
        while (true) {
            pennello.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metriche)
            if (pennello.measureText(testo) <= largo) { sta = true; break }
            if (sp <= TITOLO_MINIMO_SP) break
            sp -= 0.5f
        }
        val righe = if (sta) 1 else 2
        if (!sta) {
            sp = TITOLO_DUE_RIGHE_SP
            // In two-line mode the size drops from TITOLO_DUE_RIGHE_SP until the laid-out text
            // takes two lines or fewer. If it never does, the loop ends at TITOLO_MINIMO_SP
            // without a final check.
            while (sp > TITOLO_MINIMO_SP) {
                pennello.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metriche)
                if (righeDelTitolo(testo, pennello, largo, titolo) <= 2) break
                sp -= 0.5f
            }
        }
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metriche)
        // The view is changed only when its size or line count would differ. This stops
        // setTextSize from starting another measuring round for nothing. The change is posted so
        // it happens after the current layout pass.
        if (titolo.textSize != px || titolo.maxLines != righe) {
            val finale = sp
            fascia.post {
                titolo.maxLines = righe
                titolo.setTextSize(TypedValue.COMPLEX_UNIT_SP, finale)
            }
        }
    }

    /**
     * Builds a StaticLayout with the TextView's own break strategy, hyphenation and padding, so
     * the line count matches what the view would show. setUseBoundsForWidth exists only from API
     * 35.
     */
    private fun righeDelTitolo(testo: String, pennello: TextPaint, largo: Int, titolo: TextView): Int {
        val builder = StaticLayout.Builder.obtain(testo, 0, testo.length, pennello, largo)
            .setBreakStrategy(titolo.breakStrategy)
            .setHyphenationFrequency(titolo.hyphenationFrequency)
            .setIncludePad(titolo.includeFontPadding)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            builder.setUseBoundsForWidth(titolo.useBoundsForWidth)
        return builder.build().lineCount
    }

    // Sulle moto senza sensori delle gomme il riquadro mostra solo l'avviso.
    private fun avvisoDelleGomme() {
        // Everything is made visible and the accordion state is reapplied first, so switching from
        // a sensorless model back to a normal one restores the panel. The branch below then hides
        // what a sensorless model does not need, including a body that mostraFisarmonica had just
        // shown.
        val senzaSensori = SensoriPneumatici.modelloSenzaSensori(ModelloMoto.codice(this))
        gommeSenzaSensori = false
        binding.txtAvvisoGommeTitolo.visibility = View.VISIBLE
        binding.rigaInterruttoreGomme.visibility = View.VISIBLE
        gomme.interruttore.visibility = View.VISIBLE
        gomme.txtStato.visibility = View.VISIBLE
        gomme.stato.root.visibility = View.VISIBLE
        binding.txtRiassuntoGomme.visibility = View.VISIBLE
        mostraFisarmonica(gomme)
        if (senzaSensori) {
            gommeSenzaSensori = true
            binding.txtAvvisoGommeTitolo.setText(R.string.gomme_rally_titolo)
            binding.txtAvvisoGommeTesto.setText(R.string.gomme_rally_testo)
            binding.avvisoGomme.visibility = View.VISIBLE
            binding.corniceGomme.visibility = View.GONE
            binding.corpoGomme.visibility = View.GONE
            gomme.stato.root.visibility = View.GONE
            gomme.interruttore.visibility = View.GONE
            gomme.txtStato.visibility = View.GONE
            binding.rigaInterruttoreGomme.visibility = View.GONE
            binding.txtRiassuntoGomme.visibility = View.GONE
            return
        }
        binding.avvisoGomme.visibility = View.GONE
        binding.corniceGomme.visibility = View.VISIBLE
    }

    /**
     * The states are checked in order. No bike chosen comes first. Before Android 12, the missing
     * permission and location turned off come next. Then a fully paired display, then both
     * sensors, and otherwise pairing still to do. For example, on Android 11 without the
     * permission the card shows PERMESSO even when sensors are already saved.
     */
    private fun disegnaAbbinamento() {
        val abbinamento = SensoriPneumatici.abbinamentoSalvato(this)
        // Prima di Android 12 la ricerca dei sensori chiede il permesso di posizione e la posizione accesa.
        val vecchio = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        val stato = when {
            CodiceMoto.di(this) == null -> StatoAbbinamento.SCEGLI_MOTO
            vecchio && !SensoriPneumatici.permessoDellaRicerca(this) -> StatoAbbinamento.PERMESSO
            vecchio && !posizioneAccesa() -> StatoAbbinamento.POSIZIONE
            abbinamento.displayAnteriore != null && abbinamento.displayPosteriore != null -> StatoAbbinamento.DISPLAY
            abbinamento.anteriore != null && abbinamento.posteriore != null -> StatoAbbinamento.FATTO
            else -> StatoAbbinamento.DA_FARE
        }
        // Stored so that the pair button's click knows which action fits what is on screen.
        abbinamentoDisegnato = stato
        // If the permission was granted outside this screen, the stored refusal is cleared here.
        if (vecchio && SensoriPneumatici.permessoDellaRicerca(this)) dimenticaIlRifiuto()
        // The Android release goes into the explanation text. An empty string is used if it is
        // null.
        val versione = Build.VERSION.RELEASE ?: ""

        fun testo(s: String) {
            binding.txtGommeAbbinamento.text = s
            binding.txtGommeAbbinamento.visibility = View.VISIBLE
        }

        fun serveQualcosa(titolo: Int, spiegazione: Int, pulsante: Int) {
            binding.txtGommePermessoTitolo.setText(titolo)
            binding.txtGommePermessoTesto.text = getString(spiegazione, versione)
            binding.avvisoGommePermesso.visibility = View.VISIBLE
            binding.btnGommeAbbina.setText(pulsante)
            binding.btnGommeAbbina.visibility = View.VISIBLE
        }

        fun sensori(a: SensoriPneumatici.Abbinamento) {
            binding.txtGommeSensoreAnteriore.text = a.anteriore ?: getString(R.string.gomme_widget_vuoto)
            binding.txtGommeSensorePosteriore.text = a.posteriore ?: getString(R.string.gomme_widget_vuoto)
            binding.riquadroGommeSensori.visibility = View.VISIBLE
        }

        // Every optional part is hidden first, so each state shows only its own parts.
        for (v in listOf<View>(binding.txtGommeAbbinamento, binding.riquadroGommeSensori,
            binding.txtGommeSoloQuesti, binding.avvisoGommePermesso, binding.btnGommeAbbina,
            binding.btnGommeRifai)) v.visibility = View.GONE
        when (stato) {
            StatoAbbinamento.PERMESSO -> serveQualcosa(R.string.gomme_permesso_titolo,
                R.string.gomme_permesso_testo, R.string.gomme_permesso_pulsante)
            StatoAbbinamento.POSIZIONE -> serveQualcosa(R.string.gomme_posizione_titolo,
                R.string.gomme_posizione_testo, R.string.gomme_posizione_pulsante)
            StatoAbbinamento.DA_FARE -> {
                testo(getString(R.string.gomme_abbinamento_da_fare))
                binding.btnGommeAbbina.setText(R.string.gomme_abbina_pulsante)
                binding.btnGommeAbbina.visibility = View.VISIBLE
            }
            StatoAbbinamento.SCEGLI_MOTO -> testo(getString(R.string.plugin_scegli_moto))
            StatoAbbinamento.DISPLAY -> {
                testo(getString(R.string.gomme_abbinamento_display))
                sensori(abbinamento)
            }
            StatoAbbinamento.FATTO -> {
                sensori(abbinamento)
                binding.txtGommeSoloQuesti.visibility = View.VISIBLE
                binding.btnGommeRifai.visibility = View.VISIBLE
            }
        }
    }

    private fun posizioneAccesa(): Boolean = SensoriPneumatici.posizioneAccesa(this)

    // La riga "da abbinare" si vede col plugin gomme acceso e nessun sensore abbinato.
    private fun rigaDaAbbinare() {
        val abbinamento = SensoriPneumatici.abbinamentoSalvato(this)
        // Shown only when the model has sensors, neither wheel is paired, the tyre plugin is
        // switched on and Plugin.puoFunzionare allows it.
        val mostra = !gommeSenzaSensori && abbinamento.anteriore == null && abbinamento.posteriore == null &&
            Plugin.acceso(this, "gomme") && Plugin.puoFunzionare(this, "gomme")
        binding.txtGommeDaAbbinare.visibility = if (mostra) View.VISIBLE else View.GONE
    }

    private fun apriAbbinamento() {
        // If the pairing screen cannot be started, the failure is swallowed.
        runCatching { startActivity(Intent(this, AbbinamentoSensoriActivity::class.java)) }
    }

    // Il permesso è stato negato per sempre: si propone la scheda dell'app.
    private fun posizioneNegataPerSempre() {
        EventLog.warn(R.string.log_ui_permesso_niente_domanda)
        val builder = AlertDialog.Builder(this)
        // The message sits in a scrolling view, so long text stays readable above the buttons.
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.gomme_permesso_niente_domanda))
        val dialogo = builder.setView(tetto)
            .setPositiveButton(R.string.btn_apri_scheda_app) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"))
                runCatching { startActivity(intent) }
                    .onFailure { EventLog.warn(R.string.log_ui_schermata_non_apribile) }
            }
            .setNegativeButton(R.string.permessi_non_ora, null)
            .show()
        // Called after show(), because AlertDialog creates its buttons only when it is shown.
        tetto.lasciaSpazioAiPulsanti(dialogo.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    private fun chiediPosizionePerLeGomme() {
        // From Android 12 the tyre sensor search needs no location permission, so nothing is
        // asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
        // Stores the refusal before launching, while the system still offers a rationale. The
        // callback needs this flag to tell a permanent refusal from a first one.
        ricordaSeRifiutato()
        runCatching { permessoPosizione.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
    }

    // Segna il rifiuto finché il sistema propone ancora la spiegazione del permesso.
    private fun ricordaSeRifiutato(): Boolean {
        // Only ever sets the flag and never clears it. The return value tells the caller whether
        // the system would still explain the permission.
        val spiega = ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.ACCESS_FINE_LOCATION)
        if (spiega) Preferenze.di(this).edit().putBoolean("gomme_posizione_rifiutata", true).apply()
        return spiega
    }

    private fun dimenticaIlRifiuto() {
        val preferenze = Preferenze.di(this)
        // Writes only when the flag is set, so no extra edits are made.
        if (preferenze.getBoolean("gomme_posizione_rifiutata", false))
            preferenze.edit().putBoolean("gomme_posizione_rifiutata", false).apply()
    }


    private fun preparaBenzina() {
        binding.btnBenzinaKm.setOnClickListener { cambiaUnitaBenzina(miglia = false) }
        binding.btnBenzinaMiglia.setOnClickListener { cambiaUnitaBenzina(miglia = true) }
        mostraUnitaBenzina()
    }

    // La legenda della benzina, con un'autonomia d'esempio.
    private fun disegnaLegendaBenzina() {
        // A sample range of 146 in the chosen unit. The three legend views show a value, a
        // calculation in progress and an old value.
        val valore = getString(if (AutonomiaBenzina.inMiglia(this)) R.string.benzina_widget_valore_miglia
            else R.string.benzina_widget_valore_km, 146)
        val larghezzaDp = RiquadroBenzina.larghezzaDp(this)
        larghezzaLegende(larghezzaDp, binding.legendaBenzinaValore.root, binding.legendaBenzinaCalcolo.root,
            binding.legendaBenzinaVecchio.root)
        RiquadroBenzina.dipingi(binding.legendaBenzinaValore.root, valore, 146.toString(), false, larghezzaDp)
        RiquadroBenzina.dipingi(binding.legendaBenzinaCalcolo.root, getString(R.string.benzina_widget_in_calcolo),
            null, false, larghezzaDp)
        RiquadroBenzina.dipingi(binding.legendaBenzinaVecchio.root, valore, 146.toString(), true, larghezzaDp)
    }

    private fun larghezzaLegende(largoDp: Int, vararg viste: View) {
        // dp are turned into pixels with the display density and rounded. For example, 120 dp at
        // density 2.625 gives 315 px. A view is given new layout params only when the width
        // changes, because assigning them asks for a new layout.
        val largo = Math.round(largoDp * resources.displayMetrics.density)
        for (vista in viste) {
            val parametri = vista.layoutParams
            if (parametri != null && parametri.width != largo) {
                parametri.width = largo
                vista.layoutParams = parametri
            }
        }
    }

    private fun cambiaUnitaBenzina(miglia: Boolean) {
        if (miglia == AutonomiaBenzina.inMiglia(this)) return
        // Once benzina_miglia exists, the fuel range no longer follows the speed alert's scale;
        // cambiaUnita checks for this key.
        Preferenze.di(this).edit().putBoolean("benzina_miglia", miglia).apply()
        mostraUnitaBenzina()
        avvisaIlServizio(benzina)
    }

    private fun mostraUnitaBenzina() {
        val miglia = AutonomiaBenzina.inMiglia(this)
        binding.btnBenzinaKm.isSelected = !miglia
        binding.btnBenzinaMiglia.isSelected = miglia
        disegnaLegendaBenzina()
    }

    /**
     * An open panel shows its body, turns the arrow 180 degrees and changes the button text to
     * "close". The speed alert's summary and the halos are refreshed too.
     */
    private fun mostraFisarmonica(r: Riquadro) {
        r.corpo.visibility = if (r.aperto) View.VISIBLE else View.GONE
        r.freccia.rotation = if (r.aperto) 180f else 0f
        r.txtImpostazioni.setText(if (r.aperto) R.string.plugin_impostazioni_chiudi
            else R.string.plugin_impostazioni_apri)
        if (r == avviso) aggiornaRiassunto()
        aggiornaAlone()
    }

    // Finché nessun riquadro è mai stato aperto, l'alone dei riquadri chiusi pulsa.
    private fun aggiornaAlone() {
        // Returns until all three panels have been assigned, because the filters below read every
        // one of them.
        if (!::avviso.isInitialized || !::benzina.isInitialized || !::gomme.isInitialized) return
        val giaAperte = Preferenze.di(this).getBoolean("plugin_impostazioni_aperte", false)
        // Until some panel has been opened, the closed panels pulse while the screen is in front.
        // Once any panel has been opened, every halo stays at ALONE_FERMO. Panels that are not
        // pulsing get a steady alpha: ALONE_FERMO if they are open or some panel was ever opened,
        // ALONE_PIENO otherwise.
        val pulsanti = if (!giaAperte && inPrimoPiano) riquadri.filter { !it.aperto } else emptyList()
        for (r in riquadri.filter { it !in pulsanti })
            r.alone.alpha = if (giaAperte || r.aperto) ALONE_FERMO else ALONE_PIENO
        alonePulsanti = pulsanti
        if (pulsanti.isEmpty()) {
            pulsazione?.cancel()
            pulsazione = null
            return
        }
        // When the system has animations turned off, the pulsing panels are simply set to full
        // alpha.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            for (r in pulsanti) r.alone.alpha = ALONE_PIENO
            return
        }
        // An animator is already running, and it picks up the new alonePulsanti list on its next
        // frame.
        if (pulsazione != null) return
        // Each half beat lasts MEZZO_BATTITO_MS and then reverses. With INFINITE repeats, one full
        // pulse takes twice that time.
        val animatore = ValueAnimator.ofInt(ALONE_MINIMO, ALONE_PIENO)
        animatore.duration = MEZZO_BATTITO_MS
        animatore.repeatMode = ValueAnimator.REVERSE
        animatore.repeatCount = ValueAnimator.INFINITE
        animatore.addUpdateListener { v ->
            for (r in alonePulsanti) r.alone.alpha = v.animatedValue as Int
        }
        animatore.start()
        pulsazione = animatore
    }

    private fun aggiornaRiassunto() {
        val voce = Plugin.voce(this, "velocita")
        binding.txtRiassuntoAvviso.text =
            if (voce != null && Plugin.statoVisto(this, voce) == Plugin.Stato.MAI_PROVATO)
                getString(R.string.avviso_vel_descrizione_breve)
            else
                getString(R.string.avviso_vel_riassunto, sogliaScelta(), unitaScritta())
    }

    private companion object {
        const val MEZZO_BATTITO_MS = 750L
        /**
         * Alpha values on the drawable's 0 to 255 scale, used for the panel halos.
         */
        const val ALONE_FERMO = 0x59
        const val ALONE_PIENO = 0xFF
        const val ALONE_MINIMO = 38
        const val TRACCIA_GRIGIA_ALFA = 89          // la traccia dell'interruttore disabilitato
        const val GOMME_TEMP_MINIMA = 60            // il primo passo dei cursori di temperatura

        const val TITOLO_SP = 17f          // la misura del titolo di un riquadro, quando ci sta
        const val TITOLO_MINIMO_SP = 6f    // sotto non si scende
        const val TITOLO_DUE_RIGHE_SP = 9f // la misura da cui si parte a due righe
    }

    @Volatile private var sbloccoInVolo = false
    private var pulsazione: ValueAnimator? = null
    private var inPrimoPiano = false
    private var abbinamentoDisegnato: StatoAbbinamento = StatoAbbinamento.DA_FARE
    private var tendinaMenu: PopupWindow? = null   // il menu aperto, se c'è

    /**
     * The scale and its limits are read from preferences on each call, so they never lag behind a
     * change.
     */
    private fun inMiglia(): Boolean = Preferenze.di(this).getBoolean("avviso_vel_miglia", false)
    private fun minimo() = if (inMiglia()) AvvisoVelocita.SOGLIA_MINIMA_MIGLIA else AvvisoVelocita.SOGLIA_MINIMA  // nella scala corrente
    private fun massimo() = if (inMiglia()) AvvisoVelocita.SOGLIA_MASSIMA_MIGLIA else AvvisoVelocita.SOGLIA_MASSIMA
    private fun unitaScritta(): String =
        getString(if (inMiglia()) R.string.avviso_vel_unita_miglia else R.string.avviso_vel_unita)

    private fun sogliaScelta(): Int {
        val predefinita = if (inMiglia()) AvvisoVelocita.SOGLIA_PREDEFINITA_MIGLIA else AvvisoVelocita.SOGLIA_PREDEFINITA
        // The default depends on the scale. A stored value outside the current range is clamped,
        // so it is shown at the nearest end.
        return Preferenze.di(this).getInt("avviso_vel_soglia", predefinita).coerceIn(minimo(), massimo())
    }

    private fun cambiaUnita(miglia: Boolean) {
        if (miglia == inMiglia()) return
        // La soglia si converte nella nuova scala e si scrive insieme a lei.
        val sogliaScelta = sogliaScelta()
        // Example: 130 km/h becomes 130 / 1.609344 = 80.78, so 81 mph. Going back, 81 × 1.609344 =
        // 130.36, so 130 km/h. The result is clamped to the new scale's range, and both keys go in
        // a single edit.
        val nuova = if (miglia) Math.round(sogliaScelta / 1.609344).toInt().coerceIn(AvvisoVelocita.SOGLIA_MINIMA_MIGLIA, AvvisoVelocita.SOGLIA_MASSIMA_MIGLIA)
                    else Math.round(sogliaScelta * 1.609344).toInt().coerceIn(AvvisoVelocita.SOGLIA_MINIMA, AvvisoVelocita.SOGLIA_MASSIMA)
        Preferenze.di(this).edit()
            .putBoolean("avviso_vel_miglia", miglia)
            .putInt("avviso_vel_soglia", nuova)
            .apply()
        mostraUnita()
        avvisaIlServizio(avviso)
        // La benzina segue questa scala finché non se ne è scelta una sua.
        if (!Preferenze.di(this).contains("benzina_miglia")) {
            mostraUnitaBenzina()
            avvisaIlServizio(benzina)
        }
    }

    private fun mostraUnita() {
        val miglia = inMiglia()
        binding.btnUnitaKm.isSelected = !miglia
        binding.btnUnitaMiglia.isSelected = miglia
        // The maximum is set before the progress, because SeekBar clamps the progress to the
        // current maximum. Setting the progress first could cut a km/h value down to the smaller
        // mph range. These setters report daUtente as false, so the listener only rewrites the
        // label.
        binding.seekSoglia.max = massimo() - minimo()
        binding.seekSoglia.progress = sogliaScelta() - minimo()
        val unita = unitaScritta()
        binding.txtSogliaMinima.text = getString(R.string.avviso_vel_estremo, minimo(), unita)
        binding.txtSogliaMassima.text = getString(R.string.avviso_vel_estremo, massimo(), unita)
        binding.txtCursoreAiuto.text = getString(R.string.avviso_vel_cursore_descrizione, unita)
        scriviSoglia(sogliaScelta())
        aggiornaRiassunto()
    }

    // Vero se la scala salvata non è più quella mostrata dai pulsanti.
    private fun scalaCambiata() = binding.btnUnitaMiglia.isSelected != inMiglia()

    private fun scriviSoglia(valore: Int) {
        binding.txtSoglia.text = getString(R.string.avviso_vel_soglia_valore, valore, unitaScritta())
    }

    private fun salvaSoglia(passiDelCursore: Int) {
        // The stored threshold is minimo() in the current scale plus the slider's steps.
        Preferenze.di(this).edit().putInt("avviso_vel_soglia", minimo() + passiDelCursore).apply()
        aggiornaRiassunto()
        avvisaIlServizio(avviso)
    }


    private fun dipingiInterruttore(r: Riquadro, acceso: Boolean) {
        // A disabled switch uses the dim colour whether it is on or off. Otherwise on is green and
        // off uses the error colour. The status text takes the same colour and says on or off from
        // `acceso` alone.
        val tinta = ContextCompat.getColor(this, when {
            !r.interruttore.isEnabled -> R.color.kf_text_dim
            acceso -> R.color.kf_green
            else -> R.color.kf_error
        })
        r.interruttore.thumbTintList = ColorStateList.valueOf(tinta)
        // Disabilitato, la traccia è la stessa tinta ma trasparente.
        r.interruttore.trackTintList = ColorStateList.valueOf(
            if (r.interruttore.isEnabled) tinta
            else ColorUtils.setAlphaComponent(tinta, TRACCIA_GRIGIA_ALFA))
        r.txtStato.setText(if (acceso) R.string.avviso_vel_stato_attivo else R.string.avviso_vel_stato_spento)
        r.txtStato.setTextColor(tinta)
    }

    // Se il mirroring è in corso, dice al servizio di rileggere le impostazioni del plugin.
    private fun avvisaIlServizio(r: Riquadro, context: Context = this) {
        // Nothing is sent unless mirroring is running. Any code other than benzina and gomme,
        // including velocita, gets the speed alert action. The context parameter lets background
        // threads pass the application context.
        if (!MirrorService.inEsecuzione) return
        val azione = when (r.codice) {
            "benzina" -> "it.bradalia.mirror.PLUGIN_BENZINA"
            "gomme" -> "it.bradalia.mirror.PLUGIN_GOMME"
            else -> "it.bradalia.mirror.AVVISO_VELOCITA"
        }
        runCatching { context.startService(Intent(context, MirrorService::class.java).setAction(azione)) }
    }

    private fun preparaPulsantiDelPlugin(r: Riquadro) {
        // The trial button does nothing for a plugin with no entry.
        r.stato.btnPluginProva.setOnClickListener {
            val voce = Plugin.voce(this, r.codice) ?: return@setOnClickListener
            avviaProva(voce, r)
        }
        r.stato.btnPluginSblocca.setOnClickListener {
            // The message above is cleared first. While mirroring is running, the unlock is
            // refused with a message instead. Sblocco.apriPlugin receives one callback that frees
            // sbloccoInVolo and another that repaints and shows its message above the status.
            if (sbloccoInVolo) return@setOnClickListener
            r.stato.txtPluginMessaggioSopra.visibility = View.GONE
            if (MirrorService.inEsecuzione) {
                EventLog.data(R.string.log_plugin_sblocco_mirroring, r.codice)
                messaggio(r, getString(R.string.plugin_sblocca_mirroring_acceso))
                return@setOnClickListener
            }
            sbloccoInVolo = true
            Sblocco.apriPlugin(this, r.codice, { sbloccoInVolo = false }) { messaggio ->
                disegnaPlugin()
                messaggioSopra(r, messaggio)
            }
        }
        r.stato.btnPluginControlla.setOnClickListener { controllaLoSblocco(r) }
    }

    private fun disegnaPlugin() {
        // Skipped while the finger is on the threshold slider, so a repaint does not make the
        // slider jump under it.
        if (!ditoSulCursore) mostraUnita()
        mostraUnitaBenzina()
        // Un messaggio scritto per uno stato che nel frattempo è cambiato si toglie.
        for (r in riquadri)
            if (r.statoDelMessaggio.let { e -> e != null && e != statoAdesso(r) }) togliMessaggi(r)

        val voci = Plugin.voci(this)
        binding.contenitoreNuovi.removeAllViews()
        val installata = Contributo.versioneInstallata(this)
        var resta = 0
        for (r in riquadri) {
            val voce = voci?.firstOrNull { it.codice == r.codice }
            // A panel is hidden when the list exists but has no entry for it, or when its entry
            // asks for an update and the installed version is lower than versioneMinima. With no
            // list at all, every panel is shown with a null entry.
            val daQuiNonCi = voce != null && voce.aggiornare && installata >= voce.versioneMinima
            if (voci != null && !daQuiNonCi && (voce == null || voce.aggiornare)) {
                r.scheda.visibility = View.GONE; continue
            }
            val dareRoba = if (voci != null) voce else null; r.scheda.visibility = View.VISIBLE
            disegnaStato(r, dareRoba); resta++
        }
        // Without a list nothing more can be drawn, so the "no plugins" text stays hidden.
        if (voci == null) { binding.txtNessunPlugin.visibility = View.GONE; rigaDaAbbinare(); return }

        // I plugin che chiedono una versione dell'app più nuova di quella installata.
        val nuovi = voci.filter { it.versioneMinima > installata && (it.aggiornare || !it.conosciuto) }
        for (voce in nuovi) aggiungiRiquadroNuovo(voce)

        // The "no plugins" text shows only when no panel is visible, no card was added and Plugin
        // reports no discarded entries.
        binding.txtNessunPlugin.visibility = if (resta > 0 || nuovi.isNotEmpty() || Plugin.ciSonoVociScartate(this))
            View.GONE else View.VISIBLE
        rigaDaAbbinare()
    }

    /**
     * Every optional row is hidden and the first row is given back its normal colour first, so
     * each case shows only its own rows.
     */
    private fun disegnaStato(r: Riquadro, dareRoba: Plugin.Voce?) {
        val blocco = r.stato
        for (v in listOf(blocco.txtPluginRiga1, blocco.txtPluginRiga2, blocco.btnPluginProva,
            blocco.btnPluginSblocca, blocco.txtPluginSotto, blocco.txtPluginServeApp, blocco.btnPluginControlla)) v.visibility = View.GONE
        blocco.txtPluginRiga1.setTextColor(ContextCompat.getColor(this, R.color.kf_text))

        val stato = dareRoba?.let { Plugin.statoVisto(this, it) }
        val server = Contributo.stato(this) == Contributo.Stato.ATTIVA

        when {
            dareRoba == null -> {
                // With no entry, the text depends on whether a bike has been chosen.
                if (CodiceMoto.di(this) == null) disegnaStatoRiga2(blocco, getString(R.string.plugin_scegli_moto))
                else disegnaStatoRiga2(blocco, getString(R.string.plugin_non_lo_so_testo))
            }
            stato == Plugin.Stato.MAI_PROVATO -> {
                // The trial button and price line appear only if the entry allows a trial. The
                // plural forms use the counts of trial days and of paid days.
                if (dareRoba.puoProvare) {
                    blocco.btnPluginProva.text = resources.getQuantityString(R.plurals.plugin_prova_gratis, dareRoba.giorniProva, dareRoba.giorniProva)
                    blocco.btnPluginProva.visibility = View.VISIBLE
                    val costa = resources.getQuantityString(R.plurals.plugin_poi_sblocchi, dareRoba.giorni, Plugin.euro(this, dareRoba.prezzoCentesimi), dareRoba.giorni)
                    disegnaStatoSotto(blocco, costa)
                }
            }
            stato == Plugin.Stato.IN_PROVA -> {
                disegnaStatoRiga1(blocco, this, getString(R.string.plugin_prova_finisce, Plugin.data(this, dareRoba.finoAl, false)), R.color.kf_text)
                disegnaStatoCosta(this, blocco, dareRoba)
                if (!server) blocco.txtPluginServeApp.visibility = View.VISIBLE
            }
            stato == Plugin.Stato.ATTIVO && Plugin.perSempre(dareRoba.finoAl) -> {      // senza scadenza: nessuna data
                disegnaStatoRiga1(blocco, this, getString(R.string.plugin_per_sempre), R.color.kf_green)
            }
            stato == Plugin.Stato.ATTIVO -> {
                disegnaStatoRiga1(blocco, this, getString(R.string.plugin_attivo_fino, Plugin.data(this, dareRoba.finoAl, true)), R.color.kf_green)
            }
            stato == Plugin.Stato.REGALO -> {
                disegnaStatoRiga1(blocco, this, getString(R.string.plugin_regalo_fino, Plugin.data(this, dareRoba.finoAl, true)), R.color.kf_green)
                disegnaStatoRiga2(blocco, getString(R.string.plugin_regalo_perche))
            }
            else -> {
                if (!dareRoba.finoAl.isBlank()) {
                    val dataAllarme = when (r.codice) {
                        "benzina" -> R.string.benzina_scaduto_il
                        "gomme" -> R.string.gomme_scaduto_il
                        else -> R.string.plugin_scaduto_il
                    }
                    disegnaStatoRiga1(blocco, this, getString(dataAllarme, Plugin.data(this, dareRoba.finoAl, false)), R.color.kf_error)
                }
                disegnaStatoRiga2(blocco, getString(R.string.plugin_regolazioni_restano))
                if (dareRoba.stato == Plugin.Stato.SCADUTO && dareRoba.puoSbloccare) {
                    blocco.btnPluginSblocca.text = getString(R.string.plugin_sblocca_pulsante, Plugin.euro(this, dareRoba.prezzoCentesimi))
                    blocco.btnPluginSblocca.visibility = View.VISIBLE
                    disegnaStatoSotto(blocco, resources.getQuantityString(R.plurals.plugin_torna_acceso, dareRoba.giorni, dareRoba.giorni))
                    blocco.btnPluginControlla.visibility = View.VISIBLE
                } else {
                    disegnaStatoCosta(this, blocco, dareRoba)
                    if (!server) blocco.txtPluginServeApp.visibility = View.VISIBLE
                }
            }
        }

        val attivo = stato == Plugin.Stato.IN_PROVA || stato == Plugin.Stato.ATTIVO || stato == Plugin.Stato.REGALO
        // The switch is shown as on only when the plugin is usable and the user has switched it
        // on. disegnando hides this change from the listener.
        val acceso = attivo && Plugin.acceso(this, r.codice)
        disegnando = true
        r.interruttore.isChecked = acceso
        disegnando = false
        // Si può toccare se il plugin è attivo o se se ne può avviare la prova.
        r.interruttore.isEnabled = attivo || (stato == Plugin.Stato.MAI_PROVATO && dareRoba != null && dareRoba.puoProvare)
        dipingiInterruttore(r, acceso)
        if (r == avviso) aggiornaRiassunto()
    }

    // Le righe del blocco di stato.
    private fun disegnaStatoRiga1(blocco: BloccoStatoPluginBinding, context: Context, testo: String, colore: Int) {
        blocco.txtPluginRiga1.text = testo
        blocco.txtPluginRiga1.setTextColor(ContextCompat.getColor(context, colore))
        blocco.txtPluginRiga1.visibility = View.VISIBLE
    }
    private fun disegnaStatoRiga2(blocco: BloccoStatoPluginBinding, testo: String) {
        blocco.txtPluginRiga2.text = testo
        blocco.txtPluginRiga2.visibility = View.VISIBLE
    }
    private fun disegnaStatoSotto(blocco: BloccoStatoPluginBinding, testo: String) {
        blocco.txtPluginSotto.text = testo
        blocco.txtPluginSotto.visibility = View.VISIBLE
    }
    // La riga col prezzo e i giorni.
    private fun disegnaStatoCosta(context: Context, blocco: BloccoStatoPluginBinding, voce: Plugin.Voce) =
        disegnaStatoSotto(blocco, context.resources.getQuantityString(R.plurals.plugin_costa, voce.giorni, Plugin.euro(context, voce.prezzoCentesimi), voce.giorni))


    // Chiede al server la prova gratuita del plugin e accende l'interruttore se parte.
    private fun avviaProva(voce: Plugin.Voce, r: Riquadro) {
        // The request is refused while another is running, while mirroring is running and when the
        // server cannot be reached. Each refusal shows a message and is logged.
        if (inVolo) return
        EventLog.data(R.string.log_plugin_prova_chiesta, voce.codice)
        if (MirrorService.inEsecuzione) {
            EventLog.data(R.string.log_plugin_prova_mirroring, voce.codice)
            messaggio(r, getString(R.string.plugin_prova_mirroring_acceso))
            return
        }
        if (!Server.cSiArriva(this)) {
            EventLog.data(R.string.log_plugin_prova_senza_rete, voce.codice)
            messaggio(r, getString(R.string.plugin_prova_senza_rete))
            return
        }
        // The thread uses only the application context for preferences and the service. The values
        // read before the request let it see afterwards whether a new server check happened and
        // whether the bike changed.
        val contesto = applicationContext
        val era = Plugin.ultimoControllo(this)
        val moto = CodiceMoto.di(this)
        inVolo = true; riquadroInVolo = r
        r.stato.txtPluginMessaggioSopra.visibility = View.GONE
        messaggio(r, getString(R.string.plugin_prova_attesa))
        Thread {
            // Runs on the thread, because the call waits for the server.
            val blocchi: List<JSONArray> = Contributo.aggiornaRifacendoSeScartata(contesto, voce.codice, moto)

            // La moto è ancora quella per cui si è chiesta la prova.
            val mottaOra = moto != null && CodiceMoto.di(contesto) == moto

            val voceOra = Plugin.voce(contesto, voce.codice)
            // True only if a server check finished after the request, because ultimoControllo
            // changed.
            val controllato = Plugin.ultimoControllo(contesto) != era
            // Counts only if a check happened for the same bike and the entry no longer reads as
            // never tried.
            val cambiato = voceOra?.takeIf { controllato && mottaOra }
                ?.let { Plugin.statoVisto(contesto, it) }?.takeIf { it != Plugin.Stato.MAI_PROVATO }

            // Il primo stato utile tra i blocchi ricevuti dal server.
            var dalBlocco: Plugin.Stato? = null
            // Takes the first returned block that reports a state other than never tried for this
            // plugin.
            for (blocco in blocchi) {
                val trovato = Plugin.statoNelBlocco(blocco, voce.codice)?.takeIf { it != Plugin.Stato.MAI_PROVATO }
                if (trovato != null) { dalBlocco = trovato; break }
            }
            val funziona = cambiato != null || dalBlocco != null

            if (funziona) {
                // The fresh entry's state wins. Otherwise the state from the block is used, which
                // is why the non-null assertion on dalBlocco holds there.
                val esito = if (cambiato != null) voceOra!!.stato else dalBlocco!!
                EventLog.data(R.string.log_plugin_prova_esito, voce.codice, esito.name.lowercase())
                // The switch is stored as on only for the bike the trial was asked for. If the
                // bike changed in the meantime, the result is only logged.
                if (mottaOra) {
                    Preferenze.di(contesto).edit().putBoolean(Plugin.chiaveInterruttore(voce.codice), true).apply()
                    avvisaIlServizio(r, contesto)
                } else EventLog.data(R.string.log_plugin_prova_altra_moto, voce.codice)
            } else if (!mottaOra) EventLog.data(R.string.log_plugin_prova_fallita_altra_moto, voce.codice)
            else if (controllato) EventLog.data(R.string.log_plugin_prova_fallita_stato, voce.codice, voceOra?.stato?.name?.lowercase() ?: "-")
            else EventLog.data(R.string.log_plugin_prova_fallita, voce.codice)
            runOnUiThread {
                // Cleared before the closing check, so the flags never stay set.
                inVolo = false; riquadroInVolo = null
                if (isFinishing || isDestroyed) return@runOnUiThread
                // On success the waiting message is hidden. On failure a "not started" message
                // replaces it.
                if (funziona) r.stato.txtPluginMessaggio.visibility = View.GONE
                else messaggio(r, getString(R.string.plugin_prova_non_partita))
                disegnaPlugin()
                // La prova risulta solo dal blocco: si rilegge lo stato dal server.
                if (funziona && cambiato == null && mottaOra) rinfrescaDalServer()
            }
        }.start()
    }

    // Rilegge dal server lo stato del plugin dopo uno sblocco.
    private fun controllaLoSblocco(r: Riquadro) {
        if (inVolo) return
        if (MirrorService.inEsecuzione) {
            EventLog.data(R.string.log_plugin_controllo_mirroring, r.codice)
            messaggio(r, getString(R.string.plugin_controlla_mirroring_acceso))
            return
        }
        // With no server, only a message is shown: no log entry, and inVolo is not set.
        if (!Server.cSiArriva(this)) { messaggio(r, getString(R.string.plugin_controlla_senza_rete)); return }
        val contesto = applicationContext
        val era = Plugin.ultimoControllo(this)
        inVolo = true; riquadroInVolo = r
        r.stato.txtPluginMessaggioSopra.visibility = View.GONE
        messaggio(r, getString(R.string.plugin_controlla_attesa))
        Thread {
            Contributo.aggiornaRifacendoSeScartata(contesto)
            // Vero se il server ha risposto.
            val blocco = Plugin.ultimoControllo(contesto) != era
            val voce = Plugin.voce(contesto, r.codice)
            val statoOra = if (voce != null) Plugin.statoVisto(contesto, voce) else null
            // Counts as back on when the plugin reads as active, gift or trial. Then the service
            // is told from the thread.
            val torna = statoOra == Plugin.Stato.ATTIVO || statoOra == Plugin.Stato.REGALO || statoOra == Plugin.Stato.IN_PROVA
            if (blocco) EventLog.data(R.string.log_plugin_controllo, r.codice, voce?.stato?.name?.lowercase() ?: "-")
            else EventLog.data(R.string.log_plugin_controllo_niente, r.codice)
            if (torna) avvisaIlServizio(r, contesto)
            runOnUiThread {
                inVolo = false; riquadroInVolo = null
                if (isFinishing || isDestroyed) return@runOnUiThread
                disegnaPlugin()
                // The checks go in order. A plugin that is back hides the message. A check that
                // never reached the server says so. A plugin still expired says the unlock was not
                // found. Any other state hides the message.
                when {
                    torna -> r.stato.txtPluginMessaggio.visibility = View.GONE
                    !blocco -> messaggio(r, getString(R.string.plugin_controlla_non_riuscito))
                    statoOra == Plugin.Stato.SCADUTO -> messaggio(r, getString(R.string.plugin_controlla_non_trova))
                    else -> r.stato.txtPluginMessaggio.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * Two message slots: the one below the buttons and the one above the status. Both record the
     * plugin state they were written for, through segnaMessaggio.
     */
    private fun messaggio(r: Riquadro, testo: String) {
        r.stato.txtPluginMessaggio.text = testo
        r.stato.txtPluginMessaggio.visibility = View.VISIBLE
        segnaMessaggio(r)
    }
    private fun messaggioSopra(r: Riquadro, testo: String) {
        r.stato.txtPluginMessaggioSopra.text = testo
        r.stato.txtPluginMessaggioSopra.visibility = View.VISIBLE
        segnaMessaggio(r)
    }

    /**
     * Gives "-" when the plugin has no entry. A message written without an entry stays until one
     * appears.
     */
    private fun statoAdesso(r: Riquadro) =
        Plugin.voce(this, r.codice)?.let { Plugin.statoVisto(this, it) }?.name ?: "-"

    private fun segnaMessaggio(r: Riquadro) {
        r.statoDelMessaggio = statoAdesso(r)
        // Remembers whether the screen was in front, so onResume can keep a message that arrived
        // while it was paused.
        r.scrittoInPausa = !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    private fun togliMessaggi(r: Riquadro) {
        // Hides both slots and resets the message's state and pause flag together.
        r.stato.txtPluginMessaggio.visibility = View.GONE
        r.stato.txtPluginMessaggioSopra.visibility = View.GONE
        r.statoDelMessaggio = null
        r.scrittoInPausa = false
    }


    // Un riquadro per un plugin che chiede una versione più nuova dell'app.
    private fun aggiungiRiquadroNuovo(voce: Plugin.Voce) {
        val vista = LayoutInflater.from(this)
            .inflate(R.layout.riquadro_plugin_nuovo, binding.contenitoreNuovi, false)
        val versione = Plugin.versioneScritta(voce.versioneMinima)
        // The three plugins this screen knows get their own titles; any other code gets a generic
        // title.
        vista.findViewById<TextView>(R.id.txtNuovoTitolo).text = when (voce.codice) {
            "velocita" -> getString(R.string.avviso_vel_titolo)
            "gomme" -> getString(R.string.gomme_titolo)
            "benzina" -> getString(R.string.benzina_titolo)
            else -> getString(R.string.plugin_nuovo_titolo)
        }
        // A known plugin shows the version it needs and hides the "not yet" line. An unknown one
        // keeps that line and shows other text with the version.
        if (voce.conosciuto) {
            vista.findViewById<TextView>(R.id.txtNuovoVersione).text = getString(R.string.plugin_serve_versione, versione)
            vista.findViewById<TextView>(R.id.txtNuovoNonAncora).visibility = View.GONE
        } else
            vista.findViewById<TextView>(R.id.txtNuovoVersione).text = getString(R.string.plugin_nuovo_versione, versione)

        vista.findViewById<Button>(R.id.btnNuovoAggiorna).setOnClickListener { apriAggiornamento() }
        binding.contenitoreNuovi.addView(vista)
    }

    // Le note dell'aggiornamento proposto se ce n'è uno, altrimenti il sito.
    private fun apriAggiornamento() {
        // If Sblocco proposes an update version, its release notes are shown instead of the
        // website. A missing browser shows a toast.
        if (Sblocco.versioneProposta(this) != null) { Sblocco.mostraNoteDellAggiornamento(this); return }
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_sito)))) }
            .onFailure { Toast.makeText(this, R.string.contributo_no_browser, Toast.LENGTH_LONG).show() }
    }

    private fun apriMenu(ancora: View) {
        val me = this
        // The popup is kept, so onPause can close it. The entry for this screen does nothing.
        tendinaMenu = MenuTendina.mostra(
            this,
            ancora,
            MenuTendina.Qui.PLUGIN,
            apriPrincipale = { me.tornaAllaSchermataPrincipale() },
            apriPermessi = { me.apriPermessi() },
            apriPlugin = {},                        // si è già qui
            apriSupporto = { me.apriGruppoTelegram() },
            apriLingua = { me.apriSceltaLingua() },
            apriPrecedenti = { me.apriVersioniPrecedenti() },
        )
    }

    private fun apriGruppoTelegram() {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/gruppo_esempio")))
        }.onFailure { Toast.makeText(this, R.string.contributo_no_browser, Toast.LENGTH_LONG).show() }
    }

    private fun apriPermessi() = startActivity(Intent(this, PermessiActivity::class.java))

    private fun apriSceltaLingua() {
        val voci = Lingua.SCELTE
        val nomi = voci.map { "${it.bandiera}  ${it.nome}" }.toTypedArray()
        // -1 when the current language is not in the list, which leaves no item checked.
        val selezionata = voci.indexOfFirst { it.codice == Lingua.corrente(this) }
        AlertDialog.Builder(this)
            .setTitle(R.string.lingua_titolo)
            .setSingleChoiceItems(nomi, selezionata) { dialogo, scelta ->
                dialogo.dismiss()
                val codice = Lingua.SCELTE[scelta].codice
                // Picking the language already in use only closes the dialog.
                if (codice != Lingua.corrente(this)) Lingua.scegli(codice)
            }
            .show()
    }

    private fun apriVersioniPrecedenti() {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_precedenti))))
        }.onFailure {
            Toast.makeText(this, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    private fun tornaAllaSchermataPrincipale() {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the back stack and removes
        // the activities above it. This screen then finishes.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}

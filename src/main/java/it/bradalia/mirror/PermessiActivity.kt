/*
 * Shows the checklist of requirements the app needs, lets the user fix each failing item, and lets
 * them pick the motorbike model. mostraRequisiti rebuilds the whole list from Requisiti.elenco on
 * every resume, after each permission answer and after each model change, so the ticks update when
 * the user comes back from a settings screen. Each failing row's button goes through sistema,
 * which either asks for a runtime permission through chiedi and the permessi launcher or opens
 * settings screens through apri, trying fallbacks in order. The permission callback sorts each
 * refusal by the rationale flag, by earlier recorded refusals and by how long the system dialog
 * stayed open. When asking again would show no dialog, it sends the user to the app details page.
 */
package it.bradalia.mirror

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.PopupWindow
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import it.bradalia.mirror.databinding.ActivityPermessiBinding
import it.bradalia.mirror.databinding.RigaRequisitoBinding

/**
 * Requisiti: un elenco di voci ticchettate, ciascuna col suo "perché" e il suo
 * bottone che, dove può, apre direttamente la schermata giusta.
 */
class PermessiActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or result callback that reads it can run, and every
     * view update below goes through it.
     */
    private lateinit var binding: ActivityPermessiBinding

    /** Quando abbiamo fatto l'ultima domanda di permessi: a risposta avvenuta
     *  serve a misurare quanto tempo è passato. */
    private var domandaPartita = 0L

    /** Il menu a tendina aperto da "⋮", da chiudere quando si lascia la schermata. */
    private var tendinaMenu: PopupWindow? = null

    /** La tendina del modello lancia l'evento anche quando la selezione la
     *  impostiamo noi: conta solo dopo un tocco vero. */
    private var toccataLaTendina = false

    /**
     * Registered as a property initializer, so the launcher exists before the activity is started,
     * as the Activity Result API requires. The map yields one Boolean per answered permission, and
     * the order of checks matters: a grant is handled first, then a refusal the system will still
     * ask about, then one recorded as refused before, and only then the elapsed-time test. For
     * example, a refusal with no rationale and no earlier record gives true at 300 ms after launch
     * but false at 1500 ms.
     */
    private val permessi = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { risposte ->
        val trascorsi = SystemClock.elapsedRealtime() - domandaPartita

        // Per ogni permesso: true se il no va sistemato dalla scheda dell'app.
        val negati = risposte
            .map { (permesso, concesso) ->
                val nome = permesso.substringAfterLast('.')
                if (concesso) {
                    dimenticaIlRifiuto(permesso)
                    false
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permesso)) {
                    ricordaIlRifiuto(permesso)
                    EventLog.data(R.string.log_ui_permesso_negato, nome, trascorsi,
                        EventLog.Res(R.string.log_ui_permesso_negato_chiedera))
                    false
                } else if (rifiutatoPrima(permesso)) {
                    EventLog.data(R.string.log_ui_permesso_negato, nome, trascorsi,
                        EventLog.Res(R.string.log_ui_permesso_negato_prima))
                    true
                } else if (trascorsi >= RISPOSTA_SENZA_DOMANDA_MS) {
                    // La domanda è rimasta a schermo abbastanza: si è tornati indietro.
                    EventLog.data(R.string.log_ui_permesso_negato, nome, trascorsi,
                        EventLog.Res(R.string.log_ui_permesso_negato_indietro))
                    false
                } else {
                    EventLog.data(R.string.log_ui_permesso_negato, nome, trascorsi,
                        EventLog.Res(R.string.log_ui_permesso_negato_veloce))
                    true
                }
            }

        // At most one dialog opens, however many permissions came back true.
        if (negati.any { it }) {
            portaAlleImpostazioniDellApp()
        }

        // The list is refreshed after every answer, so a permission granted here turns its row
        // into a tick at once.
        mostraRequisiti()
    }

    /** Chiede i permessi segnando l'ora della domanda, per misurare poi la risposta. */
    private fun chiedi(permessi: Array<String>) {
        // Requisiti receives every permission of this request before the launch. domandaPartita is
        // taken right before launch, so the elapsed time in the callback covers only the system
        // dialog.
        ricordaIRifiuti(permessi)
        domandaPartita = SystemClock.elapsedRealtime()
        this.permessi.launch(permessi)
    }

    private fun ricordaIRifiuti(quali: Array<String>) {
        Requisiti.ricordaIRifiuti(this, quali)
    }

    private fun ricordaIlRifiuto(permesso: String) {
        Requisiti.ricordaIlRifiuto(this, permesso)
    }

    private fun dimenticaIlRifiuto(permesso: String) {
        Requisiti.dimenticaIlRifiuto(this, permesso)
    }

    private fun rifiutatoPrima(permesso: String): Boolean =
        Requisiti.rifiutatoPrima(this, permesso)

    /** I permessi ora concessi non contano più come rifiutati. */
    private fun dimenticaIRifiutiOraConcessi() {
        // Covers the Bluetooth set plus the notification permission, the ones this screen asks for
        // through chiedi. Each one now granted has its recorded refusal dropped, so a permission
        // granted later from the app details page is no longer reported by rifiutatoPrima.
        for (permesso in Requisiti.PERMESSI_BLUETOOTH + Manifest.permission.POST_NOTIFICATIONS) {
            if (concesso(permesso)) dimenticaIlRifiuto(permesso)
        }
    }

    /** Quando Android non mostra più la domanda, si rimanda alla scheda dell'app. */
    private fun portaAlleImpostazioniDellApp() {
        EventLog.warn(R.string.log_ui_permesso_niente_domanda)
        // The dialog is shown before getButton because an AlertDialog creates its buttons only
        // when shown. The positive button is then handed to lasciaSpazioAiPulsanti, and its click
        // tries the details page for this package first, then the generic one.
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.permessi_niente_domanda))
        tetto.lasciaSpazioAiPulsanti(
            builder.setView(tetto)
                .setPositiveButton(R.string.btn_apri_scheda_app) { _, _ ->
                    apri(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")),
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    )
                }
                .setNegativeButton(R.string.permessi_non_ora, null)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // If the activity is recreated while the permission dialog is open, a lost timestamp would
        // fall back to 0. The elapsed time would then equal the whole uptime, and any unrecorded
        // refusal would look like backing out.
        super.onCreate(savedInstanceState)
        // Se l'activity viene ricreata da Android, conserviamo quando è partita
        // l'ultima domanda.
        domandaPartita = savedInstanceState?.getLong(CHIAVE_DOMANDA, 0L) ?: 0L
        binding = ActivityPermessiBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // La radice va sotto la barra di stato e quella di navigazione → padding dai system inset.
        ViewCompat.setOnApplyWindowInsetsListener(binding.radice) { v, i ->
            val b = i.getInsets(WindowInsetsCompat.Type.systemBars())
            // The insets are returned unconsumed, so child views still receive them.
            v.setPadding(b.left, b.top, b.right, b.bottom)
            i
        }
        // nomePulsantinoScuro yields a string resource id, which is resolved here and formatted
        // into nota_schermo.
        binding.notaSchermo.text = getString(R.string.nota_schermo,
            getString(MirrorService.nomePulsantinoScuro()))

        preparaTendinaModello()

        binding.btnMenu.setOnClickListener { apriMenu(it) }
        binding.btnTornaHome.setOnClickListener { tornaAllaSchermataPrincipale() }
    }

    /** La tendina dei modelli, con in cima la voce «scegli il tuo». */
    private fun preparaTendinaModello() {
        // Position 0 is the placeholder, so spinner positions are SCELTE indexes shifted by one.
        val voci = mutableListOf(getString(R.string.modello_scegli))
        ModelloMoto.SCELTE.forEach { voci.add(getString(it.etichetta)) }

        val adapter = ArrayAdapter(this, R.layout.spinner_item, voci)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        binding.spinnerModello.adapter = adapter

        val salvato = ModelloMoto.codice(this)
        // indexOfFirst returns -1 when no saved code matches any entry of SCELTE, and the spinner
        // then stays on the placeholder. A code matching SCELTE[2] selects position 3.
        val posto = ModelloMoto.SCELTE.indexOfFirst { it.codice == salvato }
        if (posto >= 0) binding.spinnerModello.setSelection(posto + 1)

        // Setting the adapter and calling setSelection can both fire onItemSelected without the
        // user, and this flag lets only a touch-driven selection through. Returning false leaves
        // the touch to the spinner itself, so it still opens.
        binding.spinnerModello.setOnTouchListener { _, _ ->
            toccataLaTendina = true
            false
        }

        binding.spinnerModello.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                if (!toccataLaTendina) return
                // Reset at once, so the next selection made by code is ignored again.
                toccataLaTendina = false
                if (position == 0) {
                    // Si torna al «non ancora scelto».
                    Preferenze.di(this@PermessiActivity)
                        .edit().remove("modello_moto").apply()
                    avvisaIlPluginGomme()
                    mostraRequisiti()
                    return
                }
                // position - 1 maps back into SCELTE. Position 0 returned above, so the index is
                // never negative.
                val scelto = ModelloMoto.SCELTE[position - 1]
                ModelloMoto.scegli(this@PermessiActivity, scelto.codice)
                avvisaIlPluginGomme()
                EventLog.info(R.string.log_ui_modello_scelto, getString(scelto.etichetta))
                mostraRequisiti()
                // Only for the code non_lo_so, and after the list refresh, the help dialog
                // follows.
                if (scelto.codice == "non_lo_so") mostraAiutoModello()
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    /** Per chi non conosce il proprio modello: l'invito al gruppo Telegram. */
    private fun mostraAiutoModello() {
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.modello_telegram_testo))
        tetto.lasciaSpazioAiPulsanti(
            builder.setTitle(R.string.modello_telegram_titolo)
                .setView(tetto)
                .setPositiveButton(R.string.modello_telegram_apri) { _, _ -> apriGruppoTelegram() }
                .setNegativeButton(R.string.permessi_non_ora, null)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Paired with the restore in onCreate under the same CHIAVE_DOMANDA key.
        outState.putLong(CHIAVE_DOMANDA, domandaPartita)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including back from any page that sistema opened, so
        // the rows show the current state.
        mostraRequisiti()
        // Set true here and false in onPause, so the service sees this screen as in front only
        // between the two calls.
        MirrorService.schermataDavanti(this, true)
    }

    override fun onPause() {
        MirrorService.schermataDavanti(this, false)
        // Cleared so that a touch which never produced a selection cannot let a later one made by
        // code through.
        toccataLaTendina = false
        tendinaMenu?.dismiss()
        tendinaMenu = null
        super.onPause()
    }

    private fun apriMenu(ancora: View) {
        // The returned popup is kept so onPause can dismiss it. Opening the menu again replaces
        // the reference.
        tendinaMenu = MenuTendina.mostra(
            this, ancora, MenuTendina.Qui.PERMESSI,
            apriPrincipale  = { tornaAllaSchermataPrincipale() },
            apriPermessi    = { },                       // siamo già qui
            apriPlugin      = { apriImpostazioni() },
            apriSupporto    = { apriGruppoTelegram() },
            apriLingua      = { apriSceltaLingua() },
            apriPrecedenti  = { apriVersioniPrecedenti() }
        )
    }

    private fun tornaAllaSchermataPrincipale() {
        // CLEAR_TOP with SINGLE_TOP brings back a MainActivity already in the task instead of
        // stacking a new one, and finish removes this screen.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    /** Apre le impostazioni, dalla tendina "⋮". */
    private fun apriImpostazioni() {
        startActivity(Intent(this, ImpostazioniActivity::class.java))
    }

    /** Apre nel browser la pagina delle versioni precedenti. */
    private fun apriVersioniPrecedenti() {
        // runCatching turns a missing handler for the VIEW intent into a toast instead of a crash,
        // and the same holds for the group link below.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_precedenti))))
        }.onFailure {
            Toast.makeText(this, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    /** Apre il gruppo Telegram. */
    private fun apriGruppoTelegram() {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://t.me/gruppo_esempio")))
        }.onFailure {
            Toast.makeText(this, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    /** La scelta della lingua, dal menu. */
    private fun apriSceltaLingua() {
        AlertDialog.Builder(this)
            .setTitle(R.string.lingua_titolo)
            .setSingleChoiceItems(
                Lingua.SCELTE.map { "${it.bandiera}  ${it.nome}" }.toTypedArray(),
                Lingua.SCELTE.indexOfFirst { it.codice == Lingua.corrente(this) }
            ) { dialog, posizione ->
                dialog.dismiss()
                val scelta = Lingua.SCELTE[posizione].codice
                // Se è già quella, non si cambia nulla.
                if (scelta != Lingua.corrente(this)) Lingua.scegli(scelta)
            }
            .show()
    }

    private fun mostraRequisiti() {
        dimenticaIRifiutiOraConcessi()

        val elenco = Requisiti.elenco(this)

        // The first matching case wins, in this order: an unmet requirement, a missing model, the
        // network case, then all fine. So a missing model is reported only once every row is
        // ticked.
        binding.txtIntro.setText(when {
            elenco.any { !it.aPosto } -> R.string.permessi_intro
            ModelloMoto.manca(this) -> R.string.status_manca_modello
            Server.reteTolta(this) -> R.string.rete_tolta_titolo
            else -> R.string.permessi_tutto_ok
        })

        // Cleared first because this runs on every resume and answer; without it, rows would pile
        // up.
        binding.elencoRequisiti.removeAllViews()
        elenco.forEach { aggiungiRiga(it) }

        // Rete tolta: una schedina a parte, perché qui il problema non è un
        // permesso che manca. Compare solo quando rileviamo il caso.
        if (Server.reteTolta(this)) {
            binding.cartaReteTolta.visibility = View.VISIBLE
            // The extra path text appears only when Produttori.coloros() is true. The click
            // listener below replaces the one set on the previous refresh.
            binding.txtReteToltaPercorso.isVisible = Produttori.coloros()
            binding.btnReteTolta.setOnClickListener { Produttori.apriSchedaApp(this) }
        } else {
            binding.cartaReteTolta.visibility = View.GONE
        }

        val scheda = Produttori.consiglio(this)
        // When consiglio returns null the card is only hidden; its texts and button are set only
        // for a non-null scheda.
        binding.cartaProduttore.isVisible = scheda != null
        if (scheda != null) {
            binding.txtProduttoreTitolo.text = getString(scheda.titolo, scheda.nome)
            binding.txtProduttoreTesto.setText(scheda.testo)
            binding.btnProduttore.setOnClickListener { Produttori.mostraPassi(this, scheda) }
        }
    }

    /** Da Android 13 gli avvisi si chiedono col popup, finché non sono concessi. */
    private fun avvisiPassanoDalPopup(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !concesso(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * A fresh check on each call, with nothing cached, so the rows and avvisiPassanoDalPopup
     * always see the current grant state.
     */
    private fun concesso(permesso: String): Boolean =
        ContextCompat.checkSelfPermission(this, permesso) == PackageManager.PERMISSION_GRANTED

    private fun aggiungiRiga(stato: StatoRequisito) {
        // Inflated with attachToRoot false, so the row gets layout params from elencoRequisiti,
        // then added at the end explicitly.
        val riga = RigaRequisitoBinding.inflate(LayoutInflater.from(this), binding.elencoRequisiti, false)
        riga.txtTitolo.text = getString(titolo(stato.quale))

        if (stato.aPosto) {
            riga.txtSegno.text = "✓"
            riga.txtSegno.setTextColor(ContextCompat.getColor(this, R.color.kf_ok))
            riga.txtPerche.visibility = View.GONE
            riga.btnSistema.visibility = View.GONE
        } else {
            riga.txtSegno.text = "✗"
            riga.txtSegno.setTextColor(ContextCompat.getColor(this, R.color.kf_error))
            riga.txtPerche.visibility = View.VISIBLE
            // Every perche string is formatted with the dark-button name as its single argument.
            riga.txtPerche.text = getString(perche(stato.quale),
                getString(MirrorService.nomePulsantinoScuro()))
            riga.btnSistema.visibility = View.VISIBLE
            riga.btnSistema.setText(azione(stato.quale))
            riga.btnSistema.setOnClickListener { sistema(stato.quale) }
        }

        binding.elencoRequisiti.addView(riga.root)
    }

    /**
     * This mapping, like azione and perche, is a when expression with no else branch, so a new
     * Requisito value will not compile until it gets a branch in each of them.
     */
    private fun titolo(quale: Requisito): Int = when (quale) {
        Requisito.COLLEGAMENTO_MOTO -> R.string.req_bluetooth_permesso
        Requisito.BLUETOOTH_ACCESO -> R.string.req_bluetooth_acceso
        Requisito.SCHERMO_SEMPRE_ACCESO -> R.string.req_schermo
        Requisito.AVVISI -> R.string.req_avvisi
        Requisito.APP_SEMPRE_ATTIVA -> R.string.req_batteria
        Requisito.MIRRORING_CON_ALTRE_APP -> R.string.req_secondo_piano
        Requisito.ROTAZIONE_BLOCCATA -> R.string.req_rotazione
        Requisito.NOTIFICHE_MAPS_SPENTE -> R.string.req_notifiche_maps
    }

    private fun azione(quale: Requisito): Int = when (quale) {
        Requisito.COLLEGAMENTO_MOTO -> R.string.btn_consenti_bluetooth
        Requisito.BLUETOOTH_ACCESO -> R.string.btn_attiva_bluetooth
        // Sbloccabile.serveSblocco() switches both label and reason, and sistema applies the same
        // test to choose the app details page over the overlay permission page.
        Requisito.SCHERMO_SEMPRE_ACCESO -> if (Sbloccabile.serveSblocco()) R.string.btn_sblocca_schermo else R.string.btn_consenti_schermo
        Requisito.AVVISI -> R.string.btn_attiva_avvisi
        Requisito.APP_SEMPRE_ATTIVA ->
            if (Produttori.coloros()) R.string.btn_secondo_piano else R.string.btn_escludi_batteria
        Requisito.MIRRORING_CON_ALTRE_APP -> R.string.btn_secondo_piano
        Requisito.ROTAZIONE_BLOCCATA -> R.string.btn_blocca_rotazione
        Requisito.NOTIFICHE_MAPS_SPENTE -> R.string.btn_notifiche_maps
    }

    private fun perche(quale: Requisito): Int = when (quale) {
        Requisito.COLLEGAMENTO_MOTO -> R.string.req_bluetooth_permesso_perche
        Requisito.BLUETOOTH_ACCESO -> R.string.req_bluetooth_acceso_perche
        Requisito.SCHERMO_SEMPRE_ACCESO ->
            if (Sbloccabile.serveSblocco()) R.string.req_schermo_perche_bloccato else R.string.req_schermo_perche
        Requisito.AVVISI ->
            if (avvisiPassanoDalPopup()) R.string.req_avvisi_perche
            else R.string.req_avvisi_perche_impostazioni
        Requisito.APP_SEMPRE_ATTIVA ->
            if (Produttori.coloros()) R.string.req_batteria_perche_coloros else R.string.req_batteria_perche
        Requisito.MIRRORING_CON_ALTRE_APP -> R.string.req_secondo_piano_perche
        Requisito.ROTAZIONE_BLOCCATA -> R.string.req_rotazione_perche
        Requisito.NOTIFICHE_MAPS_SPENTE -> R.string.req_notifiche_maps_perche
    }

    private fun sistema(quale: Requisito) {
        when (quale) {
            Requisito.COLLEGAMENTO_MOTO -> {
                // Only from Android 12 (S) is PERMESSI_BLUETOOTH requested; on earlier versions
                // the click does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) chiedi(Requisiti.PERMESSI_BLUETOOTH)
            }
            Requisito.BLUETOOTH_ACCESO -> {
                apri(
                    Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
                    Intent(Settings.ACTION_SETTINGS)
                )
            }
            Requisito.SCHERMO_SEMPRE_ACCESO -> {
                if (Sbloccabile.serveSblocco()) {
                    apri(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
                        Intent(Settings.ACTION_SETTINGS)
                    )
                } else {
                    apri(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    )
                }
            }
            Requisito.AVVISI -> {
                if (avvisiPassanoDalPopup()) {
                    chiedi(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                } else {
                    apri(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                    )
                }
            }
            Requisito.APP_SEMPRE_ATTIVA -> {
                // When Produttori.coloros() is true, the app details page is tried first.
                // Otherwise the direct request for this package comes first, with the general
                // battery optimization list as the fallback.
                if (Produttori.coloros()) {
                    apri(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")),
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    )
                } else {
                    apri(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")),
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    )
                }
            }
            Requisito.MIRRORING_CON_ALTRE_APP -> {
                apri(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
                    Intent(Settings.ACTION_SETTINGS)
                )
            }
            Requisito.ROTAZIONE_BLOCCATA -> {
                apri(
                    Intent(Settings.ACTION_DISPLAY_SETTINGS),
                    Intent(Settings.ACTION_SETTINGS)
                )
            }
            Requisito.NOTIFICHE_MAPS_SPENTE -> {
                // These are the notification settings of the package named in the extra, not of
                // this app, falling back to that package's details page and then to general
                // settings.
                apri(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, "com.google.android.apps.maps"),
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:com.google.android.apps.maps")),
                    Intent(Settings.ACTION_SETTINGS)
                )
            }
        }
    }

    /** Se il mirroring è in corso, avvisa il servizio che il modello è cambiato. */
    private fun avvisaIlPluginGomme() {
        // Nothing is sent when the service is not running. Any exception from startService is
        // swallowed by runCatching, so a failed notice leaves the saved model choice untouched.
        if (!MirrorService.inEsecuzione) return
        runCatching {
            startService(Intent(this, MirrorService::class.java)
                .setAction("it.bradalia.mirror.PLUGIN_GOMME"))
        }
    }

    /** Prova le destinazioni in ordine e si ferma alla prima che si apre davvero. */
    private fun apri(vararg tentativi: Intent) {
        // startActivity throws when no activity handles an intent; runCatching turns that into a
        // failure and the loop tries the next one. For BLUETOOTH_ACCESO, if the Bluetooth settings
        // intent throws, general settings open instead.
        for (intent in tentativi) {
            val ok = runCatching {
                startActivity(intent)
            }.isSuccess
            if (ok) return
        }
        // Reached only when every intent threw, including when none was passed.
        EventLog.warn(R.string.log_ui_schermata_non_apribile)
    }

    companion object {
        /**
         * Bundle key that carries domandaPartita across recreation.
         */
        private const val CHIAVE_DOMANDA = "domanda_partita"

        /** Un no arrivato prima di questo tempo dalla domanda è considerato dato
         *  senza che la domanda sia stata vista. */
        private const val RISPOSTA_SENZA_DOMANDA_MS = 700L
    }
}

/*
 * Drives the main screen that starts and stops screen mirroring to a motorcycle display. It builds
 * the Bluetooth device list, lets the user pick a device, and shows Bluetooth, Wi-Fi, trial and
 * diagnostics state. onResume loads the list, decides on the device search and redraws everything,
 * then schedules a 2-second loop; onPause removes the loop and stops search and blinking. The
 * chosen device lives only in preferences (mac_cruscotto, nome_cruscotto), and motoScelta matches
 * it against the current list, so with Bluetooth off or without permission no device counts as
 * chosen. Starting runs unlock, then overlay permission, then capture consent, and hands the
 * result to MirrorService, whose shared fields are read again on every redraw.
 */
package it.bradalia.mirror

import android.Manifest
import android.animation.ValueAnimator
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import it.bradalia.mirror.databinding.ActivityMainBinding

/**
 * Schermata principale: avvio e arresto del mirroring, scelta della moto e
 * stato di Bluetooth e Wi-Fi.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Set in onCreate; every other member reaches the views through it, so none of them may run
     * before onCreate.
     */
    private lateinit var binding: ActivityMainBinding

    /** quale moto è su ogni riga dell'elenco, nello stesso ordine */
    private data class Moto(
        val etichetta: String,
        /** il nome vero, quello che `paiaUnDisplayKove` riconosce */
        val nome: String?,
        val visibile: String,
        val mac: String?,
        /** vero se è un dispositivo già abbinato, falso se trovato dalla ricerca */
        val abbinato: Boolean = false,
    ) {
        /** è il testo mostrato nello spinner */
        override fun toString() = etichetta
    }

    /** un dispositivo letto dal Bluetooth, prima di diventare una riga dell'elenco */
    internal data class Grezzo(val nome: String?, val mac: String, val abbinato: Boolean)

    /**
     * Rows currently in the spinner adapter, in the same order. caricaMoto replaces it only when
     * the new list differs by data-class equality, and onItemSelected maps a position back to a
     * row through it.
     */
    private var moto: List<Moto> = emptyList()
    /**
     * True while this code sets the spinner selection itself. It is cleared in a runnable posted
     * to the spinner, so the selection callback that the programmatic selection triggers is
     * ignored.
     */
    private var stoCaricando = false

    /**
     * True between onResume and onPause. aggiornaRigaProva checks it, so the halo pulse never
     * starts while the screen is in the background, even when the Sblocco refresh callback calls
     * it.
     */
    private var schermataInPrimoPiano = false

    /** la tendina aperta col bottone ☰, se c'è: la teniamo per chiuderla
     *  appena si esce dalla schermata */
    private var tendinaMenu: PopupWindow? = null

    /** quando è stato chiesto l'ultimo arresto del mirroring */
    @Volatile
    private var istanteFermaChiesta = 0L

    /** Il lampeggio dell'avviso sopra al bottone del Wi-Fi. */
    private val lampeggioAvviso by lazy {
        // Created on first use, because the colours must be resolved through the activity's
        // context, which is not ready when fields are initialised. The two colours, the 700 ms
        // duration and the tint callback go to Lampeggio.
        Lampeggio(
            ContextCompat.getColor(this, R.color.kf_avviso_acceso),
            ContextCompat.getColor(this, R.color.kf_avviso_caldo),
            DURATA_LAMPEGGIO_MS,
        ) { tintaAvviso(it) }
    }

    /** Il segnale accanto al bottone ☰ che lampeggia rosso quando c'è qualcosa da sistemare. */
    private val lampeggioMenu by lazy {
        // Built the same way but without a duration argument; each colour becomes the background
        // tint of the alarm badge next to the menu button.
        Lampeggio(
            ContextCompat.getColor(this, R.color.kf_error), Color.WHITE,
        ) { colore -> binding.txtAllarmeMenu.backgroundTintList = ColorStateList.valueOf(colore) }
    }

    /** Il lampeggio dell'avviso sulla rete della moto senza Internet. */
    private val lampeggioRete by lazy {
        // Tints the no-Internet warning through tintaAvvisoRete. mostraAvvisoRete starts it, and
        // nascondiAvvisoRete, onPause and onStop stop it.
        Lampeggio(
            ContextCompat.getColor(this, R.color.kf_rete_acceso),
            ContextCompat.getColor(this, R.color.kf_rete_caldo),
            DURATA_LAMPEGGIO_MS,
        ) { tintaAvvisoRete(it) }
    }

    /** Ridisegna le spunte. Si sveglia ogni 2 secondi, ma anche appena
     *  cambia il Bluetooth. */
    private val orologio = Handler(Looper.getMainLooper())
    /**
     * One-shot redraw posted 400 ms after a start or stop command, so the screen follows the
     * service state soon after it changes instead of waiting for the 2-second loop. onPause
     * removes it if it is still pending.
     */
    private val ridisegna = Runnable { aggiornaSpunte(); aggiornaLeFasce() }
    /**
     * Self-rescheduling loop: each run repeats the checks and then posts itself again after
     * RITMO_CONTROLLO_MS. It keeps going until onPause removes it, and onResume posts it only once
     * per visit.
     */
    private val controlloPeriodico = object : Runnable {
        override fun run() {
            aggiornaSpunte()
            caricaMoto()
            guardaSeLaReteEBucata()
            aggiornaRigaProva()
            orologio.postDelayed(this, RITMO_CONTROLLO_MS)
        }
    }

    /** La ricerca delle moto vicine: quando trova qualcosa, l'elenco si ricarica. */
    private val ricerca: RicercaMoto by lazy {
        // Created on first use. Each change the search reports rebuilds the list and redraws the
        // checks; caricaMoto itself skips the rebuild while the user's spinner touch is still
        // fresh.
        RicercaMoto(this).apply { onCambiato = { caricaMoto(); aggiornaSpunte() } }
    }

    /**
     * The saved MAC looked up in the current list. It is null when nothing is saved, or when no
     * row carries that MAC, for example when the list holds only a placeholder because Bluetooth
     * is off.
     */
    private val motoScelta: Moto?
        get() {
            val mac = macSalvato() ?: return null
            return moto.firstOrNull { it.mac == mac }
        }

    /**
     * A blank stored MAC counts as no saved device, the same as a missing key.
     */
    private fun macSalvato(): String? =
        Preferenze.di(this).getString("mac_cruscotto", null)
            ?.takeIf { it.isNotBlank() }

    /**
     * Stored next to the MAC, and blank is treated as absent. dispositivi uses it to label the
     * saved device when the device is neither bonded nor found by the search.
     */
    private fun nomeSalvato(): String? =
        Preferenze.di(this).getString("nome_cruscotto", null)
            ?.takeIf { it.isNotBlank() }

    /** [nomeReale] è il nome che si guarda per il riconoscimento, NON quello
     *  mostrato. Cambiando moto, gli interruttori dei plugin passano al
     *  codice della moto nuova. */
    private fun salvaMoto(nomeReale: String?, mac: String) {
        Traguardi.motoScelta(this)
        VersioniDisplay.dimentica()  // le versioni lette valgono per la moto di prima
        // The old code is read before the edit below is applied, so it still belongs to the
        // previous device. The new code is derived from the MAC alone.
        val vecchio = CodiceMoto.di(this)
        val nuovo = CodiceMoto.da(mac)
        val preferenze = Preferenze.di(this)
        // The inner apply is Kotlin's scope function over the editor; the trailing .apply() is the
        // editor's own asynchronous save. A null name removes the stored one, so a name from a
        // previous device does not stay attached to the new MAC.
        preferenze.edit().putString("mac_cruscotto", mac).apply {
            if (nomeReale == null) remove("nome_cruscotto")
            else putString("nome_cruscotto", nomeReale)
            // The switches are migrated only when a previous code exists and differs, so a first
            // choice or choosing the same device again leaves them alone.
            // Plugin.cambiaMotoInterruttori receives this editor, so anything it puts there is
            // saved by the same apply().
            if (vecchio != null && vecchio != nuovo) Plugin.cambiaMotoInterruttori(preferenze, this, vecchio, nuovo)
        }.apply()
    }

    /** Segue il Bluetooth mentre la schermata è aperta: elenco, spunte e
     *  ricerca si aggiornano subito. */
    private val cambiBluetooth = object : BroadcastReceiver() {
        // Any of the four registered actions rebuilds the list, redraws the checks and re-decides
        // the search. Only Bluetooth turning off, or already off, also stops the search and
        // forgets its results, so devices found earlier do not linger in the list.
        override fun onReceive(context: Context?, intent: Intent?) {
            // Bluetooth spento: si smette di cercare e si dimentica quanto trovato.
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val stato = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                if (stato == BluetoothAdapter.STATE_OFF || stato == BluetoothAdapter.STATE_TURNING_OFF) {
                    ricerca.ferma()
                    ricerca.dimentica()
                }
            }
            caricaMoto()
            aggiornaSpunte()
            governaRicerca()
        }
    }

    /** La scritta dei giorni rimasti di prova, o della prova finita. */
    private fun aggiornaRigaProva() {
        val giorni = Contributo.giorniRimasti(this)
        val stato = Contributo.stato(this)
        // ATTIVA and SCONOSCIUTA hide the line. PROVA with 1 day or fewer left (for example 1 or
        // 0) shows the last-day text in the warning colour, and 2 or more days show the count in
        // the dim colour. SCADUTA shows the expired text in the warning colour.
        val (testo, colore) = when (stato) {
            Contributo.Stato.ATTIVA, Contributo.Stato.SCONOSCIUTA -> null to 0
            Contributo.Stato.SCADUTA -> getString(R.string.prova_finita) to ContextCompat.getColor(this, R.color.kf_warn)
            Contributo.Stato.PROVA ->
                if (giorni <= 1) getString(R.string.prova_ultimo_giorno) to ContextCompat.getColor(this, R.color.kf_warn)
                else getString(R.string.prova_giorni, giorni) to ContextCompat.getColor(this, R.color.kf_text_dim)
        }
        // The hidden case also stops the pulse, so an animation started while the trial was
        // expired does not keep running after the state changes.
        if (testo == null) {
            binding.txtProva.visibility = View.GONE
            binding.corniceContribuisci.visibility = View.GONE
            battitoDelContributo(false)
            return
        }
        binding.txtProva.text = testo
        binding.txtProva.setTextColor(colore)
        binding.txtProva.visibility = View.VISIBLE
        val scaduta = stato == Contributo.Stato.SCADUTA
        // The contribute frame appears only with an expired trial, in every other visible state it
        // stays hidden.
        binding.corniceContribuisci.visibility = if (scaduta) View.VISIBLE else View.GONE
        // Solo a prova scaduta, e solo con la schermata davanti, l'alone palpita.
        battitoDelContributo(scaduta && schermataInPrimoPiano)
    }

    /** Alone intorno al «Contributo»: si espande dal bottone e sbiadisce, in
     *  ripetizione. Parte soltanto a prova scaduta. */
    private var battitoContributo: ValueAnimator? = null
    /**
     * Switching on keeps an animator that is already running, so the 2-second refresh does not
     * restart the pulse each time. Switching off, or starting fresh, cancels any old animator and
     * resets the halo to invisible at normal scale.
     */
    private fun battitoDelContributo(acceso: Boolean) {
        if (acceso && battitoContributo != null) return
        battitoContributo?.cancel()
        battitoContributo = null
        val alone = binding.aloneContribuisci
        alone.alpha = 0f
        alone.scaleX = 1f
        alone.scaleY = 1f
        if (!acceso) return
        // At full progress the halo grows by 12 dp on each side: cresce is twice the overhang,
        // turned into a scale over the view's size. Example: density 3 and width 300 px give
        // sporgenza 36 px; at t = 1, cresce = 72 and scaleX = 1 + 72/300 = 1.24.
        val sporgenza = ALONE_CONTRIBUTO_DP * resources.displayMetrics.density
        battitoContributo = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = BATTITO_CONTRIBUTO_MS
            repeatCount = ValueAnimator.INFINITE
            interpolator = DecelerateInterpolator()
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                val cresce = sporgenza * 2 * t
                // coerceAtLeast(1) keeps the divisor at least 1, so a halo not yet laid out (width
                // 0) does not get an infinite scale.
                alone.scaleX = 1f + cresce / alone.width.coerceAtLeast(1)
                alone.scaleY = 1f + cresce / alone.height.coerceAtLeast(1)
                // Alpha runs from 0.95 at t = 0 down to 0 at t = 1. With the decelerating
                // interpolator the growth is fast at first and slows toward the end.
                alone.alpha = (1f - t) * 0.95f   // parte pieno e si dissolve
            }
            start()
        }
    }

    // Il consenso alla registrazione dello schermo: se c'è, lo si passa al servizio.
    private val consensoCattura: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { risultato ->
        if (risultato.resultCode == RESULT_OK && risultato.data != null) {
            // Both the result code and the returned intent travel in the start intent. The
            // platform's getMediaProjection takes exactly this pair, so the service receives both.
            val intent = Intent(this, MirrorService::class.java).apply {
                action = "it.bradalia.mirror.AVVIA"
                putExtra("codice_esito", risultato.resultCode)
                putExtra("dati_esito", risultato.data)
            }
            ContextCompat.startForegroundService(this, intent)
            // The screen is redrawn now and again 400 ms later, because at this moment the service
            // may not yet report itself as running.
            aggiornaSpunte()
            orologio.postDelayed(ridisegna, RIDISEGNO_DOPO_COMANDO_MS)
        } else {
            // Ha negato la registrazione dello schermo: senza non c'è mirroring.
            EventLog.warn(R.string.log_capture_denied)
            // The result can arrive while the activity is finishing or destroyed; showing a dialog
            // then would fail, so it is skipped.
            if (!isFinishing && !isDestroyed) {
                val builder = AlertDialog.Builder(this)
                // lasciaSpazioAiPulsanti needs the positive button, and getButton returns it only
                // after show(), hence the chain that ends in show().
                val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.capture_negata_testo))
                tetto.lasciaSpazioAiPulsanti(
                    builder.setTitle(R.string.capture_negata_titolo)
                        .setView(tetto)
                        .setPositiveButton(R.string.diag_ho_capito, null)
                        .show().getButton(AlertDialog.BUTTON_POSITIVE)
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Il contenuto resta dentro i margini delle barre di sistema.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            insets
        }
        // Logging is set up before the first EventLog call that follows.
        EventLog.init(applicationContext)
        TocchiScuri.mortoAlBuio(applicationContext)
        // Prima riga del log: quale versione sta girando.
        EventLog.info(R.string.log_ui_app_avviata, EventLog.Res(R.string.app_name), versione())
        Diagnosi.scrivi(this)
        Produttori.uccisioneDaSegnalare(this)?.let { Produttori.mostraUccisione(this, it) }
        Firma.controlla(this)
        binding.btnStartStop.setOnClickListener { premutoAvviaFerma() }
        binding.btnShareLog.setOnClickListener { condividiLog() }
        binding.btnTelegram.setOnClickListener { apriGruppoTelegram() }
        binding.btnApriWifi.setOnClickListener { apriSceltaWifi() }
        // The Wi-Fi button is set as the target on the instruction view; the notices later switch
        // indicaBersaglio on this same view.
        binding.txtIstruzioneMoto.bersaglio = binding.btnApriWifi
        binding.btnApriBluetooth.setOnClickListener {
            // The Bluetooth settings screen is tried first, and the general settings only if the
            // phone cannot open it.
            apriImpostazioni(
                Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
                Intent(Settings.ACTION_SETTINGS),
            )
        }
        // «Cambia» riapre l'elenco delle moto e la ricerca.
        binding.btnCambiaMoto.setOnClickListener {
            // The pending touch is dropped so caricaMoto is not blocked, and the selector is
            // forced open even with a saved device. governaRicerca then starts the search, because
            // mostraSelettoreMoto is now true, unless mirroring is running.
            toccatoMoto = false
            mostraSelettoreMoto = true
            aggiornaSpunte()
            governaRicerca()
        }
        binding.btnMenu.setOnClickListener { apriMenu(it) }
        binding.btnContribuisci.setText(LogoPayPal.nellaScritta(this, getString(R.string.btn_contribuisci)))
        binding.btnContribuisci.setOnClickListener { Sblocco.mostraContributo(this) }
        // Il codice della moto si copia toccandolo.
        binding.txtCodiceMoto.setOnClickListener { copiaCodiceMoto() }
        mostraVersione()
        // The spinner listeners are installed here, before caricaMoto first fills the spinner in
        // onResume.
        preparaSelettoreMoto()
        primoAvvio()
    }

    /** Alla prima apertura si presenta la schermata dei permessi, una volta sola. */
    private fun primoAvvio() {
        // The flag is written before PermessiActivity starts, so the permissions screen is not
        // shown again on the next launch even if the user leaves it at once.
        val p = Preferenze.di(this)
        if (p.getBoolean("permessi_presentati", false)) return
        p.edit().putBoolean("permessi_presentati", true).apply()
        startActivity(Intent(this, PermessiActivity::class.java))
    }

    /** Il menù ☰ in una tendina agganciata al suo tasto. */
    private fun apriMenu(ancora: View) {
        // The returned popup is kept so onPause and onStop can dismiss it. The alarm state passed
        // in is computed once, when the menu opens.
        tendinaMenu = MenuTendina.mostra(
            context = this,
            ancora = ancora,
            qui = MenuTendina.Qui.PRINCIPALE,
            allarmePermessi = Requisiti.qualcosaDaSistemare(this),
            apriPrincipale = {
            },
            apriPermessi = { apriPermessi() },
            apriPlugin = { apriPaginaImpostazioni() },
            apriSupporto = { apriGruppoTelegram() },
            apriLingua = { apriSceltaLingua() },
            apriPrecedenti = { apriVersioniPrecedenti() },
        )
    }

    private fun apriPaginaImpostazioni() {
        startActivity(Intent(this, ImpostazioniActivity::class.java))
    }

    /** Versioni vecchie: la pagina nel browser. */
    private fun apriVersioniPrecedenti() {
        // Any failure, typically no app able to open the link, ends in a toast instead of a crash.
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_precedenti)))
            )
        } catch (_: Throwable) {
            Toast.makeText(this, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    /** Lingua dell'app: si sceglie da un elenco con bandiera e nome. */
    private fun apriSceltaLingua() {
        val scelte = Lingua.SCELTE
        val nomi = scelte.map { "${it.bandiera}  ${it.nome}" }.toTypedArray()
        // This is -1 when the current language is not in SCELTE, which leaves the dialog with no
        // item checked.
        val qui = scelte.indexOfFirst { it.codice == Lingua.corrente(this) }
        AlertDialog.Builder(this)
            .setTitle(R.string.lingua_titolo)
            .setSingleChoiceItems(nomi, qui) { d, selezionata ->
                d.dismiss()
                val codice = scelte[selezionata].codice
                // Picking the language already in use only closes the dialog.
                if (codice != Lingua.corrente(this)) Lingua.scegli(codice)
            }
            .show()
    }

    private fun apriPermessi() {
        startActivity(Intent(this, PermessiActivity::class.java))
    }

    /**
     * As with the older-versions page, a failed startActivity ends in a toast.
     */
    private fun apriGruppoTelegram() {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_URL))
            )
        } catch (_: Throwable) {
            Toast.makeText(this, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    /** Accende il segnale lampeggiante sul ☰ se c'è da sistemare qualcosa. */
    private fun aggiornaAllarmeMenu() {
        // Runs on every aggiornaSpunte. The badge becomes visible before its blinking starts, and
        // is hidden only after the blinking stops.
        if (Requisiti.qualcosaDaSistemare(this)) {
            binding.txtAllarmeMenu.visibility = View.VISIBLE
            lampeggioMenu.avvia()
        } else {
            lampeggioMenu.ferma()
            binding.txtAllarmeMenu.visibility = View.GONE
        }
    }

    /** Dice al servizio se la schermata è in primo piano. */
    private fun diciSeSonoDavanti(davanti: Boolean) {
        // onResume sends true as its last step, and onPause sends false as its first step.
        MirrorService.schermataDavanti(this, davanti)
    }

    /** Da Android 10 apre il pannello Wi-Fi di sistema; se non c'è, o prima,
     *  le impostazioni Wi-Fi. */
    private fun apriSceltaWifi() {
        // From API 29 the Wi-Fi panel is tried first; if that throws, control falls through to the
        // full Wi-Fi settings, and a failure of both is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startActivity(Intent(Settings.Panel.ACTION_WIFI))
                return
            } catch (_: Throwable) {
                // pannello non disponibile: resta la via normale
            }
        }
        try {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        } catch (_: Throwable) {
            EventLog.warn(R.string.log_ui_wifi_non_apribile)
        }
    }

    /**
     * The password text comes from a resource and is inserted into several Wi-Fi hints below.
     */
    private fun passwordMoto(): String = getString(R.string.wifi_password_moto)

    /**
     * Registered in onStart and unregistered in onStop, so the receiver is live while the screen
     * is visible. The bond and ACL actions are included so that pairing or connecting a device
     * refreshes the list at once.
     */
    override fun onStart() {
        super.onStart()
        // Se il Bluetooth cambia stato, le spunte si aggiornano subito invece
        // di aspettare il giro dei 2 secondi.
        ContextCompat.registerReceiver(
            this, cambiBluetooth,
            IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            },
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    override fun onStop() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // any such error is swallowed here.
        try {
            unregisterReceiver(cambiBluetooth)
        } catch (_: Throwable) {
        }
        // L'avviso di ripresa già visto sulla schermata si toglie uscendo.
        if (avvisoRipresaGiaVisto) {
            avvisoRipresaGiaVisto = false
            MirrorService.togliAvvisoRipresa(this)
            EventLog.info(R.string.log_ui_avviso_ripresa_tolto)
        }
        ricerca.ferma()
        fermaLampeggio(); lampeggioRete.ferma(); lampeggioMenu.ferma()
        tendinaMenu?.dismiss(); tendinaMenu = null
        super.onStop()
    }

    /** l'avviso di ripresa era presente quando la schermata è tornata davanti */
    private var avvisoRipresaGiaVisto = false

    override fun onResume() {
        super.onResume()
        schermataInPrimoPiano = true
        // Read on resume, before anything else, so that onStop can tell whether the notice was on
        // screen during this visit.
        avvisoRipresaGiaVisto = MirrorService.avvisoRipresaPresente(this)
        caricaMoto()
        governaRicerca()
        // Clearing both memos forces the two notices to be redrawn. onPause stopped their blinking
        // while the memos kept their old values, and without this the unchanged values would skip
        // the redraw.
        ultimoAvviso = null
        avvisoReteMostrato = null
        aggiornaSpunte()
        aggiornaRigaProva()
        aggiornaCodiceMoto()
        // The first loop run comes 2 s from now; the direct calls around it cover the first frame.
        orologio.postDelayed(controlloPeriodico, RITMO_CONTROLLO_MS)
        // The callback refreshes the trial line once the background update finishes.
        Sblocco.aggiornaInSottofondo(this) { aggiornaRigaProva() }
        Sblocco.mostraBloccoSeServe(this)
        guardaSeLaReteEBucata()
        aggiornaLeFasce()
        diciSeSonoDavanti(true)
    }

    /** La fascia del modello della moto mancante; se non serve, quella
     *  dell'aggiornamento disponibile. */
    private fun aggiornaLeFasce() {
        // At most one banner shows. The missing-model banner wins, and neither appears while
        // mirroring runs, because the update banner also checks inEsecuzione.
        val mostraFasciaModello = !MirrorService.inEsecuzione && ModelloMoto.manca(this)
        binding.bloccoModello.visibility = if (mostraFasciaModello) View.VISIBLE else View.GONE
        if (mostraFasciaModello) {
            binding.btnModelloScegli.setOnClickListener { apriPermessi() }
            binding.bloccoAggiornamento.visibility = View.GONE
        } else aggiornaFasciaAggiornamento()
    }

    private fun aggiornaFasciaAggiornamento() {
        val versione = if (MirrorService.inEsecuzione) null else Sblocco.versioneDaAnnunciare(this)
        if (versione == null) {
            binding.bloccoAggiornamento.visibility = View.GONE
            return
        }
        binding.txtAggiornamentoTitolo.text = getString(R.string.agg_banner_titolo, versione)
        binding.btnAggiornamentoNote.setOnClickListener { Sblocco.mostraNoteDellAggiornamento(this) }
        // Hiding passes the announced version to Sblocco.nascondiBanner and hides the banner at
        // once, instead of waiting for the next refresh.
        binding.btnAggiornamentoNascondi.setOnClickListener {
            Sblocco.nascondiBanner(this, versione)
            binding.bloccoAggiornamento.visibility = View.GONE
        }
        binding.bloccoAggiornamento.visibility = View.VISIBLE
    }

    override fun onPause() {
        // The service learns that the screen went to the background before the rest of the
        // teardown runs.
        diciSeSonoDavanti(false)
        schermataInPrimoPiano = false
        battitoDelContributo(false)
        Produttori.segnaSchermataLasciata(this)
        ricerca.ferma()
        // The pending touch is dropped, so on the next resume caricaMoto is not blocked for what
        // is left of the 30 s window.
        toccatoMoto = false
        // Both the loop and any pending post-command redraw are removed; onResume posts the loop
        // again.
        orologio.removeCallbacks(controlloPeriodico)
        orologio.removeCallbacks(ridisegna)
        fermaLampeggio()
        lampeggioRete.ferma()
        lampeggioMenu.ferma()
        tendinaMenu?.dismiss(); tendinaMenu = null
        super.onPause()
    }

    /** Apre la prima delle schermate che il telefono sa aprire. */
    private fun apriImpostazioni(vararg tentativi: Intent) {
        // Tries each intent in order and stops at the first that starts. It logs only when all
        // fail, and also when no intent is passed.
        for (intent in tentativi) {
            try {
                startActivity(intent)
                return
            } catch (_: Throwable) {
            }
        }
        EventLog.warn(R.string.log_ui_schermata_non_apribile)
    }

    /**
     * Runs poi at once when overlay permission is granted. Otherwise it asks: opening the
     * permissions screen does not call poi, so the start stops there, while skipping continues
     * with poi anyway.
     */
    private fun chiediPermessoSchermoAcceso(poi: () -> Unit) {
        if (Settings.canDrawOverlays(this)) {
            poi()
            return
        }
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.overlay_message))
        tetto.lasciaSpazioAiPulsanti(
            builder.setTitle(R.string.overlay_title)
                .setView(tetto)
                .setPositiveButton(R.string.overlay_open) { _, _ ->
                    startActivity(Intent(this, PermessiActivity::class.java))
                }
                .setNegativeButton(R.string.overlay_skip) { _, _ -> poi() }
                .show().getButton(AlertDialog.BUTTON_POSITIVE)
        )
    }

    private fun mostraVersione() {
        binding.txtVersione.text = getString(R.string.menu_versione, MenuTendina.versione(this))
    }

    private fun preparaSelettoreMoto() {
        // Records each touch and its time, then returns false so the spinner still handles the
        // touch and opens its dropdown.
        binding.spinnerMoto.setOnTouchListener { _, _ ->
            toccatoMoto = true
            istanteTocco = SystemClock.uptimeMillis()
            false
        }
        binding.spinnerMoto.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A selection made while the code itself is setting the spinner, or without a
                // touch in the last 30 s, is treated as not made by the user and ignored.
                if (stoCaricando || !toccoFresco()) return
                toccatoMoto = false
                val scelta = moto.getOrNull(position) ?: return
                val mac = scelta.mac
                if (mac == null) {
                    // una riga di servizio, non una moto: si torna alla scelta di prima
                    tornaAllaMotoDiPrima()
                    return
                }
                // Un dispositivo col nome che non è di un display Kove non si tiene.
                val nome = scelta.nome
                // A nameless device passes this check. Only a named one that fails
                // paiaUnDisplayKove is refused, after which the spinner snaps back to the previous
                // row.
                if (nome != null && !paiaUnDisplayKove(nome)) {
                    EventLog.info(R.string.log_ui_scelta_rifiutata, nome)
                    val builder = AlertDialog.Builder(this@MainActivity)
                    val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.scelta_sbagliata_testo))
                    tetto.lasciaSpazioAiPulsanti(
                        builder.setTitle(R.string.scelta_sbagliata_titolo)
                            .setView(tetto)
                            .setPositiveButton(R.string.diag_ho_capito, null)
                            .show().getButton(AlertDialog.BUTTON_POSITIVE)
                    )
                    tornaAllaMotoDiPrima()
                    return
                }
                // Saving comes before the redraws, since aggiornaSpunte and aggiornaCodiceMoto
                // read the saved MAC and the code derived from it.
                salvaMoto(scelta.nome, mac)
                EventLog.info(R.string.log_ui_moto_scelta, (nome ?: "?") + "  ·  " + mac)
                // Scelta la moto, l'elenco si richiude.
                mostraSelettoreMoto = false
                aggiornaSpunte()
                aggiornaCodiceMoto()
                aggiornaRigaProva()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /** Cerca la moto mentre serve sceglierla, e smette quando il mirroring è in corso. */
    private fun governaRicerca() {
        // The search runs only while mirroring is off and either nothing is saved or the selector
        // was reopened; in every other case it is stopped.
        if (!MirrorService.inEsecuzione && (macSalvato() == null || mostraSelettoreMoto)) ricerca.avvia()
        else ricerca.ferma()
    }

    /** Quando l'utente ha appena toccato lo spinner, una ricarica a orario
     *  lo cambierebbe sotto il dito; il tocco però vale solo per un po'. */
    private var toccatoMoto = false
    /**
     * Uptime of the last spinner touch, compared by toccoFresco.
     */
    private var istanteTocco = 0L

    /** l'elenco delle moto resta aperto anche con una moto già scelta */
    private var mostraSelettoreMoto = false

    /**
     * Example: a touch at uptime 100000 ms stays fresh until 130000 ms. After that, even with
     * toccatoMoto still true, caricaMoto rebuilds the list and a selection is no longer counted as
     * the user's.
     */
    private fun toccoFresco(): Boolean =
        toccatoMoto &&
            SystemClock.uptimeMillis() - istanteTocco < TOCCO_VALIDO_MS

    private fun caricaMoto() {
        // No rebuild while the user's touch is fresh, so the rows do not change under an open
        // dropdown.
        if (toccoFresco()) return
        val elenco = mutableListOf<Moto>()
        val bluetooth = ContextCompat.getSystemService(this, BluetoothManager::class.java)?.adapter
        // A missing adapter, Bluetooth off or a missing permission each give a single placeholder
        // row, so in those cases no row has a MAC.
        when {
            bluetooth == null -> elenco.add(segnaposto(getString(R.string.check_bluetooth_spento)))
            !bluetooth.isEnabled -> elenco.add(segnaposto(getString(R.string.check_bluetooth_spento)))
            !puoUsareBluetooth() -> elenco.add(segnaposto(getString(R.string.check_bluetooth_permesso)))
            else -> elenco.addAll(dispositivi(bluetooth))
        }
        // An empty device list gets a "none" placeholder, so the spinner never has zero rows.
        if (elenco.isEmpty()) elenco.add(segnaposto(getString(R.string.check_bluetooth_nessuno)))

        // Auto-choice runs before the header check below, so once it saves a device no "choose"
        // row is added in front.
        scegliDaSolaSePossibile(elenco)

        // Se ci sono dispositivi ma nessuno è scelto, la prima riga lo dice.
        if (macSalvato() == null && elenco.any { it.mac != null }) {
            elenco.add(0, segnaposto(getString(R.string.scegli_moto_vuoto)))
        }

        // Data-class equality compares every row field by field, in order. An unchanged list
        // leaves the adapter, the selection and the touch state untouched.
        if (elenco == moto) return
        moto = elenco
        toccatoMoto = false
        stoCaricando = true
        binding.spinnerMoto.adapter = ArrayAdapter(this, R.layout.spinner_item, elenco).apply {
            setDropDownViewResource(R.layout.spinner_dropdown_item)
        }
        // Si riseleziona la moto salvata; stoCaricando impedisce che la
        // selezione fatta qui conti come una scelta dell'utente.
        val salvato = Preferenze.di(this).getString("mac_cruscotto", null)
        // The mac != null guard keeps a null saved MAC from matching a placeholder row, whose MAC
        // is also null.
        val posizione = elenco.indexOfFirst { it.mac != null && it.mac == salvato }
        if (posizione >= 0) binding.spinnerMoto.setSelection(posizione)
        // Cleared by a runnable posted to the spinner rather than at once, because setSelection
        // does not deliver the selection callback synchronously.
        binding.spinnerMoto.post { stoCaricando = false }
    }

    /** una riga dell'elenco che non è una moto */
    private fun segnaposto(testo: String) = Moto(testo, null, testo, null)

    /** Se nessuna moto è salvata e c'è un solo display Kove abbinato, lo si sceglie da soli. */
    private fun scegliDaSolaSePossibile(elenco: MutableList<Moto>) {
        if (macSalvato() != null) return
        // singleOrNull gives null when zero rows, or two or more, qualify, so with two bonded
        // matching displays nothing is picked. Only bonded rows count, never search results.
        val unica = elenco.singleOrNull {
            it.mac != null && it.abbinato && paiaUnDisplayKove(it.nome)
        } ?: return
        val mac = unica.mac ?: return
        salvaMoto(unica.nome, mac)
        EventLog.ok(R.string.log_moto_riconosciuta, unica.nome ?: "?")
        aggiornaCodiceMoto()
        aggiornaRigaProva()
    }

    private fun dispositivi(bluetooth: BluetoothAdapter): List<Moto> {
        // Abbinati, trovati dalla ricerca e la moto salvata, senza doppioni.
        val abbinati = try {
            // Reading bondedDevices can throw, for example without the Bluetooth permission. The
            // error is logged and the list goes on with search results only.
            bluetooth.bondedDevices.map { Grezzo(it.name, it.address, abbinato = true) }
        } catch (_: Throwable) {
            EventLog.error(R.string.log_ui_abbinati_illeggibili)
            emptyList()
        }
        // visti holds the MACs already taken, and HashSet.add returns false for a repeat. The
        // filter therefore drops found devices that are already bonded, and the saved MAC is added
        // only if neither source had it.
        val visti = abbinati.mapTo(HashSet()) { it.mac }
        val trovati = ricerca.trovati()
            .filter { visti.add(it.mac) }
            .map { Grezzo(it.nome, it.mac, abbinato = false) }
        // The saved device is appended with its stored name, so it stays in the list and stays
        // selected while out of range.
        val salvato = macSalvato()
            ?.takeIf { visti.add(it) }
            ?.let { Grezzo(nomeSalvato(), it, abbinato = false) }
        // I display Kove in testa.
        val grezzi = (abbinati + trovati + listOfNotNull(salvato))
            .sortedWith(DispositiviComparator(compareByDescending<Grezzo> { paiaUnDisplayKove(it.nome) }.thenBy { !it.abbinato }))
        return grezzi.map {
            Moto(etichetta(it.nome, it.mac), it.nome, nomeVisibile(it.nome), it.mac, it.abbinato)
        }
    }

    private fun tornaAllaMotoDiPrima() {
        val salvato = macSalvato()
        // With nothing saved this goes to row 0, the "choose" header when devices exist. A saved
        // MAC missing from the list gives -1, which also falls back to row 0.
        val posizione = if (salvato == null) 0 else moto.indexOfFirst { it.mac == salvato }
        // Marked as a programmatic selection like in caricaMoto, so onItemSelected ignores the
        // snap-back.
        stoCaricando = true
        binding.spinnerMoto.setSelection(if (posizione >= 0) posizione else 0)
        binding.spinnerMoto.post { stoCaricando = false }
    }

    /** I display Kove si annunciano con un nome che comincia per CQKY. */
    private fun paiaUnDisplayKove(nome: String?): Boolean =
            nome?.startsWith("CQKY", ignoreCase = true) == true

    private fun nomeVisibile(nome: String?): String =
        nome ?: getString(R.string.moto_senza_nome)

    private fun etichetta(nome: String?, mac: String): String {
        // Unnamed devices get the no-name text plus the last 5 characters of the MAC, for example
        // "AA:BB:CC:DD:EE:FF" gives "EE:FF". Matching names are wrapped in the "probable" format
        // string.
        val base = if (nome == null) "${nomeVisibile(null)}  ·  ${mac.takeLast(5)}" else nome
        return if (paiaUnDisplayKove(nome)) getString(R.string.moto_probabile, base) else base
    }

    /**
     * Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so it counts as granted.
     */
    private fun puoUsareBluetooth(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** Sistema le spunte di Bluetooth e Wi-Fi, gli avvisi, il bottone di
     *  avvio e la riga di stato. */
    private fun aggiornaSpunte() {
        // State is read once at the top; everything below derives from these values and from
        // MirrorService fields.
        val sceltaBluetooth = motoScelta
        val stato = ReteMoto.leggi(this)
        val running = MirrorService.inEsecuzione

        val btManager = ContextCompat.getSystemService(this, BluetoothManager::class.java)
        val adapter = btManager?.adapter
        val bluetoothAcceso = adapter != null && adapter.isEnabled
        val bluetoothOk = puoUsareBluetooth() && bluetoothAcceso
        // nessuna moto scelta e nessun display Kove nell'elenco
        val nessunDisplayKove = bluetoothOk && sceltaBluetooth == null && moto.none {
            it.mac != null &&
                paiaUnDisplayKove(it.nome)
        }

        // The selector shows when Bluetooth is usable and either it was reopened or nothing is
        // chosen. The "change" button shows in the opposite case, so the two never appear
        // together.
        val daScegliere = bluetoothOk && (mostraSelettoreMoto || sceltaBluetooth == null)
        binding.gruppoMoto.visibility = if (daScegliere) View.VISIBLE else View.GONE
        binding.btnCambiaMoto.visibility =
            if (bluetoothOk && !daScegliere) View.VISIBLE else View.GONE
        binding.btnCambiaMoto.setText(R.string.btn_cambia_moto)
        binding.txtAiutoMoto.setText(
            if (ricerca.disponibile()) R.string.scegli_moto_aiuto else R.string.scegli_moto_aiuto_abbina,
        )
        // Must follow the two visibility updates above, because aggiornaBloccoMoto reads them.
        aggiornaBloccoMoto()

        if (sceltaBluetooth != null) {
            spunta(binding.txtSpuntaBt, true)
            binding.txtDettaglioBt.text = getString(R.string.check_bluetooth_ok, sceltaBluetooth.visibile)
            binding.btnApriBluetooth.visibility = View.GONE
        } else {
            spunta(binding.txtSpuntaBt, false)
            binding.txtDettaglioBt.setText(
                when {
                    !puoUsareBluetooth() -> R.string.check_bluetooth_manca_permesso
                    !bluetoothAcceso -> R.string.check_bluetooth_spento
                    nessunDisplayKove -> if (ricerca.disponibile()) R.string.primo_bluetooth
                        else R.string.primo_bluetooth_abbina
                    else -> R.string.check_bluetooth_scegli
                }
            )
            // Shown when Bluetooth is off or no matching display is listed; hidden when Bluetooth
            // is on and a matching row exists, or the permission is missing.
            binding.btnApriBluetooth.visibility =
                if (bluetoothAcceso && !nessunDisplayKove) View.GONE else View.VISIBLE
        }

        // Collegati alla rete della moto: durante il mirroring lo dice il
        // servizio, fuori si guarda la rete attuale.
        val aMoto = if (running) MirrorService.reteMotoCollegata else stato.eLaMoto
        // The first true case wins. Being on the device network beats every error, and the
        // running-only cases are tested before the idle ones.
        when {
            aMoto -> {
                segno(binding.txtSpuntaWifi, "\u2713", R.color.kf_ok)
                binding.txtDettaglioWifi.text = getString(R.string.check_wifi_ok)
                binding.btnApriWifi.visibility = View.GONE
            }
            // Running, device unreachable and Bluetooth off: the detail blames Bluetooth and the
            // Wi-Fi button stays hidden.
            running && !MirrorService.motoRaggiungibile && !bluetoothAcceso -> {
                segno(binding.txtSpuntaWifi, "\u2717", R.color.kf_error)
                binding.txtDettaglioWifi.text = getString(R.string.check_wifi_bluetooth_spento)
                binding.btnApriWifi.visibility = View.GONE
            }
            running && !MirrorService.motoRaggiungibile && stato.wifiAcceso -> {
                segno(binding.txtSpuntaWifi, "\u2717", R.color.kf_error)
                // i tentativi mostrati non scendono mai sotto 1
                binding.txtDettaglioWifi.text = getString(
                    R.string.check_wifi_moto_lontana,
                    MirrorService.ritentativiBluetooth.coerceAtLeast(1),
                    passwordMoto(),
                )
                binding.btnApriWifi.setText(R.string.btn_apri_wifi)
                binding.btnApriWifi.visibility = View.VISIBLE
            }
            !running && !stato.wifiAcceso -> {
                segno(binding.txtSpuntaWifi, "!", R.color.kf_warn)
                binding.txtDettaglioWifi.text = getString(R.string.check_wifi_spento_prima)
                binding.btnApriWifi.setText(R.string.btn_accendi_wifi)
                binding.btnApriWifi.visibility = View.VISIBLE
            }
            !running -> {
                segno(binding.txtSpuntaWifi, "○", R.color.kf_text_dim)
                binding.txtDettaglioWifi.text = getString(
                    if (nessunDisplayKove) R.string.check_wifi_prima_bluetooth else R.string.check_wifi_dopo,
                )
                binding.btnApriWifi.visibility = View.GONE
            }
            // The last three cases apply only while running, since every idle case has already
            // ended at the !running branch above.
            !stato.wifiAcceso -> {
                segno(binding.txtSpuntaWifi, "✗", R.color.kf_error)
                binding.txtDettaglioWifi.text = getString(R.string.check_wifi_spento)
                binding.btnApriWifi.setText(R.string.btn_accendi_wifi)
                binding.btnApriWifi.visibility = View.VISIBLE
            }
            stato.collegato -> {
                segno(binding.txtSpuntaWifi, "✗", R.color.kf_error)
                binding.txtDettaglioWifi.text = getString(R.string.check_wifi_altra, passwordMoto())
                binding.btnApriWifi.setText(R.string.btn_apri_wifi)
                binding.btnApriWifi.visibility = View.VISIBLE
            }
            else -> {
                segno(binding.txtSpuntaWifi, "✗", R.color.kf_error)
                binding.txtDettaglioWifi.text = getString(R.string.check_wifi_assente, passwordMoto())
                binding.btnApriWifi.setText(R.string.btn_apri_wifi)
                binding.btnApriWifi.visibility = View.VISIBLE
            }
        }

        // L'aiuto sullo schermo scuro si mostra col mirroring acceso e il
        // permesso di sovrapposizione concesso.
        val serve = if (running) try {
            Settings.canDrawOverlays(this)
        } catch (_: Throwable) {
            false
        } else false
        binding.txtScuroAiuto.visibility = if (serve) View.VISIBLE else View.GONE
        val aiutoScuro = getString(
            if (MirrorService.luminositaSiAbbassa()) R.string.scuro_aiuto else R.string.scuro_aiuto_vecchio,
        )
        // When Requisiti reports the mirroring notices as off, a second paragraph is appended, its
        // wording again chosen by luminositaSiAbbassa.
        binding.txtScuroAiuto.text = if (Requisiti.avvisiDelMirroringAttivi(this)) aiutoScuro
            else "$aiutoScuro\n\n" + getString(
                if (MirrorService.luminositaSiAbbassa()) R.string.scuro_senza_avvisi
                else R.string.scuro_senza_avvisi_vecchio,
            )

        // Both notices receive the running flag and the Wi-Fi state read at the top, so they agree
        // with this redraw.
        aggiornaAvvisoSchermoIntero(running, stato.wifiAcceso)
        aggiornaAvvisoRete(running, stato.wifiAcceso)
        aggiornaAllarmeMenu()

        val ok = bluetoothOk && sceltaBluetooth != null
        val modelloMancante = ModelloMoto.manca(this)
        binding.btnStartStop.text = getString(if (running) R.string.btn_stop else R.string.btn_start)
        // Stop is always enabled while running. Start needs a chosen device, Bluetooth usable and
        // on, and a known model.
        binding.btnStartStop.isEnabled =
            running || (ok && puoUsareBluetooth() && bluetoothAcceso && !modelloMancante)
        binding.txtModelloAvviaSpento.visibility =
            if (!running && modelloMancante) View.VISIBLE else View.GONE

        val daSistemare = !running && Requisiti.qualcosaDaSistemare(this)

        // The first match wins. Running states go from display shown but no frames, to active, to
        // waiting for the display, to waiting for Wi-Fi. Idle states check permission, Bluetooth,
        // device, model, Wi-Fi and other requirements in that order.
        val scrittaStato = when {
            running && (MirrorService.displayASchermoIntero && FotogrammaVivo.nonMostraPiuLoSchermo()) -> R.string.status_non_riceve
            running && MirrorService.displayASchermoIntero -> R.string.status_attivo
            running && aMoto -> R.string.status_attesa_display
            running -> R.string.status_attesa_wifi
            !puoUsareBluetooth() -> R.string.status_bluetooth_permesso
            !bluetoothAcceso -> R.string.status_bluetooth_spento
            sceltaBluetooth == null -> R.string.status_manca
            modelloMancante -> R.string.status_manca_modello
            !stato.wifiAcceso -> R.string.status_wifi_spento
            daSistemare -> R.string.status_da_sistemare
            else -> R.string.status_pronto
        }
        binding.txtStatus.setText(scrittaStato)
        // solo gli stati da sistemare in rosso
        binding.txtStatus.setTextColor(ContextCompat.getColor(this,
            if (scrittaStato in setOf(R.string.status_da_sistemare, R.string.status_manca_modello,
                    R.string.status_bluetooth_permesso, R.string.status_bluetooth_spento,
                    R.string.status_wifi_spento)) R.color.kf_error
            else R.color.kf_text))
    }

    /** L'ultimo avviso mostrato, per non rifarlo a ogni giro. */
    private var ultimoAvviso: Int? = null

    private fun aggiornaAvvisoSchermoIntero(running: Boolean, wifiAcceso: Boolean) {
        if (!running) {
            nascondiAvviso(); ultimoAvviso = null; return
        }
        // A notice appears only when the device network is connected, or the device is reachable
        // with Wi-Fi on. Example: reachable, Wi-Fi on, not connected and tornatoSuAltraRete gives
        // AVVISO_TORNATO; the same without the flag gives AVVISO_MUTO.
        val avviso = when {
            MirrorService.reteMotoCollegata || (MirrorService.motoRaggiungibile && wifiAcceso) -> when {
                MirrorService.tornatoSuAltraRete && !MirrorService.reteMotoCollegata -> AVVISO_TORNATO
                MirrorService.reteMotoCollegata -> when {
                    MirrorService.displayASchermoIntero && FotogrammaVivo.nonMostraPiuLoSchermo() -> AVVISO_UNA_SOLA_APP
                    MirrorService.displayASchermoIntero -> AVVISO_FATTO
                    MirrorService.portePreseDaAltraApp -> AVVISO_PORTE_OCCUPATE
                    else -> AVVISO_FRECCIA
                }
                else -> AVVISO_MUTO
            }
            else -> AVVISO_MUTO
        }
        // Redrawn only when the code changes, so the green confirmation fades once and is not
        // restarted every 2 s. AVVISO_FATTO reaches the else branch.
        if (avviso != ultimoAvviso) {
            ultimoAvviso = avviso
            when (avviso) {
                AVVISO_FRECCIA -> mostraAvvisoGiallo(R.string.istruzione_moto)
                AVVISO_TORNATO -> mostraAvvisoGiallo(R.string.avviso_rete_torna_indietro)
                AVVISO_MUTO -> nascondiAvviso()
                AVVISO_UNA_SOLA_APP -> mostraAvvisoGiallo(R.string.avviso_una_sola_app)
                AVVISO_PORTE_OCCUPATE -> mostraAvvisoGiallo(R.string.avviso_porte_occupate)
                else -> mostraConfermaEDissolvi()
            }
        }
    }

    /**
     * null means nothing has been decided yet in this visit, so the first evaluation always
     * applies its result.
     */
    private var avvisoReteMostrato: Boolean? = null

    /** L'avviso sulla rete della moto senza Internet, finché non è stata segnata a posto. */
    private fun aggiornaAvvisoRete(running: Boolean, wifiAcceso: Boolean) {
        val p = Preferenze.di(this)
        // Once rete_moto_a_posto is set, the warning never shows again.
        val partita = !p.getBoolean("rete_moto_a_posto", false)
        // && binds tighter than ||, so there are two cases, both while running with Wi-Fi on, the
        // device reachable and nothing shown yet: not connected with no time recorded, or
        // connected less than 5 minutes ago and not flagged broken. Example: connected 2 minutes
        // ago shows it, 6 minutes hides it.
        val debba = partita && running && wifiAcceso &&
            MirrorService.motoRaggiungibile && !MirrorService.displayHaMostrato &&
            (
                !MirrorService.reteMotoCollegata && MirrorService.istanteReteMoto == 0L ||
                    MirrorService.reteMotoCollegata && MirrorService.istanteReteMoto != 0L &&
                    SystemClock.elapsedRealtime() - MirrorService.istanteReteMoto < ATTESA_DOMANDA_RETE_MS &&
                    !MirrorService.reteBucata)
        // Unchanged results return early, so the blinking is not restarted on every loop run.
        if (debba == avvisoReteMostrato) return
        avvisoReteMostrato = debba
        if (debba) mostraAvvisoRete() else nascondiAvvisoRete()
    }

    private fun mostraAvvisoRete() {
        binding.txtAvvisoRete.visibility = View.VISIBLE
        // Il testo dipende dal produttore del telefono.
        binding.txtAvvisoRete.setText(when (Produttori.testiDellaRete()) {
            Produttori.TestiRete.SAMSUNG -> R.string.avviso_rete_internet_samsung
            Produttori.TestiRete.XIAOMI -> R.string.avviso_rete_internet_xiaomi
            Produttori.TestiRete.COLOROS -> R.string.avviso_rete_internet_coloros
            Produttori.TestiRete.ALTRI -> R.string.avviso_rete_internet
        })
        binding.txtAvvisoRete.indicaBersaglio = false
        lampeggioRete.avvia()
    }

    private fun nascondiAvvisoRete() {
        lampeggioRete.ferma(); binding.txtAvvisoRete.visibility = View.GONE
    }

    /** Un avviso fisso, che resta acceso e lampeggia. */
    private fun mostraAvvisoGiallo(risorsa: Int, indicaTastoRete: Boolean = false) {
        val a = binding.txtIstruzioneMoto
        // Cancelling also drops the end action of a pending fade that would set the view GONE, and
        // the alpha is reset so the new notice appears fully.
        a.animate().cancel(); a.alpha = 1f
        a.visibility = View.VISIBLE
        a.setText(risorsa)
        a.indicaBersaglio = indicaTastoRete
        avviaLampeggio()
    }

    /** Conferma verde: s'accende e dopo un po' si dissolve. */
    private fun mostraConfermaEDissolvi() {
        val a = binding.txtIstruzioneMoto
        // Blinking stops before the green tint is set, so it stays green. The view stays for 3 s,
        // fades over 0.9 s, then is hidden with alpha set back to 1 for the next notice.
        fermaLampeggio()
        a.animate().cancel(); a.alpha = 1f
        a.visibility = View.VISIBLE
        a.setText(R.string.istruzione_moto_fatto)
        a.indicaBersaglio = false
        tintaAvviso(ContextCompat.getColor(this, R.color.kf_ok))
        a.animate().alpha(0f).setStartDelay(ATTESA_CONFERMA_MS)
            .setDuration(DISSOLVENZA_MS).withEndAction {
                a.visibility = View.GONE; a.alpha = 1f
            }.start()
    }

    private fun nascondiAvviso() {
        val a = binding.txtIstruzioneMoto
        // Like the yellow notice, it cancels any fade first, so a fade's end action cannot run
        // after this.
        a.animate().cancel(); a.alpha = 1f
        a.visibility = View.GONE
        a.indicaBersaglio = false
        fermaLampeggio()
    }

    private fun avviaLampeggio() {
        lampeggioAvviso.avvia()
    }

    private fun fermaLampeggio() {
        lampeggioAvviso.ferma()
    }

    private fun tintaAvviso(colore: Int) { binding.txtIstruzioneMoto.coloreAvviso = colore }
    private fun tintaAvvisoRete(colore: Int) { binding.txtAvvisoRete.coloreAvviso = colore }

    private fun spunta(vista: TextView, ok: Boolean) {
        segno(vista, if (ok) "✓" else "✗", if (ok) R.color.kf_ok else R.color.kf_error)
    }

    private fun segno(vista: TextView, testo: String, colorRes: Int) {
        vista.text = testo
        vista.setTextColor(ContextCompat.getColor(this, colorRes))
    }

    // ---------------------------------------------------------- azioni bottoni

    private fun premutoAvviaFerma() {
        // While running, the press means stop: the time is recorded for
        // aspettaLaChiusuraDellaSessione, a stop action goes to the service, and a redraw follows
        // 400 ms later.
        if (MirrorService.inEsecuzione) {
            istanteFermaChiesta = SystemClock.elapsedRealtime()
            startService(Intent(this, MirrorService::class.java).setAction("it.bradalia.mirror.FERMA"))
            orologio.postDelayed(ridisegna, RIDISEGNO_DOPO_COMANDO_MS)
        } else {
            if (motoScelta == null) {
                Toast.makeText(this, R.string.msg_scegli_moto_prima, Toast.LENGTH_LONG).show()
                return
            }
            // The search is stopped as soon as starting begins, before any dialog.
            ricerca.ferma()
            // Prima lo sblocco, poi il permesso di sovrapposizione, infine il
            // consenso alla registrazione dello schermo.
            Sblocco.seSiPuo(this) {
                chiediPermessoSchermoAcceso {
                    val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                    EventLog.data(R.string.log_ui_chiesto_consenso)
                    // The consent screen's answer comes back to consensoCattura.
                    consensoCattura.launch(mpm.createScreenCaptureIntent())
                }
            }
        }
    }

    private fun internetPerLaDiagnosi(): Boolean = Server.siPuoMandare(this)

    /** La diagnosi non è attiva per questo codice: si può copiarlo e scrivere su Telegram. */
    private fun mostraDiagnosiDaAttivare(codice: String) {
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.diag_da_attivare_testo, codice))
        val d = builder
            .setTitle(R.string.diag_da_attivare_titolo)
            .setView(tetto)
            .setPositiveButton(R.string.diag_da_attivare_copia, null)   // impostato sotto, col dialog aperto
            .setNeutralButton(R.string.diag_da_attivare_telegram) { _, _ -> apriGruppoTelegram() }
            .setNegativeButton(R.string.diag_chiudi, null)
            .create()
        // "Copia" non chiude il dialog.
        d.setOnShowListener {
            // Set once the dialog is shown, because the button exists only then. This listener
            // replaces the default one, so copying does not close the dialog.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    val appunti = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The code serves as both the clip label and its text. Clipboard errors are
                    // ignored without a message.
                    appunti.setPrimaryClip(ClipData.newPlainText(codice, codice))
                    Toast.makeText(this, R.string.diag_da_attivare_copiato, Toast.LENGTH_SHORT).show()
                } catch (_: Throwable) {
                }
            }
        }
        d.show()
        // getButton is valid here because show() has already run.
        tetto.lasciaSpazioAiPulsanti(d.getButton(AlertDialog.BUTTON_POSITIVE))
    }

    /** Scrive la diagnosi e la manda al server col codice della moto. */
    private fun condividiLog() {
        // The diagnostics are written again right before sending, so the file is current.
        Diagnosi.scrivi(this)
        val running = MirrorService.inEsecuzione
        // Col mirroring acceso, i riepiloghi finora finiscono nel log prima dell'invio.
        if (running) {
            ContatoreVideo.riepilogaSenzaChiudere()
            MirrorService.raccontaLaSessione()
            ContatoreCodifica.riepilogaSenzaChiudere()
            StatoGrafico.riepilogaSenzaChiudere()
            FotogrammaVivo.riepilogaSenzaChiudere(SystemClock.elapsedRealtime())
            CaduteCollegamento.riepilogaSenzaChiudere()
            ScatolaNera.scaricaFinora()
            MirrorService.raccontaFinora()
        }
        val logFile = EventLog.logFile()
        // With no log file, or a missing one, it stops here with a toast.
        if (logFile == null || !logFile.exists()) {
            Toast.makeText(this, R.string.msg_empty, Toast.LENGTH_SHORT).show()
            return
        }
        val codice = CodiceMoto.di(this)
        if (codice == null) {
            // Senza codice della moto non si manda: si spiega perché manca.
            val ostacolo = RicercaMoto(this).perche()
            val motivo = when (ostacolo) {
                RicercaMoto.Ostacolo.PERMESSO_NEGATO -> getString(R.string.diag_serve_moto_permesso)
                RicercaMoto.Ostacolo.NESSUNO -> getString(R.string.diag_serve_moto_ricerca)
                else -> getString(R.string.diag_serve_moto_abbina)
            }
            val builder = AlertDialog.Builder(this)
            val tetto = ScrollViewConTetto.conTesto(builder.context, motivo)
            tetto.lasciaSpazioAiPulsanti(
                builder.setTitle(R.string.diag_serve_moto_titolo)
                    .setView(tetto)
                    .setPositiveButton(R.string.diag_ho_capito, null)
                    .show().getButton(AlertDialog.BUTTON_POSITIVE)
            )
            return
        }
        // Internet availability is sampled before sending, so a later failure can be explained as
        // no Internet.
        val senzaInternet = !internetPerLaDiagnosi()
        // The flag is in the companion object, so it is shared by every instance of this activity,
        // for example one recreated while a send is still running.
        if (invioDiagnosiInCorso) {
            Toast.makeText(this, R.string.diag_invio_in_corso, Toast.LENGTH_SHORT).show()
            return
        }
        // Set on the main thread before the thread starts, and cleared in dopoInvioDiagnosi; the
        // button is also disabled and the veil shown until then.
        invioDiagnosiInCorso = true
        binding.btnShareLog.isEnabled = false
        binding.veloInvioDiagnosi.visibility = View.VISIBLE
        // The send runs off the main thread. The wait and the logging are each wrapped so their
        // errors do not stop the send, and the result goes back through runOnUiThread.
        Thread {
            // Se la sessione si sta chiudendo, si aspetta che finisca.
            try { aspettaLaChiusuraDellaSessione() } catch (_: Throwable) {}
            val esito = Server.mandaDiagnosi(this, codice, logFile)
            try {
                if (esito == Server.EsitoDiagnosi.ARRIVATA) EventLog.ok(R.string.log_ui_diagnosi_inviata)
                else EventLog.warn(R.string.log_ui_diagnosi_non_inviata)
            } catch (_: Throwable) {}
            runOnUiThread { dopoInvioDiagnosi(esito, codice, senzaInternet) }
        }.start()
    }

    /** Sul thread della UI, a invio finito. */
    private fun dopoInvioDiagnosi(esito: Server.EsitoDiagnosi, codice: String, senzaInternet: Boolean) {
        // The flag and the views are restored before the finishing check, so the flag is cleared
        // even when the activity is gone. Each view update is wrapped on its own.
        invioDiagnosiInCorso = false
        try { binding.veloInvioDiagnosi.visibility = View.GONE } catch (_: Throwable) {}
        try { binding.btnShareLog.isEnabled = true } catch (_: Throwable) {}
        if (isFinishing || isDestroyed) return
        // NON_RIUSCITA is split by the Internet state sampled before the send.
        when (esito) {
            Server.EsitoDiagnosi.ARRIVATA -> mostraDiagnosiInviata(codice)
            Server.EsitoDiagnosi.NON_ATTIVA -> mostraDiagnosiDaAttivare(codice)
            Server.EsitoDiagnosi.NON_RIUSCITA ->
                if (senzaInternet) mostraDiagnosiSenzaInternet() else mostraDiagnosiNonInviata()
        }
    }

    private fun mostraDiagnosiSenzaInternet() {
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.diag_senza_internet_testo))
        tetto.lasciaSpazioAiPulsanti(
            builder.setTitle(R.string.diag_senza_internet_titolo)
                .setView(tetto)
                .setPositiveButton(R.string.diag_ho_capito, null)
                .show().getButton(AlertDialog.BUTTON_POSITIVE)
        )
    }

    /** Aspetta, con dei limiti, che la sessione di mirroring finisca di
     *  chiudersi, così il log è completo. */
    @Throws(InterruptedException::class)
    private fun aspettaLaChiusuraDellaSessione() {
        // Three bounded phases on the calling thread, polling every 50 ms. Example: stop pressed 1
        // s ago allows up to 700 ms for closing to begin, up to 2000 ms for it to end, and up to
        // 1500 ms joining the encoder thread, about 4.2 s at most.
        val da = SystemClock.elapsedRealtime()
        // Arresto appena chiesto: si lascia al servizio il tempo di cominciare a chiudere.
        val fermaFresca = istanteFermaChiesta > 0 &&
            SystemClock.elapsedRealtime() - istanteFermaChiesta <
            FERMA_RECENTE_MS
        // Only after a stop in the last 3 s does it wait for the closing flag to appear, because
        // right after the stop the service can still be running without having started to close.
        if (fermaFresca) {
            val fine = SystemClock.elapsedRealtime() + ATTESA_FERMA_PARTITA_MS
            while (MirrorService.inEsecuzione && !MirrorService.chiusuraInCorso &&
                SystemClock.elapsedRealtime() < fine
            ) Thread.sleep(50)
        }
        // Without a recent stop only this phase and the join remain; with no closing in progress
        // this loop returns at once.
        val scadenza = SystemClock.elapsedRealtime() + ATTESA_CHIUSURA_CORPO_MS
        while (MirrorService.chiusuraInCorso && SystemClock.elapsedRealtime() < scadenza)
            Thread.sleep(50)
        val codifica = MirrorService.chiusuraCodifica
        // The timed join returns after 1500 ms even if the thread is still alive.
        if (codifica != null && codifica.isAlive) codifica.join(ATTESA_CHIUSURA_CODIFICA_MS)
        val durata = SystemClock.elapsedRealtime() - da
        val ancoraInChiusura = MirrorService.chiusuraInCorso || (codifica?.isAlive == true)
        // It logs only waits of 50 ms or more, or a wait that ended with closing still in
        // progress, in which case the expired-wait message is used.
        if (durata >= 50 || ancoraInChiusura) EventLog.data(
            if (ancoraInChiusura) R.string.log_dati_attesa_chiusura_scaduta else R.string.log_dati_attesa_chiusura, durata,
        )
    }

    private fun copiaCodiceMoto() {
        // Nothing happens without a code; clipboard errors are ignored without a message.
        val codice = CodiceMoto.di(this) ?: return
        try {
            val appunti = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            appunti.setPrimaryClip(ClipData.newPlainText("KF Mirror", codice))
            Toast.makeText(this, R.string.menu_codice_copiato, Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {
        }
    }

    private fun mostraDiagnosiInviata(codice: String) {
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.diag_inviata_testo, codice))
        tetto.lasciaSpazioAiPulsanti(
            builder.setTitle(R.string.diag_inviata_titolo)
                .setView(tetto)
                .setPositiveButton(R.string.diag_ho_capito, null)
                .setNeutralButton(R.string.diag_copia_seriale) { _, _ -> copiaCodiceMoto() }
                .show().getButton(AlertDialog.BUTTON_POSITIVE)
        )
    }


    private fun mostraDiagnosiNonInviata() {
        // Il consiglio sul Wi-Fi cambia se il mirroring è acceso.
        val motivo = getString(R.string.diag_fallita_testo) +
            "\n\n" + getString(
                if (MirrorService.inEsecuzione) R.string.diag_fallita_wifi_mirroring
                else R.string.diag_fallita_wifi,
            )
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, motivo)
        tetto.lasciaSpazioAiPulsanti(
            builder.setTitle(R.string.diag_fallita_titolo)
                .setView(tetto)
                .setPositiveButton(R.string.diag_riprova) { _, _ -> condividiLog() }
                .setNegativeButton(R.string.diag_chiudi, null)
                .show().getButton(AlertDialog.BUTTON_POSITIVE)
        )
    }

    /** Se la rete della moto risulta bucata, lo si spiega una volta sola. */
    private fun guardaSeLaReteEBucata() {
        // Col mirroring acceso lo stato lo tiene il servizio.
        if (!MirrorService.inEsecuzione) {
            // When idle this screen recomputes the shared flag: the network counts as broken only
            // if ReteBucata reports it and the current network is the device's.
            MirrorService.reteBucata = ReteBucata.cSiE(this) && ReteMoto.leggi(this).eLaMoto
        }
        // A healthy state re-arms the explanation, so each new time the network breaks it is
        // explained once.
        if (!MirrorService.reteBucata) { reteBucataGiaSpiegata = false; return }
        // Not shown on an activity that is finishing.
        if (!reteBucataGiaSpiegata && !isFinishing) {
            reteBucataGiaSpiegata = true
            Sblocco.mostraReteBucata(this)
        }
    }
    private var reteBucataGiaSpiegata = false

    /**
     * Shows or hides the code row, then recomputes the outer block, which depends on it.
     */
    private fun aggiornaCodiceMoto() {
        val codice = CodiceMoto.di(this)
        if (codice == null) {
            binding.gruppoCodiceMoto.visibility = View.GONE
            aggiornaBloccoMoto()
            return
        }
        binding.txtCodiceMoto.text = getString(R.string.menu_codice_moto, codice)
        binding.gruppoCodiceMoto.visibility = View.VISIBLE
        aggiornaBloccoMoto()
    }

    /** Il blocco della moto si vede se almeno una delle sue parti è visibile. */
    private fun aggiornaBloccoMoto() {
        // Reads the three visibilities set by aggiornaSpunte and aggiornaCodiceMoto, so it must be
        // called after them.
        val qualcheParteVisibile = binding.gruppoMoto.visibility == View.VISIBLE ||
            binding.gruppoCodiceMoto.visibility == View.VISIBLE ||
            binding.btnCambiaMoto.visibility == View.VISIBLE
        binding.bloccoMoto.visibility = if (qualcheParteVisibile) View.VISIBLE else View.GONE
    }

    /**
     * Any failure, or a null versionName, gives "?".
     */
    private fun versione(): String =
        runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "?"

    /**
     * Times are in milliseconds. The AVVISO_* values are plain codes compared in
     * aggiornaAvvisoSchermoIntero, and ultimoAvviso holds the last one shown.
     */
    companion object {
        const val ALONE_CONTRIBUTO_DP = 12
        const val ATTESA_CHIUSURA_CODIFICA_MS = 1500L
        const val ATTESA_CHIUSURA_CORPO_MS = 2000L
        const val ATTESA_CONFERMA_MS = 3000L
        /**
         * 300000 ms is 5 minutes: how long after connecting to the device network the no-Internet
         * warning may stay.
         */
        private const val ATTESA_DOMANDA_RETE_MS = 300000L
        const val ATTESA_FERMA_PARTITA_MS = 700L
        const val AVVISO_FATTO = 2
        const val AVVISO_FRECCIA = 1
        const val AVVISO_MUTO = 5
        const val AVVISO_PORTE_OCCUPATE = 7
        const val AVVISO_TORNATO = 3
        const val AVVISO_UNA_SOLA_APP = 6
        const val BATTITO_CONTRIBUTO_MS = 800L
        const val DISSOLVENZA_MS = 900L
        const val DURATA_LAMPEGGIO_MS = 700L
        /**
         * A stop pressed within these 3 s makes the diagnostics send first wait up to
         * ATTESA_FERMA_PARTITA_MS for closing to begin.
         */
        const val FERMA_RECENTE_MS = 3000L
        const val RIDISEGNO_DOPO_COMANDO_MS = 400L
        const val RITMO_CONTROLLO_MS = 2000L
        const val TELEGRAM_URL = "https://t.me/gruppo_esempio"
        /**
         * For 30 s after a spinner touch, list rebuilds are skipped and a selection counts as the
         * user's.
         */
        const val TOCCO_VALIDO_MS = 30000L

        /** Non si lanciano due invii della diagnosi insieme. */
        var invioDiagnosiInCorso = false
    }
}

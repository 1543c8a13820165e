/*
 * Guides the user through pairing two tyre sensors over Bluetooth LE: a front-wheel step, a
 * rear-wheel step, and a check step where the pair is saved. The AbbinamentoGomme instance `abb`
 * owns the current step and phase. The activity feeds it three things: a half-second tick, scan
 * results from the BLE callback, and the two buttons. It redraws the page through disegna whenever
 * `abb` reports a change. A scan starts only with the search permission, Bluetooth on, and a slot
 * granted by ContaRicerche; without a slot the start is retried later on the main-thread handler.
 * The tick and the scan live only between onResume and onPause, and per-address readings and
 * reception statistics feed the save and the closing log.
 */
package it.bradalia.mirror

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import it.bradalia.mirror.databinding.ActivityAbbinamentoSensoriBinding
import java.util.Locale

class AbbinamentoSensoriActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything touches a view; if onCreate finishes early for a
     * missing bike, no later method that uses it may run.
     */
    private lateinit var b: ActivityAbbinamentoSensoriBinding

    /**
     * Holds step and phase for the whole page; every method reads `passo` and `fase` from here
     * rather than keeping its own copy.
     */
    private val abb = AbbinamentoGomme()

    // Le pressioni sono sullo schermo già nelle unità scelte dall'utente.
    private fun pressione(psi: Double): String =
        if (Preferenze.di(this).getBoolean("gomme_bar", true))
            /**
             * Uses bar when the gomme_bar preference is missing or true: barScritti converts psi
             * and the result gets one decimal in the default locale, while psi is simply rounded,
             * so 32.4 shows as 32.
             */
            getString(R.string.gomme_valore_bar,
                String.format(Locale.getDefault(), "%.1f", SensoriPneumatici.barScritti(psi)))
        else getString(R.string.gomme_valore_psi, Math.round(psi).toString())

    /**
     * Gradi are shown as given in Celsius; for Fahrenheit they are converted and rounded, so 20
     * becomes 68.
     */
    private fun temperatura(gradi: Int): String =
        if (Preferenze.di(this).getBoolean("gomme_celsius", true))
            getString(R.string.gomme_valore_celsius, gradi)
        else getString(R.string.gomme_valore_fahrenheit,
            Math.round(gradi * 1.8 + 32).toInt())

    /**
     * Main-looper handler for both the tick and the postponed scan start, so both run on the UI
     * thread and can touch views and fields without locking.
     */
    private val orologio = Handler(Looper.getMainLooper())

    // Una sola ricerca per volta.
    private var ricercaAccesa: Boolean = false

    // null alla prima pagina; poi lo scorrimento torna in cima solo quando cambiano passo o fase.
    private var disegnata: Pair<AbbinamentoGomme.Passo, AbbinamentoGomme.Fase>? = null

    // Ultima lettura sentita per ogni indirizzo, in maiuscolo.
    private val ultime = HashMap<String, SensoriPneumatici.Lettura>()

    // Statistiche di ricezione per indirizzo, scritte nel log alla chiusura.
    private class Ricezioni(
        var volte: Int = 0,
        var primaMs: Long = 0L,
        var ultimaMs: Long = 0L,
        var minMs: Long = Long.MAX_VALUE,
        var maxMs: Long = 0L
    )
    /**
     * Keyed by the uppercased address, like `ultime`, so one sensor never gets two entries.
     */
    private val ricezioni = HashMap<String, Ricezioni>()

    // Indirizzi sentiti da fermi, contati quando non si trova niente.
    private val sentitiFermi = HashSet<String>()

    // Per il log di chiusura: pagina aperta davvero e abbinamento salvato.
    private var aperta = false
    /**
     * Set only after a successful save, so onDestroy logs an abandoned pairing only when nothing
     * was saved.
     */
    private var salvato = false

    /**
     * Action to run once the permission dialog returns; set by conIlPermesso.
     */
    private var dopoIlPermesso: (() -> Unit)? = null
    /**
     * Registered as a field initialiser because registerForActivityResult must be called before
     * the activity is started.
     */
    private val permessi = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { quali ->
        Requisiti.ricordaLaRisposta(this, quali)
        // The pending action is taken and cleared before it runs, so a later permission result
        // cannot replay it.
        val azione = dopoIlPermesso
        dopoIlPermesso = null

        if (permessoDellaRicerca()) azione?.invoke()
        else {
            // On refusal the pending action is dropped and the permissions page is opened;
            // runCatching swallows a failure to start it.
            EventLog.data(R.string.log_abbina_senza_permesso)
            runCatching { startActivity(Intent(this, PermessiActivity::class.java)) }
        }
    }

    // La ricerca rimandata finché ContaRicerche non libera un posto.
    private var ricercaInAttesa: Boolean = false
    /**
     * Retry of the scan start after ContaRicerche refused a slot; removed whenever the scan is
     * started or stopped so it cannot fire twice.
     */
    private val ricercaRinviata = Runnable { accendiRicerca() }

    /**
     * The same callback instance is passed to startScan and stopScan, which is how the scanner
     * identifies the scan to stop.
     */
    private val richiamo = object : ScanCallback() {
        override fun onScanResult(tipo: Int, risultato: ScanResult?) {
            risultato?.let { sentito(it) }
        }
        override fun onBatchScanResults(risultati: MutableList<ScanResult>?) {
            risultati?.forEach { sentito(it) }
        }
        // Only the flag is cleared; no retry happens here, and the next start comes from onResume,
        // a button, or the postponed Runnable.
        override fun onScanFailed(codice: Int) {
            // La ricerca è caduta da sola.
            ricercaAccesa = false
            EventLog.data(R.string.log_abbina_ricerca_fallita, codice)
        }
    }

    /**
     * Runs every MEZZO_SECONDO_MS; abb.tic returns true when time or the Bluetooth state changed
     * the phase, and only then is the page fully redrawn.
     */
    private val ticchettio = object : Runnable {
        override fun run() {
            val acceso = bluetoothAcceso()
            // Bluetooth spento: si ferma la ricerca.
            if (!acceso && ricercaAccesa) spegniRicerca()

            if (abb.tic(adesso(), acceso)) {
                when (abb.fase) {
                    // Nel log anche quanti sensori si sono sentiti da fermi.
                    AbbinamentoGomme.Fase.NIENTE -> EventLog.data(
                        R.string.log_abbina_niente,
                        abb.passo.numero, sentitiFermi.size
                    )
                    AbbinamentoGomme.Fase.BLUETOOTH_SPENTO -> bluetoothSpento()
                    else -> {}
                }
                disegna()
            }
            // Altrimenti si aggiornano solo i secondi rimasti.
            else if (abb.fase == AbbinamentoGomme.Fase.ASCOLTO) scriviSecondi()
            // Reposts itself, so the loop continues until onPause removes it.
            orologio.postDelayed(this, MEZZO_SECONDO_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAbbinamentoSensoriBinding.inflate(layoutInflater)
        setContentView(b.root)
        // System bar insets become padding on the root view so content is not drawn under them.
        ViewCompat.setOnApplyWindowInsetsListener(b.radice) { v, barre ->
            val c = barre.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(c.left, c.top, c.right, c.bottom); barre
        }

        // Senza una moto scelta la pagina avvisa e si chiude.
        if (CodiceMoto.di(this) == null) {
            Toast.makeText(this, R.string.plugin_scegli_moto, Toast.LENGTH_LONG).show()
            finish(); return
        }
        // Set only after the bike check, so a page closed at once writes no closing log.
        aperta = true
        // Logs where the already-saved pairing came from, one string for each Origine value.
        EventLog.data(R.string.log_abbina_aperta,
            EventLog.Res(when (SensoriPneumatici.abbinamentoSalvato(this).origine) {
                SensoriPneumatici.Origine.DISPLAY ->
                    R.string.log_gomme_plugin_abbinate_display
                SensoriPneumatici.Origine.META ->
                    R.string.log_gomme_plugin_abbinate_meta
                SensoriPneumatici.Origine.PILOTA ->
                    R.string.log_gomme_plugin_abbinate_pilota
                SensoriPneumatici.Origine.NESSUNA ->
                    R.string.log_gomme_plugin_abbinate_nessuno
            }))

        // Freccia e gesto indietro tornano al passo precedente.
        b.btnFreccia.setOnClickListener { indietro() }
        // The dispatcher callback is always enabled, so system back never closes the page
        // directly; indietro decides between the previous step and finish.
        onBackPressedDispatcher.addCallback(this) { indietro() }
        b.btnPrimo.setOnClickListener { primo() }
        b.btnSecondo.setOnClickListener { secondo() }

        disegna()
    }

    override fun onResume() {
        super.onResume()
        // The only place that starts a scan on its own; the tick can stop one but never restarts
        // it.
        if (permessoDellaRicerca() && bluetoothAcceso()) accendiRicerca()
        orologio.post(ticchettio)
        MirrorService.schermataDavanti(this, true)
    }

    override fun onPause() {
        MirrorService.schermataDavanti(this, false)
        // Tick and scan are both stopped on pause, so no BLE results or phase changes arrive while
        // the page is in the background.
        super.onPause(); orologio.removeCallbacks(ticchettio); spegniRicerca()
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing skips logging on a configuration-change destroy; the step number records
        // where the user gave up.
        if (isFinishing && aperta && !salvato)
            EventLog.data(R.string.log_abbina_chiusa, abb.passo.numero)

        // Alla chiusura, una riga di log per ogni sensore sentito.
        if (isFinishing) ricezioni.forEach { (indirizzo, r) ->
            EventLog.data(R.string.log_abbina_ricezioni, indirizzo, r.volte,
                TocchiScuri.tempo(r.ultimaMs - r.primaMs),
                if (r.volte > 1) secondi(r.minMs) else "-",
                if (r.volte > 1) secondi(r.maxMs) else "-")
        }
    }

    /**
     * Locale.ITALY gives a decimal comma, so 1500 ms becomes "1,5 s".
     */
    private fun secondi(ms: Long) = String.format(Locale.ITALY, "%.1f s", ms / 1000.0)

    // --- i due gesti della pagina ------------------------------------------------------

    private fun primo() {
        // On the check step the primary button always saves, whatever the phase.
        if (abb.passo == AbbinamentoGomme.Passo.CONTROLLO) { salva(); return }
        when (abb.fase) {
            // Starting and retrying both go through conIlPermesso, so listening never begins
            // without the search permission.
            AbbinamentoGomme.Fase.ISTRUZIONI ->
                conIlPermesso { abb.inizia(adesso(), bluetoothAcceso()); dopoLAttesa() }
            AbbinamentoGomme.Fase.NIENTE, AbbinamentoGomme.Fase.BLUETOOTH_SPENTO ->
                conIlPermesso { abb.riprova(adesso(), bluetoothAcceso()); dopoLAttesa() }
            AbbinamentoGomme.Fase.TROVATO -> {
                // Sensor and step number are read before conferma so the log names the ones that
                // were confirmed.
                val quale = abb.trovato
                val passo = abb.passo.numero
                abb.conferma()
                quale?.let { EventLog.data(R.string.log_abbina_confermato, passo, it.indirizzo) }
                disegna()
            }
            // Nothing to do: the primary button is hidden while listening.
            AbbinamentoGomme.Fase.ASCOLTO -> {}
        }
    }

    private fun secondo() = indietro()

    private fun indietro() {
        // Dal primo passo si chiude la pagina.
        if (!abb.indietro()) { finish(); return }
        disegna()
    }

    /**
     * After starting or retrying, a listening phase needs a scan, while Bluetooth off stops any
     * scan and logs it; both paths end in a redraw.
     */
    private fun dopoLAttesa() {
        if (abb.fase == AbbinamentoGomme.Fase.ASCOLTO) accendiRicerca()
        if (abb.fase == AbbinamentoGomme.Fase.BLUETOOTH_SPENTO) bluetoothSpento()
        disegna()
    }

    private fun salva() {
        // Nothing happens if abb has no complete pair to save.
        val (ant, post) = abb.daSalvare() ?: return
        // Senza una moto scelta il salvataggio non riesce.
        if (!SensoriPneumatici.salvaAbbinamento(this, ant, post)) {
            EventLog.data(R.string.log_abbina_non_salvato)
            Toast.makeText(this, R.string.plugin_scegli_moto, Toast.LENGTH_LONG).show(); return
        }
        salvato = true
        EventLog.data(R.string.log_abbina_salvato, ant, post)

        // L'ultima lettura sentita qui vale già per i sensori salvati.
        for (indirizzo in listOf(ant, post))
            // Uppercased to match how sentito keys `ultime`; the stored reading is handed over
            // only for sensors actually heard on this page.
            ultime[indirizzo.uppercase(Locale.ROOT)]?.let {
                SensoriPneumatici.letturaDallAbbinamento(this, indirizzo, it)
            }

        // Se il servizio è in esecuzione gli si manda l'azione delle gomme.
        if (MirrorService.inEsecuzione) runCatching { startService(
            Intent(this, MirrorService::class.java).setAction("it.bradalia.mirror.PLUGIN_GOMME")
        ) }

        // The page closes only after a successful save; a failed save leaves it open on the check
        // step.
        finish()
    }

    // --- permessi e Bluetooth ----------------------------------------------------------

    private fun permessoDellaRicerca(): Boolean = SensoriPneumatici.permessoDellaRicerca(this)

    private fun conIlPermesso(cosa: () -> Unit) {
        // With the permission already granted, the action runs at once.
        if (permessoDellaRicerca()) { cosa(); return }
        // Prima di Android 12 non c'è un permesso da chiedere qui: si chiude.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { finish(); return }
        // The action waits in dopoIlPermesso until the launcher's result arrives.
        dopoIlPermesso = cosa
        // Refusals are recorded before the request is launched.
        Requisiti.ricordaIRifiuti(this, Requisiti.PERMESSI_BLUETOOTH)
        runCatching { permessi.launch(Requisiti.PERMESSI_BLUETOOTH) }
    }

    /**
     * A missing manager or adapter, or any exception, counts as Bluetooth off.
     */
    private fun bluetoothAcceso(): Boolean = runCatching {
        (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.isEnabled
    }.getOrNull() == true

    private fun bluetoothSpento() {
        spegniRicerca(); EventLog.data(R.string.log_abbina_bluetooth, abb.passo.numero)
    }

    /**
     * Null when Bluetooth is off or unavailable; every caller treats null as no scan.
     */
    private fun scanner(): BluetoothLeScanner? = runCatching {
        (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.bluetoothLeScanner
    }.getOrNull()

    // --- la ricerca e quel che si legge ------------------------------------------------

    private fun accendiRicerca() {
        // Guards against starting a second scan on top of a running one.
        if (ricercaAccesa) return

        // Drops any pending retry, since this call is itself the start.
        orologio.removeCallbacks(ricercaRinviata)
        val prima = adesso()
        // Returns a slot or null; on null, attesa says how many milliseconds until one frees up.
        val posto = ContaRicerche.prenota(1, prima)
        if (posto == null) {
            val tra = ContaRicerche.attesa(1, prima)
            // The postponement is logged only the first time, not on every retry.
            if (!ricercaInAttesa) EventLog.data(R.string.log_ricerche_rimandata,
                EventLog.Res(R.string.log_ricerche_pagina), secondi(tra),
                ContaRicerche.nellaFinestra(prima))
            ricercaInAttesa = true

            // Si riprova quando ContaRicerche libera un posto.
            abb.ricercaInAttesa()
            orologio.postDelayed(ricercaRinviata, tra)
            disegna(); return
        }
        ricercaInAttesa = false

        val scanner = scanner()
        // Senza scanner il posto prenotato si restituisce.
        if (scanner == null) ContaRicerche.restituisci(posto)
        // Si ferma un'eventuale ricerca rimasta accesa prima di riaccenderla.
        runCatching { scanner?.stopScan(richiamo) }

        val impostazioni = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

        // True only when a scanner exists and startScan did not throw.
        ricercaAccesa = scanner != null && runCatching {
            scanner.startScan(null, impostazioni, richiamo)
        }.isSuccess
        // The slot is marked as started whenever a scanner existed, even if startScan threw.
        if (scanner != null) ContaRicerche.partite(posto, adesso())

        if (!ricercaAccesa) EventLog.data(R.string.log_abbina_ricerca_non_parte)

        // Read before ricercaPartita clears it, so the redraw happens only when the waiting text
        // must be replaced by the countdown.
        val primaDiPartire = abb.aspettaLaRicerca
        abb.ricercaPartita(adesso())
        if (primaDiPartire) disegna()
    }

    private fun spegniRicerca() {
        // Also cancels a postponed start, so a stopped page never starts scanning later on its
        // own.
        ricercaAccesa = false
        orologio.removeCallbacks(ricercaRinviata)
        ricercaInAttesa = false
        runCatching { scanner()?.stopScan(richiamo) }
    }

    /** Legge un annuncio: se viene da un sensore delle gomme, lo registra e lo passa all'abbinamento. */
    private fun sentito(r: ScanResult) {
        // Results can still be delivered after finish; they are ignored.
        if (isFinishing || isDestroyed) return
        val device = r.device ?: return
        val address = device.address ?: return
        val scan = r.scanRecord ?: return
        if (!SensoriGomme.eUnSensore(
                address, scan.deviceName,
                scan.serviceUuids?.map { it.uuid.toString() } ?: emptyList()
            )) return

        val dati = scan.bytes ?: return
        // Adverts whose payload SensoriGomme cannot decode are dropped before any statistics are
        // touched.
        val letto = SensoriGomme.leggi(dati) ?: return
        val ora = adesso()
        val lettura = SensoriPneumatici.Lettura(letto.psi, letto.gradi, letto.volt, ora)

        val indirizzo = address.uppercase(Locale.ROOT)
        ultime[indirizzo] = lettura

        // Intervalli tra due ricezioni dello stesso sensore.
        ricezioni.getOrPut(indirizzo) { Ricezioni() }.let { r ->
            if (r.volte > 0) {
                (ora - r.ultimaMs).let {
                    if (it < r.minMs) r.minMs = it
                    if (it > r.maxMs) r.maxMs = it
                }
            } else r.primaMs = ora
            r.ultimaMs = ora
            r.volte++
        }

        // Signal flags are a hex string parsed in base 16; a missing or non-hex value gives null.
        val segnali = SensoriGomme.segnaliDi(dati)?.toIntOrNull(16)
        // Captured before abb.sentito, so a switch to TROVATO caused by this very advert can be
        // detected below.
        val inAscolto = abb.passo != AbbinamentoGomme.Passo.CONTROLLO &&
                abb.fase == AbbinamentoGomme.Fase.ASCOLTO
        val cambiato = abb.sentito(address, segnali, letto.psi, letto.gradi)

        // Se questo annuncio ha fatto trovare il sensore, si scrive nel log.
        if (inAscolto && abb.fase == AbbinamentoGomme.Fase.TROVATO) abb.trovato?.let { g ->
            EventLog.data(R.string.log_abbina_proposto, abb.passo.numero,
                g.indirizzo, SensoriGomme.segnaliDi(dati) ?: "-",
                String.format(Locale.ITALY, "%.1f", g.psi), g.gradi)
        }
        else if (segnali == null || (segnali and AbbinamentoGomme.PRESSIONE_CHE_CAMBIA) == 0) sentitiFermi.add(indirizzo)

        if (cambiato) disegna()
    }

    /**
     * Monotonic time that includes deep sleep and ignores wall-clock changes, used for all timing
     * here and in abb.
     */
    private fun adesso() = SystemClock.elapsedRealtime()

    // --- la pagina ---------------------------------------------------------------------

    private fun disegna() {
        val passo = abb.passo
        val fase = abb.fase

        b.txtStep.text = getString(R.string.abbina_step, passo.numero)
        // Bar i is lit when i < numero, so step 2 lights the first two bars.
        listOf(b.barra1, b.barra2, b.barra3).forEachIndexed { i, barra ->
            barra.setBackgroundResource(
                if (i < passo.numero) R.drawable.barra_passo_accesa else R.drawable.barra_passo_spenta)
        }

        // Tutto nascosto, poi si mostra solo quel che serve alla fase.
        listOf(b.imgMoto, b.imgTondo, b.gruppoIstruzioni, b.gruppoAttesa, b.gruppoTrovato,
            b.txtPrimo, b.txtSecondo, b.gruppoControllo).forEach { it.visibility = View.GONE }
        b.btnPrimo.visibility = View.VISIBLE
        // The secondary button always reads "back" and calls indietro.
        b.btnSecondo.setText(R.string.abbina_indietro)

        val anteriore = passo == AbbinamentoGomme.Passo.ANTERIORE
        if (passo == AbbinamentoGomme.Passo.CONTROLLO) {
            b.txtTitolo.setText(R.string.abbina_controlla)
            b.gruppoControllo.visibility = View.VISIBLE
            // Empty while that wheel has no sensor.
            b.txtControlloAnteriore.text = abb.anteriore?.indirizzo ?: ""
            b.txtControlloPosteriore.text = abb.posteriore?.indirizzo ?: ""
            b.txtControlloAnteriorePressione.text =
                abb.anteriore?.let { pressione(it.psi) } ?: ""
            b.txtControlloPosteriorePressione.text =
                abb.posteriore?.let { pressione(it.psi) } ?: ""
            b.btnPrimo.setText(R.string.abbina_salva)
        } else when (fase) {
            AbbinamentoGomme.Fase.ISTRUZIONI -> {
                b.txtTitolo.setText(if (anteriore) R.string.abbina_ruota_anteriore
                    else R.string.abbina_ruota_posteriore)
                mostra(b.imgMoto, if (anteriore) R.drawable.moto_anteriore
                    else R.drawable.moto_posteriore)
                b.gruppoIstruzioni.visibility = View.VISIBLE
                b.txtAvvicinati.setText(if (anteriore) R.string.abbina_avvicinati_anteriore
                    else R.string.abbina_avvicinati_posteriore)
                b.btnPrimo.setText(R.string.abbina_inizia)
            }
            AbbinamentoGomme.Fase.NIENTE -> {
                b.txtTitolo.setText(R.string.abbina_niente)
                mostra(b.imgTondo, R.drawable.badge_nessun_segnale)
                testi(if (anteriore) R.string.abbina_niente_anteriore else R.string.abbina_niente_posteriore,
                    R.string.abbina_niente_consiglio)
                b.btnPrimo.setText(R.string.abbina_riprova)
            }
            AbbinamentoGomme.Fase.BLUETOOTH_SPENTO -> {
                b.txtTitolo.setText(R.string.abbina_bluetooth_spento)
                mostra(b.imgTondo, R.drawable.badge_bluetooth_spento)
                testi(R.string.abbina_bluetooth_testo, R.string.abbina_bluetooth_accendi)
                b.btnPrimo.setText(R.string.abbina_riprova)
            }
            AbbinamentoGomme.Fase.TROVATO -> {
                b.txtTitolo.setText(R.string.abbina_trovato)
                mostra(b.imgTondo, R.drawable.badge_sensore_trovato)
                b.gruppoTrovato.visibility = View.VISIBLE
                // trovato can be null; the fields are then left empty.
                b.txtTrovatoPressione.text = abb.trovato?.let { pressione(it.psi) } ?: ""
                b.txtTrovatoTemperatura.text =
                    abb.trovato?.let { temperatura(it.gradi) } ?: ""
                b.txtTrovatoIndirizzo.text = abb.trovato?.indirizzo ?: ""
                b.txtAvanti.setText(if (anteriore) R.string.abbina_avanti_anteriore
                    else R.string.abbina_avanti_posteriore)
                b.btnPrimo.setText(R.string.abbina_avanti)
            }
            AbbinamentoGomme.Fase.ASCOLTO -> {
                b.txtTitolo.setText(if (anteriore) R.string.abbina_ruota_anteriore
                    else R.string.abbina_ruota_posteriore)
                mostra(b.imgMoto, if (anteriore) R.drawable.moto_anteriore_onde
                    else R.drawable.moto_posteriore_onde)
                b.gruppoAttesa.visibility = View.VISIBLE
                // Finché la ricerca non parte non si contano i secondi.
                if (abb.aspettaLaRicerca) {
                    b.txtAttesaValvola.setText(R.string.abbina_attesa_ricerca)
                    b.txtSecondi.visibility = View.GONE
                } else {
                    b.txtAttesaValvola.setText(if (anteriore) R.string.abbina_attesa_anteriore
                        else R.string.abbina_attesa_posteriore)
                    b.txtSecondi.visibility = View.VISIBLE
                    scriviSecondi()
                }
                // While listening only the back button remains.
                b.btnPrimo.visibility = View.GONE
            }
        }

        // Ogni pagina nasce dall'alto, anche se quella precedente era scrollata in fondo.
        val davanti = passo to fase
        // Comparing the (passo, fase) pair means redraws within the same phase, such as a new
        // reading, keep the scroll position.
        if (disegnata != davanti) {
            disegnata = davanti
            b.scorrimento.scrollTo(0, 0)
        }
    }

    private fun mostra(vista: ImageView, disegno: Int) {
        vista.setImageResource(disegno); vista.visibility = View.VISIBLE
    }

    private fun testi(primo: Int, secondo: Int) {
        b.txtPrimo.setText(primo); b.txtSecondo.setText(secondo)
        b.txtPrimo.visibility = View.VISIBLE; b.txtSecondo.visibility = View.VISIBLE
    }

    /**
     * Shows nothing while the scan waits for a slot; otherwise picks the plural form from the
     * count, which is also the number shown.
     */
    private fun scriviSecondi() {
        if (abb.aspettaLaRicerca) return
        val quanti = abb.secondiRimasti(adesso())
        b.txtSecondi.text = resources.getQuantityString(
            R.plurals.abbina_attesa_secondi, quanti, quanti)
    }

    private companion object {
        // Intervallo del ticchettio della pagina.
        const val MEZZO_SECONDO_MS = 500L
    }
}

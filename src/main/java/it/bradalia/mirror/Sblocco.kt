/*
 * Gates user actions on the contribution state held by Contributo, asks the server for payment
 * links on worker threads and opens them in a browser, and manages two update dialogs: a
 * mandatory, non-cancelable block and an optional announcement that can be postponed. State is
 * shared in two ways: through preference keys starting with agg_, written by Contributo.aggiorna
 * and by the postponement code here, and through the singleton's fields, which remember the open
 * dialogs and the activities that own them. aggiornaInSottofondo sets the order: it refreshes the
 * data, then checks the block, and offers the announcement only when no block is needed.
 */
package it.bradalia.mirror

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

object Sblocco {
    private const val CONTRIBUTO_CENTESIMI = 2000        // €20,00
    /**
     * Used only in log entries; the actual postponement test in rinviata compares against
     * RINVIO_MS, which equals 24 × 3,600,000 ms, so the two must be changed together.
     */
    private const val ORE_DI_RINVIO = 24
    private const val RINVIO_MS = 86_400_000L

    /** Quanto si aspetta la risposta del server prima di decidere comunque. */
    private const val ATTESA_PRIMA_SESSIONE_MS = 4_000L

    /**
     * SCADUTA shows the contribution dialog and never runs poi; SCONOSCIUTA defers to a server
     * check; any other state runs poi at once on the caller's thread.
     */
    fun seSiPuo(activity: Activity, poi: () -> Unit) {
        when (Contributo.stato(activity)) {
            Contributo.Stato.SCADUTA -> mostraContributo(activity)
            Contributo.Stato.SCONOSCIUTA -> chiediPrimaDiPartire(activity, poi)
            // Gli altri stati passano sempre.
            else -> poi()
        }
    }

    /** Senza rete si parte subito; altrimenti si aggiorna lo stato dal server e si
     *  decide una sola volta, alla risposta o allo scadere di ATTESA_PRIMA_SESSIONE_MS. */
    private fun chiediPrimaDiPartire(activity: Activity, poi: () -> Unit) {
        // Offline, an unknown state lets the action through immediately instead of blocking it.
        if (!Server.cSiArriva(activity)) { poi(); return }
        // Non-cancelable, so the user cannot dismiss the waiting message while the decision is
        // still pending.
        val decisione = AlertDialog.Builder(activity)
            .setMessage(R.string.contributo_controllo)
            .setCancelable(false)
            .create()
        decisione.show()
        val skDone = Handler(Looper.getMainLooper())
        // decidi is reached twice, once from the timeout and once after the server call;
        // compareAndSet lets only the first call act.
        val fatto = AtomicBoolean(false)
        val decidi = {
            if (fatto.compareAndSet(false, true)) {
                // The Handler is created fresh here, so removing all its callbacks only drops this
                // method's pending timeout when the server answered first.
                skDone.removeCallbacksAndMessages(null)
                // Wrapped so that dismissing a dialog whose window is already gone does not crash
                // the decision.
                runCatching { decisione.dismiss() }
                // If the activity is finishing, destroyed, not a LifecycleOwner or below RESUMED
                // (for example, the user left during the 4,000 ms wait), neither poi nor the
                // contribution dialog runs.
                if (!activity.isFinishing && !activity.isDestroyed &&
                    (activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
                    // After a server answer this reads the refreshed state; after the timeout it
                    // reads whatever state is already stored.
                    if (Contributo.puoIniziare(activity)) poi() else mostraContributo(activity)
                }
            }
        }
        // Guarantees a decision after ATTESA_PRIMA_SESSIONE_MS even if the server never answers.
        skDone.postDelayed({ decidi() }, ATTESA_PRIMA_SESSIONE_MS)
        Thread {
            // Failures are swallowed so that decidi is still posted below.
            runCatching { Contributo.aggiorna(activity) }
            // Posted rather than called, so the decision, the dialogs and poi all run on the main
            // thread.
            skDone.post { decidi() }
        }.start()
    }

    /**
     * The title changes when the state is SCADUTA; the negative button closes without action, and
     * the neutral button opens the channel page.
     */
    fun mostraContributo(activity: Activity) {
        val scaduta = Contributo.stato(activity) == Contributo.Stato.SCADUTA
        val form = activity.layoutInflater.inflate(R.layout.dialogo_contributo, null)

        val dialogo = AlertDialog.Builder(activity)
            .setTitle(if (scaduta) R.string.contributo_titolo_scaduta else R.string.contributo_titolo)
            .setView(form)
            .setNeutralButton(R.string.modello_telegram_apri) { _, _ ->
                val r = runCatching {
                    // startActivity throws when no app can handle the link; runCatching turns that
                    // into the toast below.
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://canale-telegram.example/"))
                    )
                }
                if (r.isFailure) {
                    Toast.makeText(activity, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(R.string.contributo_dopo, null)
            .create()

        // Il logo PayPal sta dentro la scritta del pulsante.
        val loro = form.findViewById<Button>(R.id.btnPaga)
        // The pay button lives in the inflated layout, not among the dialog's own buttons, so it
        // needs its own click handler.
        loro.text = LogoPayPal.nellaScritta(activity, activity.getString(R.string.contributo_avanti))
        loro.setOnClickListener {
            dialogo.dismiss()
            apri(activity, CONTRIBUTO_CENTESIMI)
        }
        // show() must come before getButton below; an AlertDialog does not create its buttons
        // until it is shown.
        dialogo.show()

        // Il testo scorre senza finire sotto i pulsanti della finestra.
        form.findViewById<ScrollViewConTetto>(R.id.scorreContributo)
            .lasciaSpazioAiPulsanti(dialogo.getButton(DialogInterface.BUTTON_NEGATIVE))
    }

    /**
     * Both preconditions are checked on the main thread with a toast; only the server request runs
     * on a worker thread.
     */
    private fun apri(activity: Activity, centesimi: Int) {
        val codice = CodiceMoto.di(activity) ?: run {
            Toast.makeText(activity, R.string.msg_scegli_moto_prima, Toast.LENGTH_LONG).show()
            return
        }
        if (!Server.cSiArriva(activity)) {
            Toast.makeText(activity, R.string.contributo_senza_rete, Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(activity, R.string.contributo_attendi, Toast.LENGTH_SHORT).show()

        Thread {
            // A blank link means the server declined, and the second value is then the message
            // shown to the user.
            val (link, messaggio) = Server.contributo(activity, codice, centesimi)
            activity.runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread
                if (link.isBlank()) {
                    Toast.makeText(activity, messaggio, Toast.LENGTH_LONG).show()
                } else {
                    EventLog.info(R.string.log_dati_apro_paypal)
                    val ok = runCatching {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    }
                    if (ok.isFailure) {
                        Toast.makeText(activity, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Chiede al server lo sblocco del plugin e apre il pagamento.
     *
     * @param finito    chiamato sempre, a lavoro concluso o interrotto.
     * @param respinto  chiamato col motivo quando il server non restituisce un link.
     */
    fun apriPlugin(
        activity: Activity,
        plugin: String,
        finito: () -> Unit = {},
        respinto: (String) -> Unit
    ) {
        // Every early exit calls finito, so the caller can always restore its UI, for example
        // re-enabling a button.
        val codice = CodiceMoto.di(activity) ?: run {
            Toast.makeText(activity, R.string.msg_scegli_moto_prima, Toast.LENGTH_LONG).show()
            finito()
            return
        }
        if (!Server.cSiArriva(activity)) {
            Toast.makeText(activity, R.string.contributo_senza_rete, Toast.LENGTH_LONG).show()
            finito()
            return
        }
        Toast.makeText(activity, R.string.contributo_attendi, Toast.LENGTH_SHORT).show()

        Thread {
            val (link, motivo) = Server.sbloccaPlugin(activity, codice, plugin)
            // On refusal the contribution state is refreshed on the worker thread before control
            // returns to the UI.
            if (link.isBlank()) Contributo.aggiornaRifacendoSeScartata(activity)
            activity.runOnUiThread {
                // Called before the lifecycle check, so finito runs even when the activity has
                // gone; respinto and the browser do not.
                finito()
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                if (link.isBlank()) {
                    EventLog.data(R.string.log_plugin_sblocco_respinto, plugin, motivo)
                    respinto(motivo)
                    return@runOnUiThread
                }
                EventLog.data(R.string.log_plugin_apro_paypal, plugin)
                runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                }.onFailure {
                    Toast.makeText(activity, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Aggiorna in background i dati dal server, poi mostra il blocco se serve
     * oppure l'annuncio di una nuova versione.
     */
    fun aggiornaInSottofondo(activity: Activity, poi: () -> Unit = {}) {
        // In both cases the method returns silently and poi is not called.
        if (MirrorService.inEsecuzione) return
        if (!Server.cSiArriva(activity)) return
        Thread {
            // Runs on the worker thread; it returns an announcement, or null when there is nothing
            // new to offer.
            val annuncio = Contributo.aggiorna(activity)
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                poi()
                // The mandatory block takes precedence, and the optional announcement is shown
                // only when no block is needed.
                if (mostraBloccoSeServe(activity)) return@runOnUiThread
                if (annuncio != null) {
                    EventLog.data(R.string.log_agg_proposto_dal_server, annuncio.versione)
                    mostraAggiornamento(activity, annuncio)
                }
            }
        }.start()
    }

    /**
     * Kept in the singleton across activities; weak references keep a finished activity from
     * staying reachable through these fields.
     */
    private var activityDellAggiornamento: WeakReference<Activity>? = null
    private var finestraAggiornamento: AlertDialog? = null

    private var finestraBlocco: AlertDialog? = null
    private var activityDelBlocco: WeakReference<Activity>? = null

    /**
     * Se la versione installata e' sotto la minima richiesta mostra una finestra
     * non annullabile che porta allo scaricamento. Restituisce true se la versione
     * e' sotto la minima.
     */
    fun mostraBloccoSeServe(activity: Activity): Boolean {
        // Returns false without closing a block dialog that is already open.
        if (MirrorService.inEsecuzione) return false

        val p = Preferenze.di(activity)
        val minima = p.getInt("agg_minima", 0)
        // Int.MAX_VALUE only makes the check below pass when there is no minimum. Example: with
        // minimum 120, installed 118 blocks, while installed 120 passes and closes any open block.
        val presente = if (minima > 0) Contributo.versioneInstallata(activity) else Int.MAX_VALUE
        if (minima <= 0 || presente >= minima) {
            finestraBlocco?.let { runCatching { if (it.isShowing) it.dismiss() } }
            finestraBlocco = null
            activityDelBlocco = null
            return false
        }
        // Returns true without showing anything, so callers still skip the update announcement.
        if (activity.isFinishing || activity.isDestroyed) return true

        // Una sola finestra: si tiene quella gia' aperta sulla stessa attivita',
        // o se l'attivita' non e' visibile.
        val nonVisibile = (activity as? LifecycleOwner)?.lifecycle?.currentState
            ?.isAtLeast(Lifecycle.State.STARTED) == false
        // Keeps the current dialog if it is on this activity, or if this activity is below
        // STARTED; a non-LifecycleOwner activity counts as visible. Otherwise the old dialog is
        // closed and rebuilt here.
        if (finestraBlocco?.isShowing == true && (activityDelBlocco?.get() === activity || nonVisibile)) return true
        finestraBlocco?.let { runCatching { it.dismiss() } }

        // These values come from preferences saved by an earlier refresh, not from the current
        // call.
        val versione = p.getString("agg_versione", "") ?: ""
        val indirizzo = p.getString("agg_url", "") ?: ""
        val novita = p.getString("agg_novita", "") ?: ""

        val corpo = activity.layoutInflater.inflate(R.layout.dialogo_obbligo, null)
        corpo.findViewById<TextView>(R.id.txtObbligo).text =
            activity.getString(R.string.obbligo_testo, versione)
        val scarica = corpo.findViewById<Button>(R.id.btnScaricaObbligo)
        scarica.text = activity.getString(R.string.obbligo_scarica, versione)
        // The button does not dismiss the dialog, so it stays open until a later check finds the
        // installed version high enough.
        scarica.setOnClickListener {
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(indirizzo))) }
                .onFailure { Toast.makeText(activity, R.string.contributo_no_browser, Toast.LENGTH_LONG).show() }
        }
        if (novita.isNotBlank()) corpo.findViewById<TextView>(R.id.txtNoteObbligo).apply {
            text = novita; visibility = View.VISIBLE
        }

        // show() returns the dialog, which is stored together with its activity so the next call
        // can decide whether to reuse it.
        finestraBlocco = AlertDialog.Builder(activity)
            .setTitle(R.string.obbligo_titolo)
            .setView(corpo)
            .setCancelable(false)
            .show()
        activityDelBlocco = WeakReference(activity)
        return true
    }

    /**
     * @param chiestaDallUtente  se true la finestra si apre anche quando la versione
     *   era stata rinviata.
     */
    fun mostraAggiornamento(
        activity: Activity,
        nuova: Server.Aggiornamento,
        chiestaDallUtente: Boolean = false
    ) {
        // Una finestra aperta da un'altra attivita' viene chiusa.
        if (activityDellAggiornamento?.get() !== activity) {
            finestraAggiornamento?.let { runCatching { it.dismiss() } }
            finestraAggiornamento = null
            activityDellAggiornamento = null
        }
        // The postponement applies only to automatic offers; a request made by the user always
        // opens the dialog.
        if (!chiestaDallUtente && rinviata(activity, nuova.versione)) {
            EventLog.data(R.string.log_agg_finestra_rinviata, nuova.versione)
            return
        }
        // Reached only when any open dialog belongs to this same activity, so at most one dialog
        // is shown per activity.
        if (finestraAggiornamento?.isShowing == true) return

        val vista = LayoutInflater.from(activity).inflate(R.layout.dialogo_aggiornamento, null)
        val dialogo = AlertDialog.Builder(activity)
            .setView(vista)
            .setOnCancelListener {
                EventLog.data(R.string.log_agg_finestra_annullata, nuova.versione, ORE_DI_RINVIO)
                rinvia(activity, nuova.versione)
            }
            .create()
        dialogo.setOnDismissListener {
            // The fields are cleared only if they still point to this dialog, so closing an older
            // dialog cannot erase the record of a newer one.
            if (finestraAggiornamento === dialogo) {
                finestraAggiornamento = null
                activityDellAggiornamento = null
            }
        }
        vista.findViewById<TextView>(R.id.aggTitolo).text =
            activity.getString(R.string.aggiornamento_titolo, nuova.versione)
        vista.findViewById<TextView>(R.id.aggTua).text = MenuTendina.versione(activity)
        vista.findViewById<TextView>(R.id.aggNote).text =
            nuova.novita.ifBlank { activity.getString(R.string.aggiornamento_senza_note) }
        vista.findViewById<TextView>(R.id.aggScarica).text =
            activity.getString(R.string.aggiornamento_scarica, nuova.versione)

        // Download closes the dialog without postponing, so the next automatic check offers this
        // version again.
        vista.findViewById<View>(R.id.aggScarica).setOnClickListener {
            dialogo.dismiss()
            EventLog.data(R.string.log_agg_premuto_scarica, nuova.versione)
            // Resolves to the String overload, which opens the address directly, not to the
            // payment flow.
            apri(activity, nuova.indirizzo)
        }
        vista.findViewById<View>(R.id.aggDopo).setOnClickListener {
            dialogo.dismiss()
            EventLog.data(R.string.log_agg_premuto_dopo, nuova.versione, ORE_DI_RINVIO)
            rinvia(activity, nuova.versione)
        }

        // The fields are set before show(), so the dismiss listener can match this dialog.
        finestraAggiornamento = dialogo
        activityDellAggiornamento = WeakReference(activity)
        dialogo.show()
        EventLog.data(R.string.log_agg_finestra_mostrata, nuova.versione)
    }

    /**
     * La versione da annunciare nel banner, o null se non ce n'e' una o se il
     * banner per quella versione e' stato nascosto.
     */
    fun versioneDaAnnunciare(context: Context): String? = runCatching {
        // The return exits versioneDaAnnunciare itself through the inline lambda; any exception
        // also yields null.
        val versione = versioneProposta(context) ?: return null
        // Hiding applies to one exact version string, so a newer version brings the banner back.
        if (Preferenze.di(context).getString("agg_banner_nascosto", "") == versione) null else versione
    }.getOrNull()

    /** La versione proposta dal server, se piu' nuova di quella installata. */
    fun versioneProposta(context: Context): String? = runCatching {
        val p = Preferenze.di(context)
        val versione = p.getString("agg_versione", "") ?: ""
        // Returns the saved version only when contatoreDi ranks it above the installed version; an
        // equal or lower version, or an exception, gives null.
        if (versione.isBlank() || Contributo.contatoreDi(versione) <= Contributo.versioneInstallata(context)) null
        else versione
    }.getOrNull()

    /** Riapre le note dell'aggiornamento dai dati gia' salvati. */
    fun mostraNoteDellAggiornamento(activity: Activity) {
        val p = Preferenze.di(activity)
        val versione = p.getString("agg_versione", "") ?: ""
        if (versione.isBlank()) return
        // Rebuilt from the same keys that the block dialog reads.
        val nuova = Server.Aggiornamento(versione, p.getString("agg_novita", "") ?: "",
            p.getString("agg_url", "") ?: "")
        mostraAggiornamento(activity, nuova, chiestaDallUtente = true)
    }

    fun nascondiBanner(context: Context, versione: String) {
        // apply() writes asynchronously, and the log entry is written even if the write fails.
        runCatching { Preferenze.di(context).edit().putString("agg_banner_nascosto", versione).apply() }
        EventLog.data(R.string.log_agg_banner_nascosto, versione)
    }

    private fun apri(activity: Activity, indirizzo: String) {
        runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(indirizzo)))
        }.onFailure {
            Toast.makeText(activity, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * There is a single postponement slot, so postponing another version replaces this one.
     */
    private fun rinviata(activity: Activity, versione: String): Boolean = runCatching {
        val p = Preferenze.di(activity)
        if (p.getString("agg_rinviata", "") != versione) return false
        val quando = p.getLong("agg_rinviata_quando", 0L)
        val trascorso = System.currentTimeMillis() - quando
        // Una data futura (orologio spostato) non vale come rinvio in corso.
        trascorso in 0 until RINVIO_MS
    }.getOrDefault(false)

    private fun rinvia(activity: Activity, versione: String) {
        runCatching {
            Preferenze.di(activity).edit()
                .putString("agg_rinviata", versione)
                .putLong("agg_rinviata_quando", System.currentTimeMillis())
                .apply()
        }
    }

    /** Spiega, con il testo adatto al produttore, come sistemare la rete. */
    fun mostraReteBucata(activity: Activity) {
        // The when is exhaustive over the four categories, so adding one to Produttori.TestiRete
        // forces a new branch here.
        val produttore = Produttori.testiDellaRete()
        val testo = when (produttore) {
            Produttori.TestiRete.SAMSUNG -> R.string.rete_bucata_testo_samsung
            Produttori.TestiRete.XIAOMI ->  R.string.rete_bucata_testo_xiaomi
            Produttori.TestiRete.COLOROS -> R.string.rete_bucata_testo_coloros
            Produttori.TestiRete.ALTRI ->   R.string.rete_bucata_testo
        }
        val builder = AlertDialog.Builder(activity)
        // builder.context is the dialog's themed context, so the text view matches the dialog's
        // styling.
        val tetto = ScrollViewConTetto.conTesto(builder.context, builder.context.getText(testo))
        val d = builder
            .setTitle(R.string.rete_bucata_titolo)
            .setView(tetto)
            .setPositiveButton(R.string.rete_bucata_vai) { _, _ ->
                EventLog.data(R.string.log_ui_rete_bucata_impostazioni)
                runCatching {
                    activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                }.onFailure {
                    // If even the general settings cannot open, the failure is ignored and the
                    // dialog simply closes.
                    runCatching { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) }
                }
            }
            .setNeutralButton(R.string.diag_da_attivare_telegram) { _, _ ->
                EventLog.data(R.string.log_ui_rete_bucata_telegram)
                runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://canale-telegram.example/")))
                }
            }
            .setNegativeButton(R.string.rete_bucata_ho_capito) { _, _ ->
                EventLog.data(R.string.log_ui_rete_bucata_ho_capito)
            }
            .setOnCancelListener {
                EventLog.data(R.string.log_ui_rete_bucata_annullata)
            }
            .show()
        // Called after show(), once the positive button exists.
        tetto.lasciaSpazioAiPulsanti(d.getButton(DialogInterface.BUTTON_POSITIVE))
        EventLog.data(R.string.log_ui_rete_bucata_mostrata)
    }
}

package it.bradalia.mirror

import android.content.Context
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray

/**
 * Capire se il contributo della moto è attivo, e valutare gli aggiornamenti.
 */
object Contributo {

    private const val UN_GIORNO_MS = 86_400_000L

    /** La prova è già cominciata, secondo il server. */
    private const val PROVA_INIZIATA = "contributo_prova_iniziata"

    /** Licenza già accettata. */
    private const val LICENZA = "licenza"

    /** Ultima valutazione del server. */
    private const val STATO_ULTIMO = "contributo_stato"

    /** Quanti giorni di prova restavano nell'ultima valutazione del server. */
    private const val GIORNI_ULTIMO = "contributo_giorni"

    /** Quando è stata fatta l'ultima valutazione. */
    private const val CONTROLLO_ULTIMO = "contributo_controllo"

    /**
     * Moto a cui si riferiscono quei dati: se si guarda una moto DIVERSA, non valgono.
     */
    private const val MOTO_ULTIMA = "contributo_moto"

    /** Moto la cui prima sessione riuscita è ancora da segnalare al server. */
    private const val PROVA_DA_SEGNALARE = "contributo_prova_da_segnalare_moto"

    /** Per quale moto si è già segnalata la sessione riuscita. */
    private const val PROVA_SEGNALATA = "contributo_prova_segnalata_moto"

    /** Serializza le scritture dei dati del contributo. */
    private val lucchettoCache = Any()

    /** Stato del contributo, per mostrarlo nell'interfaccia. */
    enum class Stato { PROVA, ATTIVA, SCADUTA, SCONOSCIUTA }

    /**
     * Il contributo vale: licenza registrata e ancora buona per questa moto.
     * Non importa quanta prova resti o cosa dica l'ultima volta il server.
     */
    fun licenzaBuona(context: Context): Boolean {
        // With no moto chosen, no license can count.
        val moto = CodiceMoto.di(context) ?: return false
        val licenza = Preferenze.di(context).getString(LICENZA, "").orEmpty()
        if (licenza.isBlank()) return false
        // Il motivo del rifiuto va nel registro, per la diagnosi.
        val esito = Licenza.verifica(context, licenza, moto)
        if (esito == Licenza.Esito.BUONA) return true
        EventLog.data(R.string.log_dati_licenza_rifiutata, esito)
        return false
    }

    /**
     * I giorni di prova ancora disponibili (i giorni dell'ultima valutazione meno il tempo
     * passato da allora), o -1 se non ancora noti. Non tocca la rete.
     */
    fun giorniRimasti(context: Context): Int {
        val prefs = Preferenze.di(context)
        // Il dato non è per QUESTA moto.
        if (!cacheDiQuestaMoto(context)) return -1
        val giorni = prefs.getInt(GIORNI_ULTIMO, -1)
        val ultimo = prefs.getLong(CONTROLLO_ULTIMO, 0L)
        // Nothing saved, or never checked, means the count is unknown.
        if (giorni < 0 || ultimo <= 0L) return -1
        // Se la prova non è ancora cominciata, il valore resta intatto.
        if (!prefs.getBoolean(PROVA_INIZIATA, true)) return giorni
        val rimasto = ultimo + giorni * UN_GIORNO_MS - System.currentTimeMillis()
        if (rimasto <= 0L) return 0
        // For example, 5 days saved 1.5 days ago leaves 3.5 days, which rounds up to 4. Capping at
        // giorni keeps a clock set backwards from adding days.
        val giorniInteri = ceil(rimasto / UN_GIORNO_MS.toDouble()).toInt()
        return max(0, min(giorniInteri, giorni))
    }

    /** Lo stato del contributo per la moto scelta. */
    fun stato(context: Context): Stato {
        // A valid license wins over any saved state.
        if (licenzaBuona(context)) return Stato.ATTIVA
        val prefs = Preferenze.di(context)
        // Se il dato salvato non riguarda la moto che si guarda ora → va riaggiornato.
        if (!cacheDiQuestaMoto(context)) return Stato.SCONOSCIUTA
        if (prefs.getLong(CONTROLLO_ULTIMO, 0L) <= 0L) return Stato.SCONOSCIUTA
        // Only "attiva" and "scaduta" settle the state directly. Any other value falls back to the
        // day count.
        when (prefs.getString(STATO_ULTIMO, "")) {
            "attiva" -> return Stato.ATTIVA
            "scaduta" -> return Stato.SCADUTA
        }
        // Una prova non ancora iniziata non scade.
        if (giorniRimasti(context) <= 0 && prefs.getBoolean(PROVA_INIZIATA, true)) return Stato.SCADUTA
        return Stato.PROVA
    }

    /**
     * Il dato salvato (stato, giorni, controllo) appartiene a QUESTA moto? Se l'utente ha
     * cambiato moto, no: va riaggiornato.
     */
    private fun cacheDiQuestaMoto(context: Context): Boolean {
        val prefs = Preferenze.di(context)
        val propria = prefs.getString(MOTO_ULTIMA, "").orEmpty()
        // A blank saved moto, or no moto chosen now, never matches.
        return propria.isNotBlank() && propria == CodiceMoto.di(context)
    }

    /**
     * Si può iniziare una sessione col plugin. False solo se il contributo è scaduto;
     * lo stato ignoto viene lasciato lavorare.
     */
    fun puoIniziare(context: Context): Boolean = stato(context) != Stato.SCADUTA

    /**
     * Una prima sessione ha dato esito positivo: si salva il segnale, che il prossimo
     * [aggiorna] manderà al server.
     */
    fun segnalaSessioneRiuscita(context: Context) {
        val moto = CodiceMoto.di(context) ?: return
        val prefs = Preferenze.di(context)
        // If the signal was already sent or is already queued for this moto, nothing is queued
        // again.
        if (prefs.getString(PROVA_SEGNALATA, "") == moto) return
        if (prefs.getString(PROVA_DA_SEGNALARE, "") == moto) return

        prefs.edit().putString(PROVA_DA_SEGNALARE, moto).apply()
        EventLog.info(R.string.log_dati_prima_sessione)
    }

    /**
     * Chiede lo stato al server e aggiorna i dati salvati (aggiornamento offerto, stato,
     * giorni, licenza, plugin). Restituisce l'aggiornamento offerto, o null se il server
     * non si raggiunge o non risponde.
     * Se nel frattempo un'altra risposta ha già riscritto i dati, questa viene scartata e
     * si chiama [quandoScartata] col blocco plugin ricevuto.
     */
    fun aggiorna(
        context: Context,
        versioniDisplay: String? = null,
        benzinaVista: String? = null,
        quandoScartata: ((String, JSONArray?) -> Unit)? = null,
        accendi: String? = null,
        motoDiAccendi: String? = null,
    ): Server.Aggiornamento? {
        if (!Server.cSiArriva(context)) {
            if (versioniDisplay != null) EventLog.warn(R.string.log_dati_versioni_non_arrivate)
            return null
        }
        val moto = CodiceMoto.di(context)
        val prefs = Preferenze.di(context)
        // This value is read before the network call and checked again under the lock, to tell
        // whether another writer came first.
        val letto = prefs.getLong(CONTROLLO_ULTIMO, 0L)
        val segnalaPrimaSessione = moto != null && prefs.getString(PROVA_DA_SEGNALARE, "") == moto

        // The ignition code is sent only when it belongs to the moto being checked now.
        val accensioneComune = accendi?.takeIf { moto != null && moto == motoDiAccendi }
        val risposta = Server.stato(
            context,
            moto,
            versioneInstallata(context),
            segnalaPrimaSessione,
            versioniDisplay,
            benzinaVista,
            accensioneComune
        )

        if (!risposta.riuscita) return null

        // Update data does not depend on the moto, so it is saved even when the reply is later
        // discarded.
        val editorAgg = prefs.edit()
        editorAgg.putInt("agg_minima", risposta.minima)
        val aggiornamento = risposta.aggiornamento
        if (aggiornamento != null) {
            editorAgg.putString("agg_versione", aggiornamento.versione)
            editorAgg.putString("agg_url", aggiornamento.indirizzo)
            editorAgg.putString("agg_novita", aggiornamento.novita)
        }
        editorAgg.apply()

        if (moto == null) {
            // Senza moto non ci sono dati del contributo da aggiornare.
            return risposta.aggiornamento
        }

        val registrazioneRiuscita = synchronized(lucchettoCache) {
            // Un'altra risposta ha già scritto dopo la lettura: questa è vecchia.
            if (prefs.getLong(CONTROLLO_ULTIMO, 0L) != letto) {
                return@synchronized false
            }
            val editor = prefs.edit()
            editor.putString(STATO_ULTIMO, risposta.stato)
            editor.putLong(CONTROLLO_ULTIMO, System.currentTimeMillis())
            editor.putString(MOTO_ULTIMA, moto)
            editor.putBoolean(PROVA_INIZIATA, risposta.provaIniziata)
            // An expired state forces zero days. A negative day count from the server keeps the
            // previous saved value.
            if (risposta.stato == "scaduta") {
                editor.putInt(GIORNI_ULTIMO, 0)
            } else if (risposta.giorniRimasti >= 0) {
                editor.putInt(GIORNI_ULTIMO, risposta.giorniRimasti)
            }
            // Licenza nuova: si salva. Senza licenza e senza contributo attivo si toglie
            // quella vecchia.
            if (risposta.licenza.isNotBlank()) {
                editor.putString(LICENZA, risposta.licenza)
            } else if (risposta.stato != "attiva") {
                editor.remove(LICENZA)
            }
            // The pending signal is cleared only when this reply is recorded. A discarded reply
            // leaves it for the next aggiorna.
            if (segnalaPrimaSessione) {
                editor.remove(PROVA_DA_SEGNALARE)
                editor.putString(PROVA_SEGNALATA, moto)
            }

            Plugin.salva(
                prefs,
                editor,
                moto,
                risposta.plugin,
                risposta.impostazioniApp
            )
            editor.apply()
            true
        }

        // The update offer is still returned, since its prefs were already written above.
        if (!registrazioneRiuscita) {
            EventLog.info(R.string.log_dati_risposta_vecchia_scartata)
            quandoScartata?.invoke(moto, risposta.plugin)
            return risposta.aggiornamento
        }

        when (risposta.stato) {
            "scaduta" -> EventLog.info(R.string.log_dati_prova_finita)
            "prova" -> if (risposta.giorniRimasti == 1) EventLog.info(R.string.log_dati_prova_un_giorno) else EventLog.info(R.string.log_dati_prova_giorni, risposta.giorniRimasti)
            "attiva" -> EventLog.ok(R.string.log_dati_contributo_riconosciuto)
        }
        // Una riga di registro per plugin, più le voci scartate del blocco.
        val plugin = risposta.plugin
        if (plugin == null) {
            EventLog.data(R.string.log_plugin_blocco_assente)
        } else {
            Plugin.voci(context)?.forEach { v ->
                EventLog.data(
                    R.string.log_plugin_dal_server,
                    v.codice,
                    v.stato.name.lowercase(Locale.ROOT),
                    v.finoAl.ifBlank { "-" },
                    EventLog.Res(if (v.gettone.isBlank()) R.string.log_plugin_gettone_no else R.string.log_plugin_gettone_si),
                    EventLog.Res(if (Plugin.acceso(context, v.codice)) R.string.log_plugin_acceso else R.string.log_plugin_spento)
                )
            }
            Plugin.vociScartate(plugin).forEach { (codice, motivo) ->
                EventLog.data(R.string.log_plugin_voce_scartata, codice, motivo)
            }
            // An empty block is logged apart from an absent one.
            if (plugin.length() == 0) EventLog.data(R.string.log_plugin_blocco_vuoto)
        }
        return risposta.aggiornamento
    }

    /**
     * Come [aggiorna], ma se la prima risposta viene scartata perché vecchia si ripete
     * subito la richiesta. Restituisce i blocchi plugin delle risposte scartate (solo
     * quelli di [motoDiAccendi], se indicata).
     */
    fun aggiornaRifacendoSeScartata(context: Context, accendi: String? = null, motoDiAccendi: String? = null): List<JSONArray> {
        val voci = mutableListOf<JSONArray>()
        val raccogli: (String, JSONArray?) -> Unit = { moto, blocco ->
            if (blocco != null && (motoDiAccendi == null || moto == motoDiAccendi)) voci += blocco
        }
        // At most two requests are made: a retry happens only if the first reply was discarded.
        // Errors from either request are swallowed, and the list may come back empty.
        var scartata = false
        val alPrimaScartata: (String, JSONArray?) -> Unit = { moto, blocco ->
            scartata = true
            raccogli(moto, blocco)
        }
        runCatching { aggiorna(context, quandoScartata = alPrimaScartata, accendi = accendi, motoDiAccendi = motoDiAccendi) }
        // The retry uses raccogli, so a second discard is collected without a third try.
        if (scartata) runCatching { aggiorna(context, quandoScartata = raccogli, accendi = accendi, motoDiAccendi = motoDiAccendi) }
        return voci
    }

    /**
     * Registra la licenza appena ricevuta col contributo. Niente rete qui: le prefs bastano
     * perché lo stato risulti attivo. Stesso lucchetto di [aggiorna].
     */
    fun registraContributoRicevuto(context: Context, codiceMoto: String, licenza: String) {
        // Writing CONTROLLO_ULTIMO under this lock makes any aggiorna already in flight discard
        // its reply.
        synchronized(lucchettoCache) {
            Preferenze.di(context).edit()
                .putString(LICENZA, licenza)
                .putString(STATO_ULTIMO, "attiva")
                .putLong(CONTROLLO_ULTIMO, System.currentTimeMillis())
                .putString(MOTO_ULTIMA, codiceMoto)
                .apply()
        }
        EventLog.ok(R.string.log_dati_contributo_riconosciuto)
    }

    /** Il codice di versione dell'app installata, o 0 se non si legge. */
    fun versioneInstallata(context: Context): Int = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }.getOrDefault(0)

    /**
     * Il numero di una versione "M.N.P" (M * 10000 + N * 100 + P), o 0 se la stringa non
     * è in quella forma o N e P non stanno in 0..99.
     */
    fun contatoreDi(versione: String): Int = runCatching {
        val pezzi = versione.trim().split('.')
        // For example, "1.2.3" gives 10203, while "1.2" and "1.100.0" give 0. A non-numeric piece
        // throws, and that also ends in 0.
        if (pezzi.size != 3) return 0
        val maggiore = pezzi[0].toInt()
        val minore = pezzi[1].toInt()
        val patch = pezzi[2].toInt()
        if (maggiore < 0 || minore !in 0..99 || patch !in 0..99) return 0
        maggiore * 10_000 + minore * 100 + patch
    }.getOrDefault(0)

    /** Il segnale della prima sessione riuscita è ancora da mandare al server? */
    fun primaSessioneDaSegnalare(context: Context): Boolean {
        val moto = CodiceMoto.di(context) ?: return false
        return Preferenze.di(context).getString(PROVA_DA_SEGNALARE, "") == moto
    }

    /** Righe per il registro: stato del contributo e modello dichiarato. */
    fun riepilogo(context: Context) {
        // When no moto is chosen, a resource placeholder goes to the log in its place.
        val moto = CodiceMoto.di(context) ?: EventLog.Res(R.string.log_dati_moto_non_scelta)
        when (stato(context)) {
            Stato.ATTIVA -> EventLog.data(R.string.log_dati_moto_attiva, moto)
            Stato.PROVA -> {
                val giorni = giorniRimasti(context)
                val proiniziata = Preferenze.di(context).getBoolean(PROVA_INIZIATA, true)
                if (giorni == 1)
                    EventLog.data(if (proiniziata) R.string.log_dati_moto_prova_un_giorno else R.string.log_dati_moto_prova_non_iniziata_un_giorno, moto)
                else
                    EventLog.data(if (proiniziata) R.string.log_dati_moto_prova_giorni else R.string.log_dati_moto_prova_non_iniziata_giorni, moto, giorni)
            }
            Stato.SCADUTA -> EventLog.data(R.string.log_dati_moto_scaduta, moto)
            Stato.SCONOSCIUTA -> EventLog.data(R.string.log_dati_moto_sconosciuta, moto)
        }
        // "non_lo_so" è una scelta fatta, ma senza modello da mostrare.
        val codice = ModelloMoto.codice(context)
        // A null code means a model was never chosen.
        val modello = codice?.takeIf { it != "non_lo_so" }
            ?.let { ModelloMoto.etichetta(context, it) }
        val res = when {
            modello != null -> R.string.log_dati_modello_dichiarato
            codice != null -> R.string.log_dati_modello_non_lo_so
            else -> R.string.log_dati_modello_mai_scelto
        }
        // The other two messages receive an empty string.
        EventLog.data(res, modello.orEmpty())
    }
}

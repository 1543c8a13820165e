package it.bradalia.mirror

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Il telefono parla col server dell'app: stato, contributi, sblocco dei plugin
 * e invio della diagnosi.
 */
object Server {

    private val INDIRIZZO: String get() = System.getProperty("mirror.server", "https://mirror.example/app")
    /**
     * This applies to connect and to read separately, so one call can wait about 24 s.
     */
    private const val ATTESA_MS = 12_000

    data class Aggiornamento(val versione: String, val novita: String, val indirizzo: String)

    data class Risposta(
        val riuscita: Boolean,
        val stato: String = "",
        val giorniRimasti: Int = -1,
        val provaIniziata: Boolean = true,
        val licenza: String = "",
        val aggiornamento: Aggiornamento? = null,
        val minima: Int = 0,
        val messaggio: String = "",
        /** I plugin come li manda il server, se li manda. */
        val plugin: JSONArray? = null,
        /** Le impostazioni dell'app mandate dal server; vuota se non ce ne sono. */
        val impostazioniApp: String = ""
    )

    /** C'è una rete attiva con internet verificato? */
    fun cSiArriva(context: Context): Boolean = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val rete = cm?.activeNetwork
        val caps = rete?.let { cm.getNetworkCapabilities(it) }
        /**
         * This is false when the service, the active network or its capabilities are missing.
         */
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    } catch (_: Throwable) {
        false
    }

    /** Chiede al server lo stato; riuscita a false se il server non risponde o rifiuta. */
    fun stato(
        context: Context, codiceMoto: String?, versioneInstallata: Int, provaAvviata: Boolean,
        versioniDisplay: String? = null, benzinaVista: String? = null,
        accendi: String? = null
    ): Risposta {
        val corpo = JSONObject().apply {
            if (!codiceMoto.isNullOrBlank()) put("moto", codiceMoto)
            put("versione", versioneInstallata)
            put("lingua", Lingua.corrente(context))
            put("marca", Build.MANUFACTURER ?: "")
            put("modello", Build.MODEL ?: "")
            put("android", Build.VERSION.RELEASE ?: "")
            // mandaVersioni is read after the body is built, so it reflects whether schedaDelParco
            // added "versioni_display".
            schedaDelParco(context, this, versioniDisplay, benzinaVista)
            if (provaAvviata) put("prova_avviata", true)
            // Plugin data is added only when there is a motorcycle code.
            if (!codiceMoto.isNullOrBlank()) Plugin.aggiungiAlCorpo(context, this, accendi)
        }
        // se nel corpo ci sono le versioni del display, il log dice com'è andata
        val mandaVersioni = corpo.has("versioni_display")
        val esito = EsitoChiamata()
        val msg = chiedi("/api/stato.php", corpo, esito)
        // Any HTTP status counts as reaching the server, even an error status with no readable
        // JSON. Only a call that gets no status at all counts toward the failure tally.
        segnaEsitoRete(context, msg != null || esito.arrivato)
        if (msg == null) {
            if (mandaVersioni) EventLog.warn(R.string.log_dati_versioni_non_arrivate)
            return Risposta(riuscita = false)
        }
        // A reply with no "ok" field is treated as a refusal.
        if (!msg.optBoolean("ok", false)) {
            if (mandaVersioni) EventLog.warn(R.string.log_dati_versioni_rifiutate)
            return Risposta(riuscita = false, messaggio = msg.optString("messaggio"))
        }
        if (mandaVersioni) EventLog.ok(R.string.log_dati_versioni_arrivate)
        val aggiornamento = msg.optJSONObject("aggiornamento")?.let {
            Aggiornamento(
                versione = it.optString("versione"),
                novita = it.optString("novita"),
                indirizzo = it.optString("url")
            )
        }
        return Risposta(
            riuscita = true,
            stato = msg.optString("stato"),
            giorniRimasti = msg.optInt("giorni_rimasti", -1),
            provaIniziata = msg.optBoolean("prova_iniziata", true),
            licenza = msg.optString("licenza"),
            aggiornamento = aggiornamento,
            minima = msg.optInt("minima", 0),
            plugin = msg.optJSONArray("plugin"),
            impostazioniApp = if (msg.isNull("impostazioni_app")) ""
                              else msg.optString("impostazioni_app")
        )
    }

    /**
     * Crea un contributo e dice dove pagarlo: ne torna l'indirizzo e, se non
     * è riuscito, il motivo.
     */
    fun contributo(context: Context, codiceMoto: String, centesimi: Int): Pair<String, String> {
        val corpo = JSONObject().apply {
            put("moto", codiceMoto)
            put("centesimi", centesimi)
            put("lingua", Lingua.corrente(context))
        }
        // No EsitoChiamata is passed here, so payment calls never touch the failure tally.
        val msg = chiedi("/api/contributo.php", corpo)
            ?: return "" to context.getString(R.string.msg_dati_pagamento_no_internet)
        if (!msg.optBoolean("ok", false)) {
            return "" to msg.optString("messaggio", context.getString(R.string.msg_dati_pagamento_non_apre))
        }
        // An existing contribution is checked before the url, so in that case no payment address
        // is returned.
        if (msg.optBoolean("gia", false)) {
            // per questa moto il contributo c'è già: se arriva la licenza la si registra
            val lic = msg.optString("licenza")
            if (lic.isNotBlank()) {
                Contributo.registraContributoRicevuto(context, codiceMoto, lic)
                return "" to context.getString(R.string.msg_dati_contributo_gia_avvia)
            }
            return "" to context.getString(R.string.msg_dati_contributo_gia_riavvia)
        }
        return msg.optString("url") to ""
    }

    /**
     * La strada del pagamento per sbloccare un plugin: ne torna l'indirizzo e,
     * se non è riuscito, il motivo.
     */
    fun sbloccaPlugin(context: Context, codiceMoto: String, plugin: String): Pair<String, String> {
        val corpo = JSONObject().apply {
            put("moto", codiceMoto)
            put("plugin", plugin)
            put("versione", Contributo.versioneInstallata(context))
            put("lingua", Lingua.corrente(context))
        }
        val msg = chiedi("/api/contributo.php", corpo)
            ?: return "" to context.getString(R.string.msg_dati_pagamento_no_internet)
        if (!msg.optBoolean("ok", false)) {
            return "" to msg.optString("messaggio", context.getString(R.string.msg_dati_pagamento_non_apre))
        }
        val url = msg.optString("url")
        // A blank url is reported as a failure rather than returned.
        if (url.isBlank()) return "" to context.getString(R.string.msg_dati_pagamento_non_apre)
        return url to ""
    }

    /** C'è una connessione con accesso a internet, adesso? */
    fun siPuoMandare(context: Context): Boolean = reteConInternet(context) != null

    /**
     * Manda al server la fotografia del file di EventLog, attraverso una rete
     * con internet se ce n'è una.
     */
    fun mandaDiagnosi(context: Context, codiceMoto: String, file: File): EsitoDiagnosi = try {
        // If the package info cannot be read, the version is sent as 0.
        val versione = try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (_: Throwable) { 0 }
        val indirizzo = URL(
            INDIRIZZO + "/api/diagnosi.php?moto=" +
            URLEncoder.encode(codiceMoto, "UTF-8") + "&v=" + versione
        )
        val rete = reteConInternet(context)
        if (rete != null) {
            val caps = context.getSystemService(ConnectivityManager::class.java)
                ?.getNetworkCapabilities(rete)
            EventLog.data(R.string.log_dati_invio_su_rete,
                EventLog.Res(caps?.let { Diagnosi.nomeTrasporto(it) } ?: R.string.log_dati_trasporto_altro))
        } else {
            EventLog.data(R.string.log_dati_invio_senza_rete)
        }
        // A network found by reteConInternet makes the request go over that network. With no such
        // network, the system's default route is used.
        val http = (rete?.openConnection(indirizzo)
            ?: indirizzo.openConnection()) as HttpURLConnection
        http.requestMethod = "POST"
        http.connectTimeout = ATTESA_MS
        http.readTimeout = ATTESA_MS
        http.doOutput = true
        http.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
        val fotografia = EventLog.fotografia(file)
        http.outputStream.use { it.write(fotografia) }
        val stato = http.responseCode
        val ok = stato in 200..299
        if (!ok) EventLog.data(R.string.log_dati_diagnosi_rifiutata, stato)
        http.disconnect()
        // un 403 vale come diagnosi non attiva
        if (ok) EsitoDiagnosi.ARRIVATA
        else if (stato == HttpURLConnection.HTTP_FORBIDDEN) EsitoDiagnosi.NON_ATTIVA
        else EsitoDiagnosi.NON_RIUSCITA
    } catch (e: Throwable) {
        // Any exception, including building the URL, ends as NON_RIUSCITA. Only the exception's
        // class name is logged.
        EventLog.data(R.string.log_dati_server_non_raggiungibile, e.javaClass.simpleName)
        EsitoDiagnosi.NON_RIUSCITA
    }

    /** L'esito di provare a mandare su una diagnosi. */
    enum class EsitoDiagnosi { ARRIVATA, NON_ATTIVA, NON_RIUSCITA }

    /**
     * Aggiunge al corpo com'è messo il telefono: traguardo, requisiti, schermo,
     * preferenze e diagnosi. Ogni pezzo che fallisce viene saltato.
     */
    private fun schedaDelParco(
        context: Context,
        corpo: JSONObject,
        versioniDisplay: String? = null,
        benzinaVista: String? = null
    ) {
        // Each field has its own try, so one failing source does not stop the rest.
        try { corpo.put("traguardo", Traguardi.livello(context)) } catch (_: Throwable) {}
        try {
            val aPosto = Requisiti.elenco(context).associate { it.quale to it.aPosto }
            // il campo si manda solo se il requisito è nell'elenco
            fun manda(campo: String, requisito: Requisito) {
                // A requirement missing from the list leaves its field out. A present one is sent
                // as 1 or 0.
                aPosto[requisito]?.let { corpo.put(campo, if (it) 1 else 0) }
            }
            manda("permesso_overlay", Requisito.SCHERMO_SEMPRE_ACCESO)
            manda("permesso_notifiche", Requisito.AVVISI)
            manda("permesso_bluetooth", Requisito.COLLEGAMENTO_MOTO)
            manda("escluso_batteria", Requisito.APP_SEMPRE_ATTIVA)
        } catch (_: Throwable) {}
        try {
            val dm = context.resources.displayMetrics
            val densita = dm.density
            // il lato corto dello schermo in dp
            val misure = Schermo.misure(context)
            // For example, a short side of 1080 px at density 2.625 gives 411 dp. Values outside
            // 1..4000 are not sent.
            val larghezzaDp = (misure.latoCorto / densita).toInt()
            if (larghezzaDp in 1..4000) corpo.put("schermo_dp", larghezzaDp)
            // la scala scelta per il testo
            val scalaTesto = dm.scaledDensity / densita
            corpo.put("scala_testo", String.format(Locale.US, "%.2f", scalaTesto))
        } catch (_: Throwable) {}
        try {
            val versioni = versioniDisplay ?: VersioniDisplay.perIlServer
            if (versioni != null) corpo.put("versioni_display", versioni)
        } catch (_: Throwable) {}
        try {
            if (benzinaVista != null) corpo.put("benzina_vista", benzinaVista)
        } catch (_: Throwable) {}
        try {
            ModelloMoto.codice(context)?.let { corpo.put("modello_moto", it) }
        } catch (_: Throwable) {}
        try {
            corpo.put("taglio", Preferenze.taglio(context))
            corpo.put("allargamento", Preferenze.allargamento(context))
            corpo.put("margine", Preferenze.margine(context))
        } catch (_: Throwable) {}
        try {
            // -1 means no value is stored, and then the field is left out.
            val spesi = Preferenze.di(context).getInt("rete_bucata", -1)
            if (spesi >= 0) corpo.put("rete_bucata", spesi)
        } catch (_: Throwable) {}
        try {
            Diagnosi.fondoLimitato(context)?.let { corpo.put("fondo_limitato", if (it) 1 else 0) }
        } catch (_: Throwable) {}
        try {
            Diagnosi.displayAbbinato(context)?.let { corpo.put("display_abbinato", if (it) 1 else 0) }
            // se la ricerca della moto ha visto un display, oppure no
            when (RicercaMoto.esitoRicerca) {
                RicercaMoto.Esito.KOVE_VISTO -> corpo.put("display_visto", 1)
                RicercaMoto.Esito.NESSUN_KOVE -> corpo.put("display_visto", 0)
                RicercaMoto.Esito.NON_CERCATO -> {}
            }
        } catch (_: Throwable) {}
    }

    /**
     * The first pass takes any validated network with internet. The second pass settles for a
     * cellular network with internet even if it is not validated. Within each pass, the first
     * match in allNetworks wins.
     */
    private fun reteConInternet(context: Context): Network? = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        cm?.allNetworks?.firstOrNull { rete ->
            val caps = cm.getNetworkCapabilities(rete)
            caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } ?: cm?.allNetworks?.firstOrNull { rete ->
            cm.getNetworkCapabilities(rete)?.let {
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } == true
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private const val DISTANZA_FRA_FALLIMENTI_MS = 30 * 60 * 1000L
    private const val TOLTA_PRIMA_DI_DIRLO = 2

    /**
     * Conta le volte in cui il server non risponde mentre la rete c'è, al massimo
     * una ogni mezz'ora; alla seconda lo scrive nel log. Se arriva, si riparte da zero.
     */
    private fun segnaEsitoRete(context: Context, arrivata: Boolean) {
        if (!arrivata) {
            try {
                val statoRete = if (reteConInternet(context) != null) R.string.log_dati_server_ko_rete_si
                                else R.string.log_dati_server_ko_rete_no
                EventLog.data(R.string.log_dati_server_ko_rete, EventLog.Res(statoRete))
            } catch (_: Throwable) {}
        }
        try {
            val preferenze = Preferenze.di(context)
            val adesso = System.currentTimeMillis()
            if (arrivata) {
                // A success resets the count and drops the timestamp, so the next failure counts
                // right away.
                preferenze.edit().putInt("rete_tolta_conta", 0).remove("rete_tolta_quando").apply()
                return
            }
            // No failures are counted while MirrorService is running.
            if (MirrorService.inEsecuzione) return
            // Only failures with a validated active network are counted. With no usable network,
            // the server being unreachable is expected.
            if (!cSiArriva(context)) return
            // abs() keeps the 30-minute window in force even if the clock has moved backwards. As
            // a result, failures are counted at most once per window.
            if (preferenze.contains("rete_tolta_quando") &&
                kotlin.math.abs(adesso - preferenze.getLong("rete_tolta_quando", 0L)) <
                    DISTANZA_FRA_FALLIMENTI_MS) return
            val conta = preferenze.getInt("rete_tolta_conta", 0) + 1
            preferenze.edit().putInt("rete_tolta_conta", conta)
                .putLong("rete_tolta_quando", adesso).apply()
            // The check is ==, so the warning is written once, on the second counted failure.
            // Later failures keep counting but stay silent.
            if (conta == TOLTA_PRIMA_DI_DIRLO) EventLog.warn(R.string.log_dati_rete_tolta)
        } catch (_: Throwable) {}
    }

    /** Vero se il server è mancato almeno due volte con la rete presente, e la rete c'è ancora. */
    fun reteTolta(context: Context): Boolean = try {
        // Both conditions must hold: at least two counted failures, and a validated network right
        // now.
        Preferenze.di(context).getInt("rete_tolta_conta", 0) >= TOLTA_PRIMA_DI_DIRLO &&
            cSiArriva(context)
    } catch (_: Throwable) {
        false
    }

    // Dice se il server ha risposto con uno status, anche di errore.
    private class EsitoChiamata { var arrivato = false }

    /**
     * Manda il corpo in POST come JSON e ne legge la risposta; null se non arriva.
     */
    private fun chiedi(percorso: String, corpo: JSONObject, esito: EsitoChiamata? = null): JSONObject? = try {
        val http = URL(INDIRIZZO + percorso).openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.connectTimeout = ATTESA_MS
        http.readTimeout = ATTESA_MS
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.setRequestProperty("Accept", "application/json")
        http.outputStream.use { it.write(corpo.toString().toByteArray(Charsets.UTF_8)) }

        val stato = http.responseCode
        esito?.arrivato = true
        // A non-2xx reply still has its error body read and parsed. That lets a server message
        // reach the caller, and the caller decides by the "ok" field.
        val testo = (if (stato in 200..299) http.inputStream else http.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            ?: return null
        http.disconnect()
        // Text that is not a JSON object makes this throw. The catch below logs it and returns
        // null, just like a lost connection.
        JSONObject(testo)
    } catch (e: Throwable) {
        EventLog.warn(R.string.log_dati_niente_contatto)
        EventLog.data(R.string.log_dati_server_non_raggiungibile, e.javaClass.simpleName)
        null
    }
}

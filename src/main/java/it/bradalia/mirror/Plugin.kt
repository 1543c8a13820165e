package it.bradalia.mirror

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * I plugin dell'app: il blocco del negozio salvato per la moto, i gettoni e gli interruttori.
 */
object Plugin {

    enum class Stato { MAI_PROVATO, IN_PROVA, ATTIVO, REGALO, SCADUTO }

    /** Una voce del blocco del negozio. */
    data class Voce(
        val codice: String,
        val stato: Stato,
        val finoAl: String,
        val prezzoCentesimi: Int,
        val giorni: Int,
        val giorniProva: Int,
        val versioneMinima: Int,
        /** null quando il blocco non lo dice. */
        val acceso: Boolean?,

        val aggiornare: Boolean,
        val puoProvare: Boolean,
        val puoSbloccare: Boolean,
        val gettone: String,
    ) {
        val conosciuto get() = codice in CONOSCIUTI
    }

    const val VELOCITA = "velocita"
    const val BENZINA = "benzina"
    const val GOMME = "gomme"
    val CONOSCIUTI = setOf(VELOCITA, BENZINA, GOMME)

    // Un fino_al da quest'anno in su vale per sempre.
    const val ANNO_PER_SEMPRE = 2090

    /**
     * Only the first four characters are read as a year: "2095-01-01" counts as forever, while
     * null, a short string or a non-numeric start all give false.
     */
    fun perSempre(finoAl: String?): Boolean = finoAl?.take(4)?.toIntOrNull()?.let { it >= ANNO_PER_SEMPRE } == true

    // Solo il blocco salvato per la moto corrente; un blocco illeggibile dà null.
    fun voci(context: Context): List<Voce>? {
        val corrente = CodiceMoto.di(context) ?: return null
        val prefs = Preferenze.di(context)
        // A block saved for a different moto is ignored, so after a moto change the plugins read
        // as absent until a block for the new moto is saved.
        if (prefs.getString(MOTO, "") != corrente) return null
        val blocco = prefs.getString(BLOCCO, null) ?: return null
        // Malformed JSON gives null, which differs from an empty list (a readable block with no
        // valid rows).
        return runCatching { leggi(JSONArray(blocco)) }.getOrNull()
    }

    fun voce(context: Context, codice: String): Voce? = voci(context)?.firstOrNull { it.codice == codice }

    /** Lo stato del codice in un blocco dato; null se manca o il blocco non si legge. */
    fun statoNelBlocco(blocco: JSONArray, codice: String): Stato? = runCatching {
        leggi(blocco).firstOrNull { it.codice == codice }?.stato
    }.getOrNull()

    /** Quando è stato salvato l'ultimo blocco (0 = mai). */
    fun ultimoControllo(context: Context): Long = Preferenze.di(context).getLong(CONTROLLO, 0)

    /** Il gettone della voce è verificato per questa moto e non è ancora scaduto. */
    fun gettoneValido(context: Context, voce: Voce): Boolean {
        if (voce.gettone.isBlank()) return false
        val seriale = CodiceMoto.di(context) ?: return false
        // The result is compared as a string with today's UTC ISO date, so "2025-03-09" >=
        // "2025-03-09" holds and a token stays valid through its last day. A null result counts as
        // invalid.
        return Licenza.verificaGettone(context, voce.gettone, seriale, voce.codice)
            ?.let { it >= oggiUtc() } == true
    }

    /** Il plugin ha una voce con un gettone valido. */
    fun puoFunzionare(context: Context, codice: String): Boolean = voce(context, codice)?.let {
        gettoneValido(context, it)
    } == true

    // La velocità usa l'interruttore già esistente dell'avviso.
    fun chiaveInterruttore(codice: String): String =
        if (codice == VELOCITA) "avviso_vel_attivo" else "plugin_acceso_$codice"
    fun acceso(context: Context, codice: String): Boolean =
        Preferenze.di(context).getBoolean(chiaveInterruttore(codice), false)

    private const val BLOCCO = "plugin_blocco"      // il blocco del negozio, com'è arrivato
    private const val CONTROLLO = "plugin_controllo" // quando è stato salvato il blocco (0 = mai)
    private const val MOTO = "plugin_moto"          // il codice moto a cui appartiene il blocco
    private const val BOLLINO_VISTO = "plugin_bollino_visto" // gli scaduti accesi già visti

    /** Le gomme servono solo sui modelli con i sensori di pressione. */
    private fun questaMotoLoRegge(context: Context, codice: String) =
        codice != GOMME || !SensoriPneumatici.modelloSenzaSensori(ModelloMoto.codice(context))

    // Al cambio moto salva gli interruttori di quella di prima e rimette quelli della nuova.
    fun cambiaMotoInterruttori(
        p: SharedPreferences, editor: SharedPreferences.Editor, motoPrima: String, motoDopo: String,
    ) {
        for (codice in CONOSCIUTI) {
            val interruttore = chiaveInterruttore(codice)
            val chiavePrima = copiaInterruttore(codice, motoPrima)
            val chiaveDopo = copiaInterruttore(codice, motoDopo)
            // Both reads come from p, which is the state before the edit, so the switch of the
            // previous moto is copied out before the shared key is overwritten.
            if (p.contains(interruttore)) editor.putBoolean(chiavePrima, p.getBoolean(interruttore, false))
            else editor.remove(chiavePrima)
            // A missing value is removed instead of being written as false, so "never set" carries
            // over between motos.
            if (p.contains(chiaveDopo)) editor.putBoolean(interruttore, p.getBoolean(chiaveDopo, false))
            else editor.remove(interruttore)
        }
    }

    private fun copiaInterruttore(codice: String, moto: String) = "plugin_interruttore_$codice@$moto"

    /** Aggiunge al corpo gli interruttori dei plugin e le impostazioni dell'avviso velocità. */
    fun aggiungiAlCorpo(context: Context, corpo: JSONObject, accendi: String? = null) {
        val prefs = Preferenze.di(context)
        runCatching {
            val interruttori = JSONObject()
            for (codice in CONOSCIUTI) {
                val chiave = chiaveInterruttore(codice)
                when {
                    // The switch being turned on is sent as 1 even if it is stored off or the moto
                    // lacks the sensors.
                    codice == accendi -> interruttori.put(codice, 1)
                    // Switches never set are left out, so the other side keeps its own value. An
                    // empty object is not sent at all.
                    !prefs.contains(chiave) -> {}
                    else -> interruttori.put(codice, if (prefs.getBoolean(chiave, false) && questaMotoLoRegge(context, codice)) 1 else 0)
                }
            }
            if (interruttori.length() > 0) corpo.put("plugin_interruttori", interruttori)
        }
        runCatching {
            if ("avviso_vel_soglia" in prefs || "avviso_vel_miglia" in prefs) {
                val miglia = prefs.getBoolean("avviso_vel_miglia", false)
                // The settings go in as a JSON string, not a nested object, which is the form
                // salva parses back.
                corpo.put("impostazioni_app", JSONObject()
                    .put("soglia", prefs.getInt("avviso_vel_soglia", if (miglia) AvvisoVelocita.SOGLIA_PREDEFINITA_MIGLIA else AvvisoVelocita.SOGLIA_PREDEFINITA))
                    .put("miglia", miglia).toString())
            }
        }
    }

    /**
     * Salva il blocco ricevuto e, dove mancano, gli interruttori e le impostazioni dell'avviso velocità.
     */
    fun salva(
        p: SharedPreferences, editor: SharedPreferences.Editor,
        codiceMoto: String, blocco: JSONArray?, impostazioniApp: String,
    ) {
        if (blocco != null) {
            // The block and its timestamp are saved even when the switches below are not taken
            // from it.
            editor.putString(BLOCCO, blocco.toString()).putLong(CONTROLLO, System.currentTimeMillis()).putString(MOTO, codiceMoto)
            runCatching {
                // Gli interruttori si prendono dal blocco solo se è della moto abbinata e non ci sono già.
                val mac = p.getString("mac_cruscotto", null)?.takeIf { it.isNotBlank() }
                // Switches come from the block only when the paired dashboard's mac maps to this
                // codiceMoto, and a locally set switch always wins.
                if (mac?.let(CodiceMoto::da) == codiceMoto) leggi(blocco).forEach { v ->
                    if (v.conosciuto && v.acceso != null && chiaveInterruttore(v.codice) !in p) {
                        editor.putBoolean(chiaveInterruttore(v.codice), v.acceso)
                    }
                }
            }
        }
        runCatching {
            // Settings are adopted only when neither local setting exists, so local choices are
            // never overwritten.
            if (impostazioniApp.isNotBlank() && "avviso_vel_soglia" !in p && "avviso_vel_miglia" !in p) {
                val j = JSONObject(impostazioniApp)
                val miglia = j.optBoolean("miglia", false)
                if (j.has("soglia")) {
                    // La soglia ricevuta è riportata nei limiti ammessi.
                    val soglia = j.optInt("soglia").coerceIn(if (miglia) AvvisoVelocita.SOGLIA_MINIMA_MIGLIA else AvvisoVelocita.SOGLIA_MINIMA,
                        if (miglia) AvvisoVelocita.SOGLIA_MASSIMA_MIGLIA else AvvisoVelocita.SOGLIA_MASSIMA)
                    editor.putBoolean("avviso_vel_miglia", miglia).putInt("avviso_vel_soglia", soglia)
                }
            }
        }
    }

    /** C'è uno scaduto acceso non ancora visto? */
    fun bollino(context: Context): Boolean = runCatching {
        val visti = Preferenze.di(context).getStringSet(BOLLINO_VISTO, emptySet()).orEmpty()
        scadutiAccesi(context).any { it !in visti }
    }.getOrDefault(false)

    /** Segna come visti gli scaduti accesi di ora, senza spegnere niente. */
    fun segnaVisti(context: Context) {
        runCatching {
            val tutti = scadutiAccesi(context)
            if (tutti.isNotEmpty()) {
                val prefs = Preferenze.di(context)
                // The stored set is copied before it is changed. Entries are codice@finoAl, so a
                // plugin that is renewed and then expires again shows the badge again.
                val visti = prefs.getStringSet(BOLLINO_VISTO, emptySet()).orEmpty().toMutableSet()
                // addAll is true only when something new was added, so there is no write when
                // nothing changed.
                if (visti.addAll(tutti)) prefs.edit().putStringSet(BOLLINO_VISTO, visti).apply()
            }
        }
    }

    // Il prezzo scritto, senza decimali quando è tondo.
    fun euro(context: Context, centesimi: Int): String {
        // 1200 gives "12" and 1250 gives "12,50" in an Italian locale.
        val importo = if (centesimi % 100 == 0) "${centesimi / 100}"
            else String.format(localeDellApp(context), "%.2f", centesimi / 100.0)
        return context.getString(R.string.plugin_prezzo, importo)
    }

    /**
     * Una data ISO scritta secondo la lingua dell'app; se non si legge, torna com'è.
     */
    fun data(context: Context, aaaammgg: String, conAl: Boolean): String {
        val d = runCatching { java.time.LocalDate.parse(aaaammgg) }.getOrNull() ?: return aaaammgg
        val disegno = context.getString(
            if (d.year != java.time.LocalDate.now(java.time.ZoneOffset.UTC).year) R.string.plugin_formato_data_anno
            else R.string.plugin_formato_data
        )
        val gg = runCatching {
            java.time.format.DateTimeFormatter.ofPattern(disegno, localeDellApp(context)).format(d)
        }.getOrDefault(aaaammgg)
        // L'8 e l'11 vogliono l'articolo eliso.
        val elisa = (d.dayOfMonth == 8 || d.dayOfMonth == 11)
        val modo = when {
            conAl && elisa -> R.string.plugin_data_al_elisa
            conAl -> R.string.plugin_data_al
            elisa -> R.string.plugin_data_il_elisa
            else -> R.string.plugin_data_il
        }
        return context.getString(modo, gg)
    }

    /** 60100 diventa "6.1.0". */
    fun versioneScritta(contatore: Int): String = "${contatore / 10000}.${contatore / 100 % 100}.${contatore % 100}"

    private fun oggiUtc(): String = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString()

    private fun localeDellApp(context: Context): Locale =
        runCatching { Locale.forLanguageTag(context.getString(R.string.lingua_delle_risorse)) }
            .getOrNull() ?: Locale.ITALIAN

    /** Le voci del blocco nel loro ordine; le righe senza codice o con uno stato sconosciuto si scartano. */
    private fun leggi(blocco: JSONArray): List<Voce> = buildList {
        for (i in 0 until blocco.length()) {
            val v = blocco.optJSONObject(i) ?: continue
            val stato = statoDa(v.optString("stato")) ?: continue
            val codice = v.optString("codice")
            if (codice.isBlank()) continue
            add(
                Voce(
                    codice,
                    stato,
                    v.optString("fino_al"),
                    v.optInt("prezzo_centesimi"),
                    v.optInt("giorni"),
                    v.optInt("giorni_prova"),
                    v.optInt("versione_minima"),
                    if (v.has("acceso") && !v.isNull("acceso")) v.optBoolean("acceso") else null,
                    v.optBoolean("aggiornare", false),
                    v.optBoolean("puo_provare", false),
                    v.optBoolean("puo_sbloccare", false),
                    v.optString("gettone"),
                )
            )
        }
    }

    /**
     * Codice e stato delle righe che leggi scarta, "-" dove mancano.
     */
    fun vociScartate(blocco: JSONArray): List<Pair<String, String>> = (0 until blocco.length()).mapNotNull { i ->
        val v = blocco.optJSONObject(i) ?: return@mapNotNull "-" to "-"
        val codice = v.optString("codice")
        // These are the same conditions leggi uses to drop a row, so the two stay in step.
        if (codice.isNotBlank() && statoDa(v.optString("stato")) != null) null
        else codice.ifBlank { "-" } to v.optString("stato").ifBlank { "-" }
    }

    /** C'è una riga del blocco di questa moto che l'app non capisce? */
    fun ciSonoVociScartate(context: Context): Boolean = runCatching {
        val corrente = CodiceMoto.di(context) ?: return@runCatching false
        val prefs = Preferenze.di(context)
        if (prefs.getString(MOTO, "") != corrente) return@runCatching false
        prefs.getString(BLOCCO, null)?.let { vociScartate(JSONArray(it)).isNotEmpty() } == true
    }.getOrDefault(false)

    private fun statoDa(testo: String): Stato? = when (testo) {
        "mai_provato" -> Stato.MAI_PROVATO
        "in_prova" -> Stato.IN_PROVA
        "attivo" -> Stato.ATTIVO
        "regalo" -> Stato.REGALO
        "scaduto" -> Stato.SCADUTO
        else -> null
    }

    // Una voce viva senza gettone valido, e che non valga per il viaggio in corso, si mostra scaduta.
    fun statoVisto(context: Context, voce: Voce): Stato =
        if (voce.stato in VIVI && !gettoneValido(context, voce) && !valePerQuestoViaggio(voce)) Stato.SCADUTO else voce.stato

    // Mentre il servizio gira conta il plugin già verificato per il viaggio in corso.
    private fun valePerQuestoViaggio(voce: Voce): Boolean = MirrorService.inEsecuzione && when (voce.codice) {
        VELOCITA -> AvvisoVelocita.pluginValido()
        GOMME -> SensoriPneumatici.pluginValido()
        BENZINA -> AutonomiaBenzina.pluginValido()
        else -> false
    }

    private fun scadutiAccesi(context: Context): List<String> =
        (voci(context) ?: emptyList()).filter {
            // Unknown codes and switched-off plugins never raise the badge.
            it.conosciuto && acceso(context, it.codice) && statoVisto(context, it) == Stato.SCADUTO
        }.map { "${it.codice}@${it.finoAl}" }

    private val VIVI = setOf(Stato.ATTIVO, Stato.REGALO, Stato.IN_PROVA)
}

package it.bradalia.mirror

/**
 * Legge dal payload del display i blocchi di testo con le versioni dei componenti:
 * le coppie sigla=valore, le famiglie note (software, firmware, bluetooth) e il
 * tipo della moto. Quello che non si riconosce viene riportato a parte.
 */
object VersioniDisplay {

    /** Le sigle dei moduli accettate nei blocchi con '='. */
    private val SIGLE = listOf("UC", "VE", "MO", "PL", "FL", "DA", "XV", "TV", "SV", "OV", "CV")

    /**
     * La chiave è il prefisso che riconosce la famiglia del blocco,
     * il valore è il nome della famiglia.
     */
    private val FAMIGLIE = listOf(
        "CQKYMTCHW" to "software",
        "CQKYHW" to "firmware",
        "8762" to "bluetooth"
    )

    /** Il riassunto corto per il server; null se non c'è nulla. */
    @Volatile
    var perIlServer: String? = null
        private set

    /** Limiti di lunghezza */
    private const val BLOCCO_MASSIMO = 128
    private const val VALORE_MASSIMO = 64
    private const val PER_IL_SERVER_MASSIMO = 250

    fun dimentica() {
        perIlServer = null
    }

    /**
     * Restituisce la riga per il registro; null se nel payload non c'è nulla di leggibile.
     */
    fun leggi(payload: ByteArray): String? {
        val perFamiglia = LinkedHashMap<String, String>()       // famiglia → versione
        val sigle = LinkedHashMap<String, String>()             // sigla → valore
        val resto = mutableListOf<String>()
        val tutti = blocchi(payload)
        for (blocco in tutti) {
            // A block containing '=' is read only for sigle. If none is accepted, it lands
            // nowhere.
            when {
                '=' in blocco -> leggiSigle(blocco, sigle)
                else -> {
                    val famiglia = FAMIGLIE.firstOrNull { blocco.startsWith(it.first) }
                    val versione = ultimoPezzo(blocco)
                    // Only the first version per family is kept. A block with a known prefix but
                    // no usable piece after '_' goes to the unrecognised list.
                    if (famiglia != null && versione != null) perFamiglia.putIfAbsent(famiglia.second, versione)
                    else resto += blocco
                }
            }
        }
        // When nothing was found, the server summary is cleared too, so no stale value survives.
        if (perFamiglia.isEmpty() && sigle.isEmpty() && resto.isEmpty()) {
            perIlServer = null
            return null
        }
        val trovati = buildList {
            FAMIGLIE.forEach { (_, famiglia) ->
                perFamiglia[famiglia]?.let { add("$famiglia $it") }      // nell'ordine di FAMIGLIE
            }
        }
        // Il tipo della moto: prima col modello preciso, poi col ripiego.
        val codiceMoto =
            tutti.firstNotNullOfOrNull { TIPO.find(it)?.groupValues?.get(1) }
                ?: tutti.firstNotNullOfOrNull { TIPO_RIPIEGO.find(it)?.groupValues?.get(1) }
        val riconosciuti = listOfNotNull(codiceMoto?.let { "tipo $it" }) + trovati
        val allServer = riconosciuti + resto.map { "? $it" }
        // Sigle never reach the server summary. With only sigle found, it is empty and becomes
        // null. The 250-character cut can split an item.
        perIlServer = allServer.joinToString(" · ").take(PER_IL_SERVER_MASSIMO)
                      .takeIf { it.isNotBlank() }
        val logVersioni = riconosciuti + sigle.map { "${it.key}=${it.value}" } +
                resto.map { "non riconosciuto: $it" }
        return logVersioni.joinToString(" · ")
    }


    /** Spezza il payload in blocchi di caratteri ASCII stampabili, ripuliti e non troppo lunghi. */
    private fun blocchi(payload: ByteArray): List<String> {
        val blocchi = mutableListOf<String>()
        val corrente = StringBuilder()
        payload.forEach {
            // Masks the signed byte to 0..255. Any byte outside printable ASCII 0x20..0x7e ends
            // the current block.
            val c = it.toInt() and 0xff
            if (c in 0x20..0x7e) corrente.append(c.toChar())
            else {
                if (corrente.isNotEmpty()) blocchi += corrente.toString()
                corrente.setLength(0)
            }
        }
        // Flushes the last block when the payload does not end with a separator.
        if (corrente.isNotEmpty()) blocchi += corrente.toString()

        // Trimming happens after splitting. Blocks longer than 128 characters are dropped whole,
        // not shortened.
        return blocchi
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.length <= BLOCCO_MASSIMO}
    }

    /** Il pezzo dopo l'ultima '_' di un blocco; se manca, è vuoto o troppo lungo → null. */
    private fun ultimoPezzo(blocco: String): String? {
        val pezzo = blocco.substringAfterLast('_', "")
        return pezzo.takeIf { it.isNotEmpty() && it.length <= VALORE_MASSIMO }
    }

    /**
     * I token sigla=valore di un blocco: la sigla sono le lettere finali prima
     * del '=', tenuta solo se è tra le [SIGLE].
     */
    private fun leggiSigle(blocco: String, dentro: LinkedHashMap<String, String>) {
        // Example: in the token "01VE=3.4" the letters before '=' are "VE" and the value is "3.4".
        // The split is at the first '=', so any later '=' stays in the value.
        for (pezzo in blocco.split('_')) {
            // A token that starts with '=' has no sigla and is skipped.
            val uguale = pezzo.indexOf('=').takeIf { it > 0 } ?: continue
            val modulo = pezzo.substring(0, uguale)
                .takeLastWhile { it.isLetter() }
                .uppercase()
            // Entrano solo i moduli noti
            if (modulo !in SIGLE) continue
            val versione = pezzo.substring(uguale + 1).trim()
            if (versione.isEmpty() || versione.length > VALORE_MASSIMO) continue
            // Per ogni sigla vince il primo valore trovato
            dentro.putIfAbsent(modulo, versione)
        }
    }

    /** Il tipo della moto: le cifre 800 con al più due lettere, dopo il prefisso CQKY. */
    private val TIPO = Regex("^CQKY[A-Z_]*?(800[A-Z]{0,2})")

    /** Ripiego: quello che sta tra il prefisso CQKY e la data. */
    private val TIPO_RIPIEGO = Regex("^CQKY(?:MTC)?(.+?)(?:20241501|2020\\d)_")

}

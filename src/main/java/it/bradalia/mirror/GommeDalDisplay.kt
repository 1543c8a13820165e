package it.bradalia.mirror

import android.os.SystemClock
import org.json.JSONObject

/**
 * Segue i pacchetti "TIRE" scambiati con il display: conta le domande di abbinamento
 * e di dati che partono, registra gli abbinamenti e le risposte delle gomme che
 * arrivano e ne scrive nel log un riassunto, limitando le righe ripetute.
 */
class GommeDalDisplay {

    private companion object {
        const val DIECI_SECONDI_MS = 10_000L
        const val PAUSA_DOMANDA_MS = 5_000L
        const val UN_MINUTO_MS = 60_000L
        const val UN_SECONDO_MS = 1_000L
        const val ANTERIORE = 1
        const val POSTERIORE = 2
        private val ALLARMI = listOf("pre_status", "temp_status", "leak_status", "bat_status")
    }

    /** Pacchetto da mandare al display per farsi rimandare l'abbinamento dei sensori. */
    val domandaAbbinamento: String = JSONObject()
        .put("msg_id", 27)
        .put("func", "TIRE")
        .put("act", "get_tire_match_sta")
        .toString()

    /** Pacchetto da mandare al display per chiedere pressioni e temperature delle gomme. */
    val domandaDati: String = JSONObject()
        .put("msg_id", 27)
        .put("func", "TIRE")
        .put("act", "get_data")
        .toString()

    private var abbinamentiArrivati = 0
    private var domandeAbbinamento = 0
    private var domandeDati = 0
    private var domandaDatiScritta = false
    private var legendaScritta = false
    private var ultimaDomandaDaAbbinamento = 0L
    private var ultimoAbbinamentoScritto: String? = null


    private class Gomma {
        var risposte = 0
        var ultimaRisposta = 0L
        var ultimiDati = 0L
        var valoriScritti: String? = null
        var allarmi: String? = null
        var ultimoAllarme = 0L
        var attesaDa = 0L
        var attesaMassima = 0L

    }

    private val gomme = HashMap<Int, Gomma>()

    /** A collegamento avvenuto: azzera l'inizio dell'attesa di ogni gomma. */
    @Synchronized
    fun collegato() {
        // Only the start of the wait is cleared. Counts and the maximum wait are kept.
        gomme.values.forEach { it.attesaDa = 0L }
    }

    /**
     * Da chiamare sui pacchetti che partono: conta le domande di dati e di abbinamento.
     * Restituisce true se una domanda di dati era gia' partita in precedenza.
     */
    @Synchronized
    fun partito(pacchetto: String): Boolean {
        // Equality is by string, so only a packet identical to the prebuilt text is counted.
        when (pacchetto) {
            domandaDati -> {
                domandeDati++
                val giaScritta = domandaDatiScritta
                domandaDatiScritta = true
                return giaScritta
            }
            domandaAbbinamento -> domandeAbbinamento++
        }
        return false
    }

    /**
     * Gestisce un pacchetto arrivato dal display. Restituisce true quando, dopo un
     * abbinamento arrivato, e' trascorsa almeno la pausa dall'ultima volta.
     */
    @Synchronized
    fun arrivato(json: JSONObject, messaggio: String): Boolean {
        when (json.optString("act")) {
            "tire_match_sta" -> {
                abbinamentiArrivati++
                // Passa ai sensori solo i MAC che il display da' per abbinati.
                runCatching {
                    val f = json.optString("front_mac").takeIf { json.optInt("front_match_status", 0) == 1 }
                    val r = json.optString("rear_mac").takeIf { json.optInt("rear_match_status", 0) == 1 }
                    SensoriPneumatici.abbinamentoDalDisplay(f, r)
                }
                EventLog.data(R.string.log_ble_dal_display, messaggio)
                val riga = listOf(
                    json.optInt("front_match_status", -1).toString(), sensore(json, "front_mac"),
                    json.optInt("rear_match_status", -1).toString(), sensore(json, "rear_mac"),
                )
                // L'abbinamento si scrive solo quando cambia.
                val testo = riga.joinToString("/")
                if (testo != ultimoAbbinamentoScritto) {
                    ultimoAbbinamentoScritto = testo
                    EventLog.data(R.string.log_gomme_abbinamento, riga[0], riga[1], riga[2], riga[3])
                }
                val ora = SystemClock.elapsedRealtime()
                // Zero means no match seen yet. The result is true on the first match, then at
                // most once every five seconds. The timestamp moves only when true is returned.
                val prima = ultimaDomandaDaAbbinamento == 0L || ora - ultimaDomandaDaAbbinamento >= PAUSA_DOMANDA_MS
                if (prima) ultimaDomandaDaAbbinamento = ora
                return prima
            }
            "ret_data" -> rispostaDati(json, messaggio)
            else -> EventLog.data(R.string.log_ble_dal_display, messaggio)
        }
        return false
    }

    private fun rispostaDati(json: JSONObject, messaggio: String) {
        // A missing index becomes -1, counted under the unknown wheel.
        val ruota = json.optInt("index", -1)
        val gomma = gomme.getOrPut(ruota) { Gomma() }
        val ora = SystemClock.elapsedRealtime()
        // Intervallo massimo tra due risposte consecutive della stessa gomma.
        if (gomma.attesaDa != 0L) gomma.attesaMassima = maxOf(gomma.attesaMassima, ora - gomma.attesaDa)
        gomma.attesaDa = ora
        gomma.ultimaRisposta = ora
        gomma.risposte++

        val allarmi = ALLARMI.joinToString("/") { valore(json, it) }
        val valori = valore(json, "pre") + "/" + valore(json, "temp")
        // Un cambio degli allarmi si scrive al massimo una volta ogni dieci secondi.
        val allarmiPrima = gomma.allarmi
        gomma.allarmi = allarmi
        // The first response only records the alarms. A change inside ten seconds is not logged,
        // yet the stored alarms still move on, so that change is never reported later.
        if (allarmiPrima != null && allarmiPrima != allarmi && (gomma.ultimoAllarme == 0L || ora - gomma.ultimoAllarme >= DIECI_SECONDI_MS)) {
            gomma.ultimoAllarme = ora
            EventLog.data(R.string.log_gomme_allarmi_cambiati, nome(ruota), allarmiPrima, allarmi)
        }
        // I dati si riscrivono quando cambiano (non prima di dieci secondi) e
        // comunque almeno una volta al minuto.
        val scrittiDaPoco = gomma.ultimiDati != 0L && ora - gomma.ultimiDati < UN_MINUTO_MS
        // Skip while under a minute since the last write if values are unchanged or under ten
        // seconds old. With a write at 0 s: same values at 30 s are skipped, changed at 5 s
        // skipped, changed at 12 s written, unchanged at 60 s written.
        if (scrittiDaPoco && (valori == gomma.valoriScritti || ora - gomma.ultimiDati < DIECI_SECONDI_MS)) return
        gomma.ultimiDati = ora
        gomma.valoriScritti = valori
        if (!legendaScritta) {
            legendaScritta = true
            EventLog.data(R.string.log_gomme_legenda)
        }
        EventLog.data(R.string.log_ble_dal_display, messaggio)
        EventLog.data(
            R.string.log_gomme_dati,
            nome(ruota),
            valore(json, "pre"), valore(json, "temp"),
            valore(json, "pre_status"), valore(json, "temp_status"),
            valore(json, "leak_status"), valore(json, "bat_status"),
        )
    }

    /**
     * Scrive nel log il riepilogo di domande, risposte e attese; non scrive nulla se
     * non e' passato alcun pacchetto.
     */
    @Synchronized
    fun riepilogo(finito: Boolean) {
        val risposte = gomme.values.sumOf { it.risposte }
        // Nothing is logged when no packet went either way.
        if (risposte == 0 && domandeAbbinamento == 0 && domandeDati == 0 && abbinamentiArrivati == 0) return
        if (risposte == 0) {
            EventLog.data(
                if (finito) R.string.log_gomme_riepilogo_muto else R.string.log_gomme_riepilogo_muto_finora,
                domandeAbbinamento, domandeDati, abbinamentiArrivati,
            )
            return
        }
        val ora = SystemClock.elapsedRealtime()
        // Risposte arrivate da indici diversi dalle due ruote note.
        val ignote = gomme.filterKeys { it != ANTERIORE && it != POSTERIORE }
        val risposteIgnote = ignote.values.sumOf { it.risposte }
        // Safe here: every entry of gomme comes from a response, so risposte > 0 means gomme is
        // not empty. Zero means no two responses were timed.
        val attesa = gomme.values.maxOf { it.attesaMassima }
        val ultima = gomme.values.maxOf { it.ultimaRisposta }
        EventLog.data(
            if (finito) R.string.log_gomme_riepilogo else R.string.log_gomme_riepilogo_finora,
            domandeAbbinamento, domandeDati,
            gomme[ANTERIORE]?.risposte ?: 0, gomme[POSTERIORE]?.risposte ?: 0, risposteIgnote,
            if (attesa > 0) TocchiScuri.tempo(attesa) else EventLog.Res(R.string.log_gomme_attesa_non_misurata),
            TocchiScuri.tempo(ora - ultima),
            abbinamentiArrivati,
        )
    }

    private fun nome(ruota: Int): EventLog.Res = EventLog.Res(when (ruota) {
        ANTERIORE -> R.string.log_gomme_anteriore
        POSTERIORE -> R.string.log_gomme_posteriore
        else -> R.string.log_gomme_ruota_ignota
    })

    /**
     * A missing key gives "-". Any present value, including JSON null, is turned into text.
     */
    private fun valore(json: JSONObject, chiave: String): String = json.opt(chiave)?.toString() ?: "-"

    /** Identificativo del sensore se presente, "-" se no. */
    private fun sensore(json: JSONObject, chiave: String): String = json.optString(chiave, "").ifEmpty { "-" }
}

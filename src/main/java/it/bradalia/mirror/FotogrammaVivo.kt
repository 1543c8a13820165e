package it.bradalia.mirror

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tiene il conto di quando lo schermo resta nero e quando torna vivo, sonda dopo sonda,
 * e ne scrive i passaggi e un riepilogo nel log.
 */
object FotogrammaVivo {

    /** Attesa di un fotogramma, riportata nel log quando una sonda non ne trova. */
    const val ATTESA_FOTOGRAMMA_MS = 2000L

    /** Righe di dettaglio al massimo per sessione. */
    private const val MAX_RIGHE = 20

    private var stato = SCONOSCIUTO
    private var daQuando = 0L

    private var ultimaSonda = 0L
    private var inizioSessione = 0L
    private var msVivo = 0L
    private var msNero = 0L
    private var msNonMisurato = 0L

    private var sonde = 0
    private var sondeSenzaFotogramma = 0
    private var passaggiANero = 0
    private var passaggiAVivo = 0
    private var primoNero = 0L
    private var nanoPiuLenta = 0L
    private var fotogrammiPrecedenti = -1

    private var righeScritte = 0
    private var bastaRigheDetto = false

    /** Chiamata dopo ogni sonda, con o senza fotogramma. */
    @Volatile var dopoLaMisura: (() -> Unit)? = null

    @Synchronized
    fun nero(): Boolean = stato == NERO

    /** Da quanti ms lo schermo è nero; 0 se non lo è. */
    @Synchronized
    fun neroDa(adesso: Long): Long =
        if (stato == NERO && daQuando != 0L) (adesso - daQuando).coerceAtLeast(0L) else 0L

    /**
     * Also true when the last probe found no frame and ZonaRipresa.visibile is false.
     */
    @Synchronized
    fun nonMostraPiuLoSchermo(): Boolean =
        stato == NERO || (ultimaSondaAVuoto && !ZonaRipresa.visibile)

    /** L'ultima sonda non ha trovato nessun fotogramma. */
    private var ultimaSondaAVuoto = false

    @Synchronized
    fun azzera() {
        stato = SCONOSCIUTO
        daQuando = 0L
        ultimaSonda = 0L
        inizioSessione = 0L
        msVivo = 0L
        msNero = 0L
        msNonMisurato = 0L
        sonde = 0
        sondeSenzaFotogramma = 0
        passaggiANero = 0
        passaggiAVivo = 0
        primoNero = 0L
        nanoPiuLenta = 0L
        fotogrammiPrecedenti = -1
        righeScritte = 0
        bastaRigheDetto = false
        ultimaSondaAVuoto = false
    }

    /** Una sonda con fotogramma: lo schermo è vivo se almeno un punto è acceso. */
    @Synchronized
    fun misura(
        accesi: Int,
        guardati: Int,
        massimo: Int,
        fotogrammi: Int,
        davanti: Boolean,
        motivo: Int,
        sempre: Boolean,
        nanoCosto: Long,
        adesso: Long,
    ) {
        comincia(adesso)
        sonde++
        if (nanoCosto > nanoPiuLenta) nanoPiuLenta = nanoCosto
        // Runs before the state changes, so the time since the previous probe is credited to the
        // state that held during it.
        chiudiTratto(adesso)
        ultimaSondaAVuoto = false
        val nuovoStato = if (accesi > 0) VIVO else NERO

        val prima = stato
        // Time spent in the previous state; 0 on the first probe of a session.
        val durata = if (prima == SCONOSCIUTO) 0L else (adesso - daQuando).coerceAtLeast(0L)
        val delta = delta(fotogrammi)
        val app = EventLog.Res(if (davanti) R.string.log_app_davanti else R.string.log_app_dietro)

        if (nuovoStato != prima) {
            stato = nuovoStato
            daQuando = adesso
            if (nuovoStato == NERO) {
                passaggiANero++
                if (primoNero == 0L) primoNero = System.currentTimeMillis()
            } else if (prima == NERO) {
                // Counts only returns from black; a first probe that finds VIVO adds nothing.
                passaggiAVivo++
            }
        }

        // Si scrive alla prima sonda, a ogni cambio di stato, oppure se richiesto.
        when {
            // Checked first, so the first probe of a session always writes its state, even when
            // sempre is false.
            prima == SCONOSCIUTO -> {
                riga(
                    R.string.log_nero_stato,
                    statoInParole(nuovoStato), accesi, guardati, massimo, fotogrammi,
                    delta, app, EventLog.Res(motivo),
                )
            }
            nuovoStato == NERO && prima != NERO -> {
                riga(
                    R.string.log_nero_diventato_nero,
                    TocchiScuri.tempo(durata), massimo, fotogrammi, delta, app, EventLog.Res(motivo),
                )
            }
            nuovoStato == VIVO && prima != VIVO -> {
                riga(
                    R.string.log_nero_tornato_vivo,
                    TocchiScuri.tempo(durata), accesi, guardati, fotogrammi, delta, app, EventLog.Res(motivo),
                )
            }
            sempre -> {
                riga(
                    R.string.log_nero_stato,
                    statoInParole(nuovoStato), accesi, guardati, massimo, fotogrammi,
                    delta, app, EventLog.Res(motivo),
                )
            }
        }

        dopoLaMisura?.invoke()
    }

    /** Una sonda che non ha trovato nessun fotogramma: lo stato resta quello di prima. */
    @Synchronized
    fun senzaFotogramma(fotogrammi: Int, davanti: Boolean, motivo: Int, sempre: Boolean, adesso: Long) {
        comincia(adesso)
        sonde++
        sondeSenzaFotogramma++
        chiudiTratto(adesso)
        ultimaSondaAVuoto = true
        // Runs before the optional log line and, like every call here, while this object's lock is
        // held.
        dopoLaMisura?.invoke()

        if (!sempre) return

        val delta = delta(fotogrammi)
        val app = if (davanti) R.string.log_app_davanti else R.string.log_app_dietro
        riga(
            R.string.log_nero_niente_fotogramma, TocchiScuri.tempo(ATTESA_FOTOGRAMMA_MS), fotogrammi, delta,
            EventLog.Res(app), EventLog.Res(motivo),
        )
    }

    @Synchronized
    fun riepilogaSenzaChiudere(adesso: Long) = scriviRiga(adesso)

    @Synchronized
    fun riepiloga(adesso: Long) {
        scriviRiga(adesso)
        // Summary is written before the reset clears the counters; riepilogaSenzaChiudere keeps
        // them.
        azzera()
    }

    private fun scriviRiga(adesso: Long) {
        // With no probe since the last reset there is nothing to summarise.
        if (inizioSessione == 0L) return

        chiudiTratto(adesso)
        // At least 1 ms, so a session opened and summarised at the same instant never reports
        // zero.
        val totale = (adesso - inizioSessione).coerceAtLeast(1L)
        val milli = nanoPiuLenta.ms

        if (passaggiANero == 0) {
            EventLog.data(
                R.string.log_nero_riepilogo, TocchiScuri.tempo(msVivo),
                TocchiScuri.tempo(msNero), TocchiScuri.tempo(msNonMisurato),
                TocchiScuri.tempo(totale), sonde, sondeSenzaFotogramma, milli,
            )
            return
        }

        EventLog.data(
            R.string.log_nero_riepilogo_cambi, TocchiScuri.tempo(msVivo),
            TocchiScuri.tempo(msNero), TocchiScuri.tempo(msNonMisurato),
            TocchiScuri.tempo(totale), passaggiANero, oraDi(primoNero),
            passaggiAVivo, sonde, sondeSenzaFotogramma, milli,
        )
    }

    /** Apre la sessione alla prima sonda. */
    private fun comincia(adesso: Long) {
        // 0 marks a session not yet opened, so an adesso of 0 would leave it unopened.
        if (inizioSessione != 0L) return
        inizioSessione = adesso
        // Setting ultimaSonda here makes the first chiudiTratto in a session add 0 ms.
        ultimaSonda = adesso
        daQuando = adesso
    }

    /** Assegna il tempo dall'ultima sonda allo stato in cui si era. */
    private fun chiudiTratto(adesso: Long) {
        if (ultimaSonda == 0L) return
        // A clock that goes backwards adds nothing instead of a negative amount.
        val trascorso = (adesso - ultimaSonda).coerceAtLeast(0L)

        when (stato) {
            VIVO -> msVivo += trascorso
            NERO -> msNero += trascorso
            else -> msNonMisurato += trascorso
        }
        ultimaSonda = adesso
    }

    /** Fotogrammi arrivati dalla sonda precedente; se il contatore è ripartito, il valore intero. */
    private fun delta(fotogrammi: Int): Int {
        val precedenti = fotogrammiPrecedenti
        // Updated on every call, so call it at most once per probe; when senzaFotogramma returns
        // early the next delta spans several probes.
        fotogrammiPrecedenti = fotogrammi
        return when {
            // First reading or a restarted counter gives the raw value: 120 then 5 gives 5, while
            // 120 then 150 gives 30.
            precedenti < 0 -> fotogrammi
            fotogrammi < precedenti -> fotogrammi
            else -> fotogrammi - precedenti
        }
    }

    private fun statoInParole(quale: Int) =
        EventLog.Res(if (quale == VIVO) R.string.log_nero_vivo else R.string.log_nero_nero)

    private fun oraDi(quando: Long): String =
        SimpleDateFormat("HH:mm:ss", Locale.ITALY).format(Date(quando))

    /**
     * Nanoseconds to milliseconds with one decimal and a dot separator: 2_345_678 gives "2.3".
     */
    private val Long.ms: String get() = String.format(Locale.US, "%.1f", this / 1_000_000.0)

    private fun riga(resId: Int, vararg args: Any) {
        // Oltre il limite si avvisa una volta sola e poi si tace.
        if (righeScritte >= MAX_RIGHE) {
            // The 21st attempt writes the notice once; later lines are dropped until azzera.
            if (!bastaRigheDetto) {
                bastaRigheDetto = true
                EventLog.data(R.string.log_nero_basta_righe, MAX_RIGHE)
            }
            return
        }
        righeScritte++
        EventLog.data(resId, *args)
    }

    private const val SCONOSCIUTO = 0
    private const val VIVO = 1
    private const val NERO = 2
}

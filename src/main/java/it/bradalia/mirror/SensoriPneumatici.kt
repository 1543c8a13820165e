/*
 * Keeps the tyre-pressure sensor state for the two wheels: which sensor address belongs to which
 * wheel, the newest reading per address, and whether the shown values cross the thresholds.
 * Addresses come from the display or from the rider's pairing, both stored in preferences next to
 * the bike code so they count only for that bike; indirizzoDi merges them with the display
 * winning. Readings enter through sensoreSentito or letturaDallAbbinamento, fire quandoArriva, and
 * are turned into text and states by fotografia and quadro. ricarica or decidiPerIlViaggio should
 * run first: they set the application context that battery and display-pairing writes need, and
 * the trip start also resets the counters that segnaMostrato, segnaFuori and riepiloga keep for
 * the trip log. Shared mutable state is guarded by the object's monitor, and flags read across
 * threads are volatile.
 */
package it.bradalia.mirror

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * I sensori delle pressioni: quale indirizzo è di quale ruota, l'ultima lettura di ognuno
 * e se pressione o temperatura sono fuori dalle soglie.
 */
object SensoriPneumatici {

    /** Le due ruote che ci sono. */
    enum class Ruota { ANTERIORE, POSTERIORE }

    /** Una misura di un sensore; [quando] è in tempo di [SystemClock.elapsedRealtime]. */
    data class Lettura(val psi: Double, val gradi: Int, val volt: Double, val quando: Long)

    /** La batteria dell'ultimo battito salvato di un sensore; [quando] è in millisecondi di calendario. */
    data class Batteria(val volt: Double, val quando: Long)

    /** Che cosa mostra una ruota: niente, il valore, o un valore da considerare vecchio. */
    enum class Mostra { NIENTE, VALORE, VECCHIO }

    /**
     * Da dove viene l'abbinamento dei sensori.
     *
     *  - [DISPLAY]: entrambe le ruote vengono dal display.
     *  - [META]: solo una delle due viene dal display.
     *  - [PILOTA]: nessuna dal display, c'è quello salvato dal pilota.
     */
    enum class Origine { NESSUNA, DISPLAY, META, PILOTA }

    /**
     * Preference keys for the pairings: each group stores the bike code next to the two addresses,
     * and dispositivoPer ignores the addresses when the stored code differs from the current bike.
     */
    private const val chiaveDisplayMoto = "gomme_display_moto"
    private const val chiaveDisplayAnt = "gomme_display_ant"
    private const val chiaveDisplayPost = "gomme_display_post"
    private const val chiaveAbbMoto = "gomme_abb_moto"
    private const val chiaveAbbAnt = "gomme_abb_ant"
    private const val chiaveAbbPost = "gomme_abb_post"

    /**
     * Preference keys for the per-wheel thresholds; leggiImpostazioni reads pressures as floats in
     * bar and temperatures as ints in Celsius, with the same defaults as Limiti.
     */
    private const val chiaveSogliaAntMax = "gomme_ant_max"
    private const val chiaveSogliaAntMin = "gomme_ant_min"
    private const val chiaveSogliaAntTemp = "gomme_ant_temp"
    private const val chiaveSogliaPostMax = "gomme_post_max"
    private const val chiaveSogliaPostMin = "gomme_post_min"
    private const val chiaveSogliaPostTemp = "gomme_post_temp"

    /**
     * Display units; both default to true (bar and Celsius) when unset.
     */
    private const val chiaveUnitaBar = "gomme_bar"
    private const val chiaveUnitaCelsius = "gomme_celsius"

    /**
     * Per-wheel battery record, written as address|volts|wall-clock millis by ricordaBatteria and
     * parsed back by batteria.
     */
    private const val chiaveBattAnt = "gomme_batteria_ant"
    private const val chiaveBattPost = "gomme_batteria_post"

    /** Le soglie di pressione (in bar) e di temperatura (in gradi Celsius) delle due ruote. */
    private data class Limiti(
        val antMax: Double = 2.4,
        val antMin: Double = 1.5,
        val antTemp: Int = 60,
        val postMax: Double = 2.5,
        val postMin: Double = 1.6,
        val postTemp: Int = 60,
    )

    /** L'ultima lettura di ogni sensore, per indirizzo. */
    private val letture = HashMap<String, Lettura>()

    /** Quando si è salvata l'ultima volta la batteria di ogni ruota. */
    private val batteriaSalvata = LongArray(Ruota.values().size)

    /** Quanto si è stati in ogni stato durante il viaggio. */
    private val durate = LongArray(Mostra.values().size)

    /**
     * Application context kept for later preference writes; null until ricarica,
     * decidiPerIlViaggio or letturaDallAbbinamento sets it, and while null the battery and
     * display-pairing writes are skipped.
     */
    @Volatile
    private var app: Context? = null

    /**
     * Whether the plugin can run; ricarica only ever turns it from false to true, while
     * decidiPerIlViaggio recomputes it either way.
     */
    @Volatile
    private var pluginValido = false

    /**
     * True when the "gomme" plugin is switched on and the bike model is not in MOTO_SENZA_SENSORI.
     */
    @Volatile
    private var acceso = false

    /**
     * Result of puoRicevere at the last ricarica or trip start: scan permission granted and,
     * before Android 12, location on.
     */
    @Volatile
    private var puoAscoltare = true

    /**
     * Bike model codes for which the plugin is forced off, checked against ModelloMoto.codice.
     */
    val MOTO_SENZA_SENSORI = setOf(
        "800x_rally_plus_2025",
        "800x_rally_plus_2026",
    )

    /**
     * A null code is never treated as sensorless.
     */
    fun modelloSenzaSensori(codice: String?): Boolean = codice != null && codice in MOTO_SENZA_SENSORI

    /**
     * Public flags, both cleared at each trip start by decidiPerIlViaggio.
     */
    @Volatile
    var ricercaFerma = false

    @Volatile
    var bluetoothSpento = false

    /**
     * Either flag makes mostraDi return VECCHIO for every wheel that has a reading and forces the
     * overall quadro state to VECCHIO.
     */
    fun guasto(): Boolean = ricercaFerma || bluetoothSpento

    /** Chiamata quando arriva una lettura o cambia l'abbinamento. */
    @Volatile
    var quandoArriva: (() -> Unit)? = null

    /** Gli indirizzi abbinati dal pilota. */
    @Volatile
    private var abbinatoAnteriore: String? = null

    @Volatile
    private var abbinatoPosteriore: String? = null

    /** Gli indirizzi avuti dal display. */
    private var macAnteriore: String? = null

    private var macPosteriore: String? = null

    /**
     * The unit choices decide both the text built for fotografia and the unit in which thresholds
     * are compared.
     */
    @Volatile
    private var inBar = true

    @Volatile
    private var inCelsius = true

    @Volatile
    private var limiti = Limiti()

    @Volatile
    var tipoPosizionePronto: Boolean = true

    /** Lo stato mostrato adesso e da quando. */
    private var mostrato: Mostra? = null

    /**
     * Start of the current shown state in elapsedRealtime; 0 means nothing is being timed.
     */
    private var mostratoDa = 0L

    /**
     * Set once the final summary is logged, so a second final call does nothing; cleared at trip
     * start.
     */
    private var riepilogoScritto = false

    /**
     * cambiScritti counts logged state changes up to CAMBI_DA_SCRIVERE, cambiNonScritti those past
     * the cap; riepiloga reports their sum.
     */
    private var cambiScritti = 0
    /**
     * Last value given to segnaFuori, used to count only false-to-true edges.
     */
    private var eraFuori = false

    /** Quante volte un valore è finito fuori soglia. */
    private var lampeggiati = 0

    private var cambiNonScritti = 0

    /** Dove sta il riquadro sullo schermo; "-" se non lo sappiamo. */
    private var posizione = "-"

    /** Dopo quanto una lettura non si tiene più. */
    const val DATO_VECCHIO_MS = 300_000L

    /**
     * The same factor twice: 69 thousandths of a bar per psi for barScritti, and 0.069 bar per psi
     * for turning thresholds into psi.
     */
    const val PSI_MILLESIMI_DI_BAR = 69
    const val PSI_IN_BAR = 0.069

    /** Ogni quanto al massimo si salva la batteria di una ruota. */
    private const val DIECI_MINUTI_MS = 600_000L

    /** Quanti cambi di stato si scrivono al log in un viaggio. */
    private const val CAMBI_DA_SCRIVERE = 30

    /**
     * Whether the feature is wanted at all, regardless of permissions or pairing.
     */
    fun vuoleISensori(): Boolean = acceso && pluginValido

    /**
     * True only when the feature is on, the plugin valid, scanning allowed and at least one wheel
     * resolves to an address.
     */
    fun serve(): Boolean = acceso && pluginValido && puoAscoltare && haUnSensore()

    /**
     * From Android 12 (API 31) LE scanning needs BLUETOOTH_SCAN, earlier fine location; any
     * exception from the check counts as not granted.
     */
    fun permessoDellaRicerca(context: Context): Boolean {
        val permesso = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }

        return runCatching {
            ContextCompat.checkSelfPermission(context, permesso) == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
    }

    /** Sotto Android 12 la ricerca LE vuole la localizzazione accesa. */
    fun posizioneAccesa(context: Context): Boolean {
        // From Android 12 the location switch is not needed, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return true

        // A missing LocationManager or an exception counts as location on, so only an explicit off
        // blocks scanning.
        return runCatching {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            manager == null || LocationManagerCompat.isLocationEnabled(manager)
        }.getOrDefault(true)
    }

    fun puoRicevere(context: Context): Boolean =
        permessoDellaRicerca(context) && posizioneAccesa(context)

    /**
     * True when either wheel resolves to an address through indirizzoDi, from the display or from
     * the rider pairing.
     */
    @Synchronized
    fun haUnSensore(): Boolean =
        indirizzoDi(Ruota.ANTERIORE) != null || indirizzoDi(Ruota.POSTERIORE) != null

    fun pluginValido(): Boolean = pluginValido

    fun inBar(): Boolean = inBar
    fun inCelsius(): Boolean = inCelsius

    /**
     * Refreshes switches and settings without touching readings, display addresses or trip
     * counters; pluginValido can only become true here.
     */
    @Synchronized
    fun ricarica(context: Context) {
        app = context.applicationContext ?: context
        acceso = Plugin.acceso(context, "gomme") && !motoSenzaSensori(context)
        puoAscoltare = puoRicevere(context)
        leggiImpostazioni(context)
        if (!pluginValido) pluginValido = Plugin.puoFunzionare(context, "gomme")
    }

    /** Azzera i conti e rilegge tutto all'inizio di un viaggio, e lo scrive al log. */
    @Synchronized
    fun decidiPerIlViaggio(context: Context) {
        app = context.applicationContext ?: context
        // Drops readings older than DATO_VECCHIO_MS; fresher ones from the previous trip stay and
        // are reported at the end.
        tieniLeRecenti(SystemClock.elapsedRealtime())
        // Zero means never saved, so the first reading of each wheel on this trip saves its
        // battery at once.
        batteriaSalvata.fill(0L)
        ricercaFerma = false
        bluetoothSpento = false
        // Display addresses are reloaded from preferences, replacing whatever the display sent
        // before; they come back null when saved for another bike.
        val trovato = abbinamentoSalvato(context)
        macAnteriore = trovato.displayAnteriore
        macPosteriore = trovato.displayPosteriore
        mostrato = null
        mostratoDa = 0L
        durate.fill(0L)
        cambiScritti = 0
        cambiNonScritti = 0
        lampeggiati = 0
        eraFuori = false
        posizione = "-"
        riepilogoScritto = false
        // Unlike ricarica, this recomputes pluginValido in both directions.
        pluginValido = Plugin.puoFunzionare(context, "gomme")
        acceso = Plugin.acceso(context, "gomme")
        puoAscoltare = puoRicevere(context)
        // The sensorless check runs only when the plugin is on, so the log line appears only when
        // it actually disables it.
        if (acceso && motoSenzaSensori(context)) {
            acceso = false
            EventLog.data(R.string.log_gomme_moto_senza_sensori)
        }
        leggiImpostazioni(context)
        // When off, nothing more is logged for this trip.
        if (!acceso) return
        val configurazione = Plugin.voce(context, "gomme")
        // Logs the plugin state and finoAl value (or "-"), the units, and both threshold triples
        // as built by limitiScritti.
        EventLog.data(
            if (pluginValido) R.string.log_gomme_plugin_viaggio_si else R.string.log_gomme_plugin_viaggio_no,
            configurazione?.stato?.name?.lowercase() ?: "-",
            configurazione?.finoAl?.takeIf { it.isNotBlank() } ?: "-",
            EventLog.Res(if (inBar) R.string.log_gomme_unita_bar else R.string.log_gomme_unita_psi),
            EventLog.Res(if (inCelsius) R.string.log_gomme_unita_celsius else R.string.log_gomme_unita_fahrenheit),
            limitiScritti(limiti.antMin, limiti.antMax, limiti.antTemp),
            limitiScritti(limiti.postMin, limiti.postMax, limiti.postTemp),
        )
        // Le letture tenute dal viaggio prima, solo per i sensori abbinati.
        val abbinati = setOfNotNull(indirizzoDi(Ruota.ANTERIORE), indirizzoDi(Ruota.POSTERIORE))
        // Only readings of currently assigned addresses count, so rimasti holds at most two.
        val rimasti = letture.filterKeys { it in abbinati }.values
        if (rimasti.isNotEmpty()) {
            val adesso = SystemClock.elapsedRealtime()
            // The age of the oldest kept reading goes to the log; a reading taken 90,000 ms ago
            // gives TocchiScuri.tempo(90000).
            val piùVecchia = rimasti.minOf { it.quando }
            EventLog.data(
                R.string.log_gomme_letture_tenute,
                rimasti.size,
                TocchiScuri.tempo(adesso - piùVecchia),
            )
        }
    }

    /**
     * Builds min/max/temperature in the current units: bar with one decimal in Italian format, psi
     * as whole numbers. With 1.5, 2.4 and 60 it gives 1,5/2,4/60 in bar and Celsius, and 22/35/140
     * in psi and Fahrenheit (1.5/0.069 ≈ 21.7, 2.4/0.069 ≈ 34.8, 60·1.8+32 = 140).
     */
    private fun limitiScritti(min: Double, max: Double, temp: Int): String {
        val minScritto: String
        val maxScritto: String
        if (inBar) {
            minScritto = "%.1f".format(Locale.ITALY, arrotondaAlDecimo(min))
            maxScritto = "%.1f".format(Locale.ITALY, arrotondaAlDecimo(max))
        } else {
            minScritto = "%d".format(Locale.ITALY, Math.round(min / PSI_IN_BAR))
            maxScritto = "%d".format(Locale.ITALY, Math.round(max / PSI_IN_BAR))
        }
        return "$minScritto/$maxScritto/${gradiNellUnita(temp)}"
    }

    private fun motoSenzaSensori(context: Context): Boolean =
        modelloSenzaSensori(ModelloMoto.codice(context))

    /**
     * Reads units, rider pairing and thresholds; the display addresses are not touched here.
     */
    private fun leggiImpostazioni(context: Context) {
        val prefs = Preferenze.di(context)
        inBar = prefs.getBoolean(chiaveUnitaBar, true)
        inCelsius = prefs.getBoolean(chiaveUnitaCelsius, true)
        val abbinati = abbinamentoSalvato(context)
        abbinatoAnteriore = abbinati.pilotaAnteriore
        abbinatoPosteriore = abbinati.pilotaPosteriore
        limiti = Limiti(
            antMax = prefs.getFloat(chiaveSogliaAntMax, 2.4f).toDouble(),
            antMin = prefs.getFloat(chiaveSogliaAntMin, 1.5f).toDouble(),
            antTemp = prefs.getInt(chiaveSogliaAntTemp, 60),
            postMax = prefs.getFloat(chiaveSogliaPostMax, 2.5f).toDouble(),
            postMin = prefs.getFloat(chiaveSogliaPostMin, 1.6f).toDouble(),
            postTemp = prefs.getInt(chiaveSogliaPostTemp, 60),
        )
    }

    /** Toglie le letture più vecchie di [DATO_VECCHIO_MS]. */
    private fun tieniLeRecenti(adesso: Long) {
        // Uses >= so a reading exactly DATO_VECCHIO_MS old is dropped, the same boundary at which
        // mostraDi calls it VECCHIO.
        letture.values.removeAll { adesso - it.quando >= DATO_VECCHIO_MS }
    }

    /**
     * Converts only when Fahrenheit is chosen, rounding to the nearest degree: 60 gives 140, 25
     * gives 77.
     */
    fun gradiNellUnita(gradi: Int): Int =
        if (inCelsius) gradi else Math.round(gradi * 1.8 + 32).toInt()

    /** Una lettura arrivata dall'abbinamento: si tiene solo se è più recente di quella che c'è. */
    fun letturaDallAbbinamento(context: Context, indirizzo: String, lettura: Lettura) {
        // May be the first call to set app, which ricordaBatteria needs.
        if (app == null) app = context.applicationContext ?: context
        // Addresses are compared in upper case, as every stored address is normalised.
        val mac = indirizzo.uppercase()
        val ruota: Ruota?
        synchronized(this) {
            ruota = when (mac) {
                indirizzoDi(Ruota.ANTERIORE) -> Ruota.ANTERIORE
                indirizzoDi(Ruota.POSTERIORE) -> Ruota.POSTERIORE
                else -> null
            }
            // The reading is stored even for an address not assigned to a wheel; only a strictly
            // newer quando replaces an existing one, so an equal timestamp keeps the old reading.
            val presente = letture[mac]
            if (presente == null || presente.quando < lettura.quando) {
                letture[mac] = lettura
            }
        }
        // The battery is remembered only for an assigned address.
        ruota?.let { ricordaBatteria(it, mac, lettura.volt) }
        // A failing listener is swallowed so it cannot break the caller.
        runCatching {
            quandoArriva?.invoke()
        }
    }

    /** Una lettura dalla ricerca: si tiene solo se l'indirizzo è di una delle due ruote. */
    fun sensoreSentito(indirizzo: String, psi: Double, gradi: Int, volt: Double) {
        val mac = indirizzo.uppercase()
        val ruota: Ruota
        synchronized(this) {
            // An address assigned to neither wheel returns from the whole method, so nothing is
            // stored or notified.
            ruota = when (mac) {
                indirizzoDi(Ruota.ANTERIORE) -> Ruota.ANTERIORE
                indirizzoDi(Ruota.POSTERIORE) -> Ruota.POSTERIORE
                else -> return
            }
            // Timestamped on arrival, unlike letturaDallAbbinamento, which keeps the caller's
            // time.
            letture[mac] = Lettura(psi, gradi, volt, SystemClock.elapsedRealtime())
        }
        ricordaBatteria(ruota, mac, volt)
        runCatching {
            quandoArriva?.invoke()
        }
    }

    /**
     * Saves at most once every ten minutes per wheel: the slot is reserved under the lock, then
     * written outside it with apply. Saved at 1,000,000 ms, a reading at 1,500,000 is skipped and
     * one at 1,600,000 saves.
     */
    private fun ricordaBatteria(ruota: Ruota, indirizzo: String, volt: Double) {
        // Without a context nothing is saved and the ten-minute timer is not started.
        val contesto = app ?: return
        val adesso = SystemClock.elapsedRealtime()
        synchronized(this) {
            val presente = batteriaSalvata[ruota.ordinal]
            if (presente != 0L && adesso - presente < DIECI_MINUTI_MS) return
            batteriaSalvata[ruota.ordinal] = adesso
        }
        runCatching {
            Preferenze.di(contesto).edit()
                .putString(chiaveBatteria(ruota), "$indirizzo|$volt|${System.currentTimeMillis()}")
                .apply()
        }
    }

    private fun chiaveBatteria(ruota: Ruota): String =
        if (ruota == Ruota.ANTERIORE) chiaveBattAnt else chiaveBattPost

    /** La batteria salvata della ruota, solo se è del sensore abbinato adesso. */
    fun batteria(context: Context, ruota: Ruota): Batteria? = runCatching {
        // Null for a missing or malformed record, for a record of a sensor other than the one the
        // saved pairing now gives, or for any parse error caught by runCatching.
        val grezzo = Preferenze.di(context).getString(chiaveBatteria(ruota), null) ?: return null
        val pezzi = grezzo.split('|')
        if (pezzi.size != 3) return null
        val trovato = abbinamentoSalvato(context)
        val presente = if (ruota == Ruota.ANTERIORE) trovato.anteriore else trovato.posteriore
        // Compares with the pairing read from preferences rather than with indirizzoDi, so it
        // depends only on what is stored.
        if (presente == null || pezzi[0] != presente) return null
        Batteria(pezzi[1].toDouble(), pezzi[2].toLong())
    }.getOrNull()

    /** Gli indirizzi che dice il display; un indirizzo non può stare su tutte e due le ruote. */
    fun abbinamentoDalDisplay(anteriore: String?, posteriore: String?) {
        // A blank or null value leaves that wheel's display address as it is.
        val ant = anteriore?.takeIf { it.isNotBlank() }?.uppercase()
        val post = posteriore?.takeIf { it.isNotBlank() }?.uppercase()
        val macAnt: String?
        val macPost: String?
        synchronized(this) {
            // Front is applied before rear, so if both carry the same address the rear keeps it
            // and the front is cleared.
            if (ant != null) {
                macAnteriore = ant
                if (macPosteriore == ant) macPosteriore = null
            }
            if (post != null) {
                macPosteriore = post
                if (macAnteriore == post) macAnteriore = null
            }
            // Snapshot taken under the lock so the saved pair matches the state just set.
            macAnt = macAnteriore
            macPost = macPosteriore
        }
        val applicationContext = app
        val moto = applicationContext?.let { CodiceMoto.di(it) }
        // Saved only when a context and a bike code are known; the in-memory addresses change
        // either way.
        if (applicationContext != null && moto != null) {
            runCatching {
                Preferenze.di(applicationContext).edit()
                    .putString(chiaveDisplayMoto, moto)
                    .putString(chiaveDisplayAnt, macAnt)
                    .putString(chiaveDisplayPost, macPost)
                    .apply()
            }
        }
        runCatching {
            quandoArriva?.invoke()
        }
    }

    /** Salva l'abbinamento del pilota per la moto di adesso; false se non è valido. */
    @Synchronized
    fun salvaAbbinamento(context: Context, anteriore: String, posteriore: String): Boolean {
        // Both addresses must be non-blank and different; nothing changes when the bike code is
        // unknown.
        val ant = anteriore.uppercase()
        val post = posteriore.uppercase()
        if (ant.isBlank() || post.isBlank() || ant == post) return false
        val moto = CodiceMoto.di(context) ?: return false
        // Display addresses still come first in indirizzoDi, so a new rider pairing takes effect
        // only for wheels the display has not set.
        Preferenze.di(context).edit()
            .putString(chiaveAbbMoto, moto)
            .putString(chiaveAbbAnt, ant)
            .putString(chiaveAbbPost, post)
            .apply()
        abbinatoAnteriore = ant
        abbinatoPosteriore = post
        return true
    }

    /**
     * Each of the four addresses is null unless it was saved for the current bike code.
     */
    fun abbinamentoSalvato(context: Context): Abbinamento {
        val prefs = Preferenze.di(context)
        val moto = CodiceMoto.di(context)
        return Abbinamento(
            displayAnteriore = prefs.dispositivoPer(moto, chiaveDisplayMoto, chiaveDisplayAnt),
            displayPosteriore = prefs.dispositivoPer(moto, chiaveDisplayMoto, chiaveDisplayPost),
            pilotaAnteriore = prefs.dispositivoPer(moto, chiaveAbbMoto, chiaveAbbAnt),
            pilotaPosteriore = prefs.dispositivoPer(moto, chiaveAbbMoto, chiaveAbbPost),
        )
    }

    private fun SharedPreferences.dispositivoPer(
        moto: String?,
        chiaveMoto: String,
        chiaveIndirizzo: String,
    ): String? {
        // Vale solo se è stato salvato per questa moto.
        if (moto == null || getString(chiaveMoto, null) != moto) return null
        // A blank stored address counts as absent.
        return getString(chiaveIndirizzo, null)?.takeIf { it.isNotBlank() }?.uppercase()
    }

    /**
     * L'indirizzo della ruota: prima quello del display, poi quello del pilota, purché il display
     * non l'abbia già messo su una ruota.
     */
    @Synchronized
    fun indirizzoDi(ruota: Ruota): String? {
        // With display front A and no display rear, a rider rear of A is rejected and the rear has
        // no address, while a rider rear of B is used.
        val mac = if (ruota == Ruota.ANTERIORE) macAnteriore else macPosteriore
        if (mac != null) return mac
        val abbinato = (if (ruota == Ruota.ANTERIORE) abbinatoAnteriore else abbinatoPosteriore) ?: return null
        return abbinato.takeIf { it != macAnteriore && it != macPosteriore }
    }

    /**
     * Null when the wheel has no address or no reading for it; stale readings are still returned.
     */
    @Synchronized
    fun letturaDi(ruota: Ruota): Lettura? = indirizzoDi(ruota)?.let(letture::get)

    /**
     * NIENTE without a reading, else VECCHIO or VALORE as decided by mostraDi.
     */
    fun daMostrare(ruota: Ruota, adesso: Long = SystemClock.elapsedRealtime()): Mostra {
        val lettura = letturaDi(ruota) ?: return Mostra.NIENTE
        return mostraDi(lettura, adesso)
    }

    private fun mostraDi(lettura: Lettura, adesso: Long): Mostra =
        when {
            // A stopped scan or Bluetooth off marks even a fresh reading as old; otherwise a
            // reading 300,000 ms old or more is old.
            guasto() || adesso - lettura.quando >= DATO_VECCHIO_MS -> Mostra.VECCHIO
            else -> Mostra.VALORE
        }

    /**
     * Ranks VECCHIO over VALORE over NIENTE, so one wheel with a value and one with nothing gives
     * VALORE.
     */
    private fun peggiore(a: Mostra, b: Mostra): Mostra = when {
        a == Mostra.VECCHIO || b == Mostra.VECCHIO -> Mostra.VECCHIO
        a == Mostra.VALORE || b == Mostra.VALORE -> Mostra.VALORE
        else -> Mostra.NIENTE
    }

    /** Quello che si mostra di una ruota. */
    data class Foto(
        val pressione: String?,
        val temperatura: String?,
        val pressioneFuori: Boolean,
        val temperaturaFuori: Boolean,
        val mostra: Mostra,
    )

    @Synchronized
    fun fotografia(ruota: Ruota, adesso: Long = SystemClock.elapsedRealtime()): Foto {
        /**
         * A wheel without a reading has no texts and no threshold flags.
         */
        val lettura = letturaDi(ruota)
            ?: return Foto(null, null, false, false, Mostra.NIENTE)
        return Foto(
            pressione = pressioneDi(lettura),
            temperatura = temperaturaDi(lettura),
            pressioneFuori = pressioneFuoriDi(lettura, ruota),
            temperaturaFuori = temperaturaFuoriDi(lettura, ruota),
            mostra = mostraDi(lettura, adesso),
        )
    }

    /** Le due ruote e lo stato d'insieme. */
    data class Quadro(val anteriore: Foto, val posteriore: Foto, val insieme: Mostra)

    @Synchronized
    fun quadro(adesso: Long = SystemClock.elapsedRealtime()): Quadro {
        val ant = fotografia(Ruota.ANTERIORE, adesso)
        val post = fotografia(Ruota.POSTERIORE, adesso)
        /**
         * With guasto the overall state is VECCHIO even when neither wheel has a reading.
         */
        return Quadro(ant, post, if (guasto()) Mostra.VECCHIO else peggiore(ant.mostra, post.mostra))
    }

    fun pressioneFuori(ruota: Ruota): Boolean {
        val lettura = letturaDi(ruota) ?: return false
        return pressioneFuoriDi(lettura, ruota)
    }

    /**
     * Uses the device locale, unlike the Italian locale in limitiScritti.
     */
    private fun temperaturaDi(lettura: Lettura): String =
        "%d".format(Locale.getDefault(), gradiNellUnita(lettura.gradi))

    /**
     * Bar comes from barScritti with one decimal, psi is rounded to a whole number: 32.4 psi shows
     * as 2.2 bar (decimal mark per locale) or 32 psi.
     */
    private fun pressioneDi(lettura: Lettura): String =
        if (inBar) "%.1f".format(Locale.getDefault(), barScritti(lettura.psi))
        else Math.round(lettura.psi).toString()

    /** Il confronto si fa nell'unità mostrata, arrotondata come la si vede. */
    private fun pressioneFuoriDi(lettura: Lettura, ruota: Ruota): Boolean {
        val min = if (ruota == Ruota.ANTERIORE) limiti.antMin else limiti.postMin
        val max = if (ruota == Ruota.ANTERIORE) limiti.antMax else limiti.postMax
        // With front limits 1.5–2.4 bar, 36 psi is 2.484 → 2.5 bar, above 2.4, so out; in psi, 36
        // exceeds round(2.4/0.069) = 35, also out. 35 psi gives 2.4 bar and 35 psi, in range both
        // ways.
        return if (inBar) {
            val bar = barScritti(lettura.psi)
            bar < arrotondaAlDecimo(min) || bar > arrotondaAlDecimo(max)
        } else {
            val psi = Math.round(lettura.psi)
            psi < Math.round(min / PSI_IN_BAR) || psi > Math.round(max / PSI_IN_BAR)
        }
    }

    fun temperaturaFuori(ruota: Ruota): Boolean {
        val lettura = letturaDi(ruota) ?: return false
        return temperaturaFuoriDi(lettura, ruota)
    }

    /**
     * Only too hot counts, with no lower limit, and the comparison is always in Celsius whatever
     * unit is shown.
     */
    private fun temperaturaFuoriDi(lettura: Lettura, ruota: Ruota): Boolean =
        lettura.gradi > (if (ruota == Ruota.ANTERIORE) limiti.antTemp else limiti.postTemp)

    /** I psi in bar, arrotondati a un decimale. */
    fun barScritti(psi: Double): Double =
        BigDecimal((psi.toFloat() * PSI_MILLESIMI_DI_BAR / 1000f).toDouble())
            .setScale(1, RoundingMode.HALF_UP)
            .toDouble()

    /**
     * Rounds half up to one decimal through Math.round, e.g. 1.56 → 1.6; used on thresholds so
     * they compare like the shown values.
     */
    fun arrotondaAlDecimo(valore: Double): Double = Math.round(valore * 10) / 10.0

    /** Conta il tempo passato nello stato di prima e scrive al log i primi cambi. */
    @Synchronized
    fun segnaMostrato(stato: Mostra?, adesso: Long = SystemClock.elapsedRealtime()) {
        // Calling again with the same state does nothing, so repeated reports of an unchanged
        // state add no time and no change.
        val prima = mostrato
        if (prima == stato) return
        // Adds the time spent in the previous state; a smaller adesso than mostratoDa counts as
        // zero.
        if (prima != null && mostratoDa > 0L) {
            durate[prima.ordinal] += (adesso - mostratoDa).coerceAtLeast(0L)
        }
        mostrato = stato
        // A null state stops the timing; moving to or from null is never counted as a change.
        mostratoDa = if (stato == null) 0L else adesso
        // Only the first CAMBI_DA_SCRIVERE changes per trip are logged; later ones are only
        // counted.
        if (prima != null && stato != null && cambiScritti < CAMBI_DA_SCRIVERE) {
            cambiScritti += 1
            EventLog.data(
                R.string.log_gomme_plugin_cambio,
                EventLog.Res(nomeStato(prima)),
                EventLog.Res(nomeStato(stato)),
            )
        } else if (prima != null && stato != null) {
            cambiNonScritti += 1
        }
    }

    @Synchronized
    fun segnaFuori(fuori: Boolean) {
        // Counts only entries into out-of-range, so a value staying out over many calls counts
        // once.
        if (fuori && !eraFuori) lampeggiati += 1
        eraFuori = fuori
    }

    @Synchronized
    fun segnaPosizione(x: Int, y: Int, larghezzaSchermo: Int, altezzaSchermo: Int) {
        // Kept as text only for the trip summary.
        posizione = "x $x, y $y su $larghezzaSchermo×$altezzaSchermo"
    }

    /** Scrive al log il riepilogo del viaggio; quello finale una volta sola, poi azzera i conti. */
    @Synchronized
    fun riepiloga(finito: Boolean, adesso: Long = SystemClock.elapsedRealtime()) {
        // The final summary runs once per trip; intermediate ones can run any number of times and
        // leave the counters untouched.
        if (finito && riepilogoScritto) return
        if (finito) riepilogoScritto = true
        // Works on a copy so the time of the still-running state is included without being added
        // to durate.
        val conteggi = durate.copyOf()
        val prima = mostrato
        if (prima != null && mostratoDa > 0L) {
            conteggi[prima.ordinal] += (adesso - mostratoDa).coerceAtLeast(0L)
        }
        // With no time recorded nothing is logged, but a final call still resets the counters.
        if (conteggi.all { it == 0L }) {
            if (finito) azzeraConti()
            return
        }
        EventLog.data(
            if (finito) R.string.log_gomme_plugin_riepilogo else R.string.log_gomme_plugin_riepilogo_finora,
            TocchiScuri.tempo(conteggi[Mostra.VALORE.ordinal]),
            TocchiScuri.tempo(conteggi[Mostra.VECCHIO.ordinal]),
            TocchiScuri.tempo(conteggi[Mostra.NIENTE.ordinal]),
            lampeggiati,
            posizione,
            cambiScritti + cambiNonScritti,
            EventLog.Res(comeSonoAbbinate()),
            assegnatoA(Ruota.ANTERIORE),
            assegnatoA(Ruota.POSTERIORE),
        )
        // After the reset a later intermediate summary reports only time counted since.
        if (finito) azzeraConti()
    }

    /**
     * Falls back to a string resource when the wheel has no address.
     */
    private fun assegnatoA(ruota: Ruota): Any =
        indirizzoDi(ruota) ?: EventLog.Res(R.string.log_gomme_plugin_assegnato_nessuno)

    /**
     * Only the rider pairing, as "X / -" when just the front is set; null when neither is.
     */
    fun ruoteAbbinate(): String? {
        val ant = abbinatoAnteriore
        val post = abbinatoPosteriore
        if (ant == null && post == null) return null
        return "${ant ?: "-"} / ${post ?: "-"}"
    }

    /**
     * Same min/max/temperature text as logged at trip start, for the given wheel.
     */
    @Synchronized
    fun limitiDiagnosi(ruota: Ruota): String =
        if (ruota == Ruota.ANTERIORE) limitiScritti(limiti.antMin, limiti.antMax, limiti.antTemp)
        else limitiScritti(limiti.postMin, limiti.postMax, limiti.postTemp)

    /**
     * Leaves riepilogoScritto, eraFuori and posizione alone; decidiPerIlViaggio resets those.
     */
    private fun azzeraConti() {
        durate.fill(0L)
        mostrato = null
        mostratoDa = 0L
        cambiScritti = 0
        cambiNonScritti = 0
        lampeggiati = 0
    }

    /**
     * Same split as Abbinamento.origine but on the in-memory addresses: both from the display,
     * neither, or only one.
     */
    private fun comeSonoAbbinate(): Int {
        val ant = indirizzoDi(Ruota.ANTERIORE)
        val post = indirizzoDi(Ruota.POSTERIORE)
        return when {
            ant == null && post == null -> R.string.log_gomme_plugin_abbinate_nessuno
            macAnteriore != null && macPosteriore != null -> R.string.log_gomme_plugin_abbinate_display
            macAnteriore == null && macPosteriore == null -> R.string.log_gomme_plugin_abbinate_pilota
            else -> R.string.log_gomme_plugin_abbinate_meta
        }
    }

    /**
     * Maps each state to its log label resource.
     */
    private fun nomeStato(mostra: Mostra): Int = when (mostra) {
        Mostra.NIENTE -> R.string.log_gomme_plugin_stato_niente
        Mostra.VALORE -> R.string.log_gomme_plugin_stato_valore
        Mostra.VECCHIO -> R.string.log_gomme_plugin_stato_vecchio
    }

    /** Gli indirizzi salvati: quelli del display e quelli del pilota. */
    data class Abbinamento(
        val displayAnteriore: String?,
        val displayPosteriore: String?,
        val pilotaAnteriore: String?,
        val pilotaPosteriore: String?,
    ) {
        /**
         * Prima quello del display; se manca, quello del pilota, purché il display non l'abbia
         * messo sull'altra ruota.
         */
        val anteriore: String?
            get() = displayAnteriore
                ?: pilotaAnteriore.takeIf { it != null && it != displayPosteriore }

        val posteriore: String?
            get() = displayPosteriore
                ?: pilotaPosteriore.takeIf { it != null && it != displayAnteriore }

        /**
         * Display front only, with or without a rider pairing, gives META; rider addresses alone
         * give PILOTA.
         */
        val origine: Origine
            get() = when {
                displayAnteriore != null && displayPosteriore != null -> Origine.DISPLAY
                displayAnteriore == null && displayPosteriore == null ->
                    if (pilotaAnteriore == null && pilotaPosteriore == null) Origine.NESSUNA
                    else Origine.PILOTA
                else -> Origine.META
            }
    }
}

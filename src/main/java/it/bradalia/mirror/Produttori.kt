/*
 * Matches the phone's manufacturer to a card of instructions and a list of settings screens to
 * try, and opens those screens. On the next return to the foreground, it decides whether the phone
 * ended the previous session. Session state lives in shared preferences: segnaSessioneAperta
 * writes the start marks, and the other segna… methods update them. uccisioneDaSegnalare reads
 * those marks together with Android's process exit records, then either returns an Uccisione or
 * archives the session. mostraUccisione and mostraPassi turn a result into a dialog whose main
 * button calls apri, and scriviIlVerbaleDellaMorte logs the first exit record found since the
 * session began.
 */
package it.bradalia.mirror

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.system.OsConstants
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Le schermate dei produttori che limitano il servizio in background,
 * e il riconoscimento delle sessioni chiuse dal telefono.
 *
 * Ogni marca ha più indirizzi possibili: si provano in ordine e ci si
 * ferma al primo che si apre davvero. Se nessuno parte si ripiega
 * sulla scheda dell'app nelle impostazioni.
 */
object Produttori {

    /**
     * Un indirizzo delle impostazioni del produttore: pacchetto e classe,
     * oppure un'azione, con gli eventuali extra da aggiungere all'intent.
     */
    data class Apertura(
        val pacchetto: String? = null,
        val classe: String? = null,
        val azione: String? = null,
        val extraInt: Pair<String, Int>? = null,
        val extraPacchettoApp: String? = null
    )

    /**
     * Everything one dialog needs for a brand: the display name, string resource ids for title,
     * text, steps and button label, and the screens that apri tries in list order. The title
     * resource is read with nome as its format argument.
     */
    class Scheda(
        val nome: String,
        val titolo: Int,
        val testo: Int,
        val passi: Int,
        val pulsante: Int,
        internal val aperture: List<Apertura>,
    )

    /**
     * Verdict from uccisioneDaSegnalare. When daUtente is true, mostraUccisione shows the
     * user-closed dialog. Otherwise it shows the scheda dialog, and certa chooses between the
     * certain and the uncertain wording.
     */
    class Uccisione(
        /** La scheda da mostrare; null quando ha chiuso l'utente. */
        val scheda: Scheda?,
        /** Confermata dal referto di Android, non supposta. */
        val certa: Boolean,
        /** Vero quando la sessione l'ha chiusa l'utente. */
        val daUtente: Boolean = false,
    )

    // ── Rilevazione della marca ──

    private enum class Marca {
        /**
         * Only these brands can get a card; any phone matching none of them gets null from marca()
         * and so no card.
         */
        XIAOMI, HUAWEI, HONOR, SAMSUNG, OPPO, REALME, ONEPLUS,
        VIVO, MOTOROLA, ASUS, MEIZU, SONY, NOKIA
    }

    /**
     * Reads manufacturer and brand from Build, lowercases both, and returns the first branch that
     * matches, in order. Some branches also accept a Build.BRAND value alone, so a sub-brand phone
     * maps to its parent brand. Any other phone gives null.
     */
    private fun marca(): Marca? {
        val fabbricante = Build.MANUFACTURER.lowercase()
        val marchio = Build.BRAND.lowercase()
        return when {
            // One branch covers the manufacturer and three brand values; the card built later
            // picks the name to show from Build.BRAND.
            fabbricante == "xiaomi" || marchio == "xiaomi"
                || marchio == "redmi" || marchio == "poco" -> Marca.XIAOMI
            fabbricante == "huawei" -> Marca.HUAWEI
            fabbricante == "honor" -> Marca.HONOR
            fabbricante == "samsung" -> Marca.SAMSUNG
            fabbricante == "oppo" -> Marca.OPPO
            fabbricante == "realme" -> Marca.REALME
            fabbricante == "oneplus" -> Marca.ONEPLUS
            fabbricante == "vivo" || marchio == "iqoo" -> Marca.VIVO
            fabbricante == "motorola" -> Marca.MOTOROLA
            fabbricante == "asus" -> Marca.ASUS
            fabbricante == "meizu" -> Marca.MEIZU
            fabbricante == "sony" -> Marca.SONY
            // Either the manufacturer string or the brand alone is enough to match.
            fabbricante == "hmd global" || marchio == "nokia" -> Marca.NOKIA
            else -> null
        }
    }

    /** La famiglia ColorOS: OPPO, realme e OnePlus. */
    fun coloros(): Boolean {
        // Calls marca() once and checks it against three brands; testiDellaRete uses this after
        // checking the two brands that have their own texts.
        val marca = marca()
        return marca == Marca.OPPO || marca == Marca.REALME || marca == Marca.ONEPLUS
    }

    /** Quale gruppo di testi sulla rete mostrare per questo telefono. */
    internal fun testiDellaRete(): TestiRete = when {
        // Branch order matters: the two single-brand groups are tested first, then the group from
        // coloros(), and any other or unknown phone falls to ALTRI.
        marca() == Marca.SAMSUNG -> TestiRete.SAMSUNG
        marca() == Marca.XIAOMI -> TestiRete.XIAOMI
        coloros() -> TestiRete.COLOROS
        else -> TestiRete.ALTRI
    }

    /**
     * La scheda con le istruzioni per la marca del telefono, o null se
     * la marca non è nota. Su Sony, senza [perRilevatore], la scheda
     * arriva solo col risparmio energetico acceso; su Nokia solo se il
     * pacchetto del risparmio energetico è presente e attivo.
     */
    fun consiglio(context: Context, perRilevatore: Boolean = false): Scheda? = when (marca()) {
        // The shown name follows Build.BRAND, so each of the two sub-brands gets its own name
        // while the texts and the screen stay the same for the whole group.
        Marca.XIAOMI -> Scheda(
            nome = if (Build.BRAND.lowercase() == "redmi") "Redmi" else if (
                Build.BRAND.lowercase() == "poco"
            ) "Poco" else "Xiaomi",
            titolo = R.string.prod_xiaomi_titolo,
            testo = R.string.prod_xiaomi_testo,
            passi = R.string.prod_xiaomi_passi,
            pulsante = R.string.prod_xiaomi_pulsante,
            aperture = listOf(
                Apertura(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
            )
        )
        // Three fallbacks: two specific screens in the same package, then the package alone, which
        // apri resolves through getLaunchIntentForPackage.
        Marca.HUAWEI -> Scheda(
            nome = "Huawei",
            titolo = R.string.prod_huawei_titolo,
            testo = R.string.prod_huawei_testo,
            passi = R.string.prod_huawei_passi,
            pulsante = R.string.prod_huawei_pulsante,
            aperture = listOf(
                Apertura(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                ),
                Apertura(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
                ),
                Apertura("com.huawei.systemmanager")
            )
        )
        // Reuses the text and button resources of the previous brand but has its own title and
        // steps; the second entry points at the other brand's package and is tried when the first
        // fails to start.
        Marca.HONOR -> Scheda(
            nome = "Honor",
            titolo = R.string.prod_honor_titolo,
            testo = R.string.prod_huawei_testo,
            passi = R.string.prod_honor_passi,
            pulsante = R.string.prod_huawei_pulsante,
            aperture = listOf(
                Apertura(
                    "com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                ),
                Apertura(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                ),
                Apertura("com.hihonor.systemmanager")
            )
        )
        // The steps text depends on the API level: UPSIDE_DOWN_CAKE (API 34) and above get the
        // newer text. The first entry is a bare action with an int extra; the other three are
        // explicit components tried in order.
        Marca.SAMSUNG -> Scheda(
            nome = "Samsung",
            titolo = R.string.prod_samsung_titolo,
            testo = R.string.prod_samsung_testo,
            passi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                R.string.prod_samsung_passi_nuovo else R.string.prod_samsung_passi_vecchio,
            pulsante = R.string.prod_samsung_pulsante,
            aperture = listOf(
                Apertura(
                    azione = "com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY",
                    extraInt = "activity_type" to 2
                ),
                Apertura(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"
                ),
                Apertura(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity"
                ),
                Apertura(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity"
                )
            )
        )
        // Both brands share one card built by schedaColorOs and differ only in name and title.
        Marca.OPPO -> schedaColorOs("OPPO", R.string.prod_oppo_titolo)
        Marca.REALME -> schedaColorOs("realme", R.string.prod_realme_titolo)
        // A specific component first, then a settings action as the fallback.
        Marca.ONEPLUS -> Scheda(
            nome = "OnePlus",
            titolo = R.string.prod_oneplus_titolo,
            testo = R.string.prod_oneplus_testo,
            passi = R.string.prod_oneplus_passi,
            pulsante = R.string.prod_oneplus_pulsante,
            aperture = listOf(
                Apertura(
                    "com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
                ),
                Apertura(azione = "com.android.settings.action.BACKGROUND_OPTIMIZE")
            )
        )
        // Name chosen from Build.BRAND as above; the three entries span two packages.
        Marca.VIVO -> Scheda(
            nome = if (Build.BRAND.lowercase() == "iqoo") "iQOO" else "vivo",
            titolo = R.string.prod_vivo_titolo,
            testo = R.string.prod_vivo_testo,
            passi = R.string.prod_vivo_passi,
            pulsante = R.string.prod_vivo_pulsante,
            aperture = listOf(
                Apertura(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                ),
                Apertura(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                ),
                Apertura(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
                )
            )
        )
        // An empty list makes apri skip its loop and go straight to apriSchedaApp.
        Marca.MOTOROLA -> Scheda(
            nome = "Motorola",
            titolo = R.string.prod_motorola_titolo,
            testo = R.string.prod_motorola_testo,
            passi = R.string.prod_motorola_passi,
            pulsante = R.string.prod_motorola_pulsante,
            aperture = emptyList()
        )
        // Two screens in the same package, the power-saver one tried first.
        Marca.ASUS -> Scheda(
            nome = "Asus",
            titolo = R.string.prod_asus_titolo,
            testo = R.string.prod_asus_testo,
            passi = R.string.prod_asus_passi,
            pulsante = R.string.prod_asus_pulsante,
            aperture = listOf(
                Apertura(
                    "com.asus.mobilemanager",
                    "com.asus.mobilemanager.powersaver.PowerSaverSettings"
                ),
                Apertura(
                    "com.asus.mobilemanager",
                    "com.asus.mobilemanager.autostart.AutoStartActivity"
                )
            )
        )
        // The only entry with both a component and an action: apri keeps the action on the
        // explicit intent and puts this app's package name under the key packageName.
        Marca.MEIZU -> Scheda(
            nome = "Meizu",
            titolo = R.string.prod_meizu_titolo,
            testo = R.string.prod_meizu_testo,
            passi = R.string.prod_meizu_passi,
            pulsante = R.string.prod_meizu_pulsante,
            aperture = listOf(
                Apertura(
                    "com.meizu.safe",
                    "com.meizu.safe.security.AppSecActivity",
                    azione = "com.meizu.safe.security.SHOW_APPSEC",
                    extraPacchettoApp = "packageName"
                )
            )
        )
        Marca.SONY -> {
            // Fuori dal rilevatore la scheda serve solo col risparmio
            // energetico acceso.
            if (perRilevatore ||
                context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
            ) {
                Scheda(
                    nome = "Sony",
                    titolo = R.string.prod_sony_titolo,
                    testo = R.string.prod_sony_testo,
                    passi = R.string.prod_sony_passi,
                    pulsante = R.string.prod_sony_pulsante,
                    aperture = listOf(
                        Apertura(azione = "android.settings.BATTERY_SAVER_SETTINGS")
                    )
                )
            } else {
                // Outside the detector with power saving off, the phone is treated like an unknown
                // brand and gets no card.
                null
            }
        }
        Marca.NOKIA -> {
            // The same package name serves both for the presence check and as the screen's
            // package.
            val g3 = "com.evenwell.powersaving.g3"
            // Senza il pacchetto del risparmio energetico non c'è nulla da aprire.
            if (pacchettoAttivo(context, g3)) {
                Scheda(
                    nome = "Nokia",
                    titolo = R.string.prod_nokia_titolo,
                    testo = R.string.prod_nokia_testo,
                    passi = R.string.prod_nokia_passi,
                    pulsante = R.string.prod_nokia_pulsante,
                    aperture = listOf(
                        Apertura(
                            g3,
                            "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"
                        )
                    )
                )
            } else {
                // A missing or disabled package gives null, which uccisioneDaSegnalare treats as
                // an unknown brand, archiving the session.
                null
            }
        }
        // No recognised brand: no card, and the detector archives the session with the brand
        // reason.
        null -> null
    }

    /** Vero se il pacchetto è installato e attivo. */
    private fun pacchettoAttivo(context: Context, nome: String): Boolean {
        // getApplicationInfo throws for a package that is not installed, and runCatching turns
        // that into false. An installed but disabled package also gives false through the enabled
        // flag.
        return runCatching { context.packageManager.getApplicationInfo(nome, 0) }
            .map { it.enabled }
            .getOrDefault(false)
    }

    /**
     * The text, steps and button resources are fixed; only nome and titolo vary. Three components
     * across two packages are tried in order.
     */
    private fun schedaColorOs(nome: String, titolo: Int): Scheda {
        return Scheda(
            nome = nome,
            titolo = titolo,
            testo = R.string.prod_oppo_testo,
            passi = R.string.prod_oppo_passi,
            pulsante = R.string.prod_oppo_pulsante,
            aperture = listOf(
                Apertura(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                ),
                Apertura(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"
                ),
                Apertura(
                    "com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"
                )
            )
        )
    }

    /**
     * Apre la prima schermata della scheda che parte davvero; se nessuna
     * parte, apre la scheda dell'app nelle impostazioni.
     */
    fun apri(context: Context, scheda: Scheda) {
        // Entries are tried in list order, and the loop returns at the first startActivity that
        // does not throw, so the most specific screen belongs first.
        for (apertura in scheda.aperture) {
            // Nessuna verifica in anticipo: qualunque rifiuto del telefono
            // fa solo passare all'apertura successiva.
            val intent = if (apertura.classe != null) {
                // With a class the intent is explicit, and the action is set too when present. Any
                // entry with a class must also carry a package: checkNotNull throws here, outside
                // the runCatching below.
                Intent().apply {
                    apertura.azione?.let { action = it }
                    setClassName(checkNotNull(apertura.pacchetto), apertura.classe)
                }
            } else if (apertura.azione != null) {
                // Action only: the system resolves which activity handles it.
                Intent(apertura.azione)
            } else if (apertura.pacchetto != null) {
                // Package only: uses the package's launcher intent; a null result, for an absent
                // package or one without a launcher, skips to the next entry.
                context.packageManager
                    .getLaunchIntentForPackage(apertura.pacchetto)
                    ?: continue
            } else {
                // An entry with none of the three fields is skipped.
                continue
            }
            // Extras are added after the intent is built, whichever way it was built, so both the
            // action entry and the component entry carry theirs.
            apertura.extraInt?.let { intent.putExtra(it.first, it.second) }
            apertura.extraPacchettoApp?.let { chiave ->
                intent.putExtra(chiave, context.packageName)
            }
            // runCatching absorbs any exception from startActivity, for example when no activity
            // matches. Only success logs and returns; the logged label is the class, else the
            // action, else the package.
            if (runCatching { context.startActivity(intent) }.isSuccess) {
                EventLog.data(
                    R.string.log_ui_schermata_produttore_aperta,
                    (apertura.classe ?: apertura.azione ?: apertura.pacchetto).toString()
                )
                return
            }
        }
        // Reached when the list is empty or every entry was skipped or failed to start.
        apriSchedaApp(context)
    }

    /** Apre la scheda dell'app nelle impostazioni e registra se ci è riuscita. */
    fun apriSchedaApp(context: Context) {
        // Opens the app details page through a package: URI built from this app's package name;
        // success or failure only chooses which log message follows, and nothing is thrown.
        val ok = runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")
                )
            )
        }.isSuccess
        EventLog.data(if (ok) R.string.log_ui_scheda_app_ripiego else R.string.log_ui_nessuna_schermata)
    }

    // ── Il ricordo della sessione ──

    private const val SESSIONE_APERTA = "produttori_sessione_aperta"
    private const val SESSIONE_INIZIO = "produttori_sessione_inizio"
    // Da qui in poi si cercano le uscite per il verbale.
    private const val VERBALE_DA = "produttori_verbale_da"
    /**
     * Set by segnaCrashNostro, cleared when a session opens and when the detector consumes it.
     */
    private const val CRASH_NOSTRO = "produttori_crash_nostro"

    /**
     * L'ultimo momento in cui l'utente ha lasciato la schermata: una
     * morte entro [VICINO_ALLO_SCHERMO_MS] da lì si attribuisce all'utente.
     */
    private const val ULTIMO_DAVANTI = "produttori_ultimo_davanti"
    /**
     * 10 000 ms: an exit recorded 0 to 10 s after ULTIMO_DAVANTI counts as closed by the user.
     */
    private const val VICINO_ALLO_SCHERMO_MS = 10_000L

    /** Quante uscite del processo chiedere ad Android. */
    private const val USCITE_TENUTE = 16

    /** La sigla che ColorOS scrive nella descrizione quando l'app viene chiusa con lo swipe. */
    private const val SIGLA_SWIPE_COLOROS = "o-kill(40)"

    /** La pagina con la guida per i telefoni. */
    private const val GUIDA_URL = "https://guida.example/telefoni.php"

    /**
     * Precise to the second, unlike the minute-precision formatter built in
     * raccontaSessioneArchiviata.
     */
    private val QUANDO_VERBALE =
        SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY)

    /**
     * Starts a session: marks it open, stores the current time as both the session start and the
     * exit-search start, and clears any earlier crash flag so an old crash cannot archive the new
     * session.
     */
    fun segnaSessioneAperta(context: Context) {
        // commit, non apply: il processo potrebbe essere ucciso subito dopo.
        Preferenze.di(context).edit()
            .putBoolean(SESSIONE_APERTA, true)
            .putLong(SESSIONE_INIZIO, System.currentTimeMillis())
            .putLong(VERBALE_DA, System.currentTimeMillis())
            .putBoolean(CRASH_NOSTRO, false)
            .commit()
    }

    /** Chiusura pulita: non c'è nessuna uccisione da raccontare. */
    fun segnaSessioneChiusa(context: Context) {
        // Only the open flag is cleared; the start time and VERBALE_DA stay, so
        // scriviIlVerbaleDellaMorte can still read the last session's exits.
        Preferenze.di(context).edit().putBoolean(SESSIONE_APERTA, false).commit()
    }

    /** Ricorda quando l'utente ha lasciato la schermata. */
    fun segnaSchermataLasciata(context: Context) {
        // Preference errors are swallowed, so recording the leave time never throws; commit writes
        // before returning.
        runCatching {
            Preferenze.di(context).edit()
                .putLong(ULTIMO_DAVANTI, System.currentTimeMillis()).commit()
        }
    }

    /**
     * True only if a leave time was ever stored and the death came 0 to 10 s after it. Example:
     * leaving at 1 000 000 and dying at 1 008 000 gives a gap of 8 000, inside the window. Dying
     * at 999 000 gives -1 000, outside it, because the process died before the screen was left.
     */
    private fun chiusaDaChiGuardava(p: SharedPreferences, morteA: Long): Boolean {
        val ultimo = p.getLong(ULTIMO_DAVANTI, 0L)
        val scarto = morteA - ultimo
        return ultimo > 0L && scarto in 0..VICINO_ALLO_SCHERMO_MS
    }

    /** Segna che la sessione è finita per un crash dell'app stessa. */
    fun segnaCrashNostro(context: Context) {
        // Failures are swallowed so marking the crash cannot throw itself; commit writes before
        // returning.
        runCatching {
            Preferenze.di(context).edit().putBoolean(CRASH_NOSTRO, true).commit()
        }
    }

    /**
     * Da chiamare quando l'app torna davanti: se una sessione è rimasta
     * aperta e il servizio non gira più, dice se c'è un'uccisione da
     * segnalare. In tutti gli altri casi archivia la sessione e dà null.
     */
    fun uccisioneDaSegnalare(context: Context): Uccisione? {
        val prefs = Preferenze.di(context)
        // No open session means the last one was closed cleanly or never started; nothing is read
        // or written.
        if (!prefs.getBoolean(SESSIONE_APERTA, false)) return null
        // While the service runs, the session is still alive, so the flag is left for a later
        // check.
        if (MirrorService.inEsecuzione) return null
        // 0 when never written, and then every exit record passes the timestamp filter below.
        val inizio = prefs.getLong(SESSIONE_INIZIO, 0L)
        // A crash of the app itself is not the phone's doing: the flag is cleared, the session
        // archived with the crash reason, and nothing is reported.
        if (prefs.getBoolean(CRASH_NOSTRO, false)) {
            prefs.edit().putBoolean(CRASH_NOSTRO, false).apply()
            raccontaSessioneArchiviata(inizio, R.string.log_ui_sessione_archiviata_crash)
            segnaSessioneChiusa(context); return null
        }
        // Il telefono si è riavviato dopo l'inizio della sessione.
        val riavviato =
            (System.currentTimeMillis() - SystemClock.elapsedRealtime()) > inizio
        // From API 30 the system keeps exit records for the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val acm = context.getSystemService(ActivityManager::class.java)
            // Asks for up to USCITE_TENUTE records, drops those older than the session start and
            // keeps the earliest one left: the first exit after the session began. A failure or a
            // null service yields no record.
            val uscita = runCatching { acm?.getHistoricalProcessExitReasons(context.packageName, 0, USCITE_TENUTE) }
                .getOrNull().orEmpty().filter { it.timestamp >= inizio }.minByOrNull { it.timestamp }
            // Chiusura voluta dall'utente: richiesta esplicita, appena lasciata
            // la schermata, oppure lo swipe di ColorOS.
            val traccia = uscita?.description?.contains(SIGLA_SWIPE_COLOROS) == true
            // The user-closed checks come before the brand lookup, so a phone with no card still
            // gets the user-closed dialog. This return leaves the session open;
            // mostraChiusuraDaUtente closes it when its dialog is dismissed.
            if (uscita != null && (uscita.reason == ApplicationExitInfo.REASON_USER_REQUESTED
                    || chiusaDaChiGuardava(prefs, uscita.timestamp) || traccia)
            ) {
                return Uccisione(scheda = null, certa = false, daUtente = true)
            }
            // perRilevatore lifts the power-save condition, but an unknown brand or a missing
            // package still gives no card, and then the session is archived.
            val consiglio = consiglio(context, perRilevatore = true) ?: run {
                raccontaSessioneArchiviata(inizio, R.string.log_ui_sessione_archiviata_marca)
                segnaSessioneChiusa(context); return null
            }
            // A null reason, when no record was found, falls to else and gives an uncertain kill.
            val giudizio = when (uscita?.reason) {
                // Uscite che non dipendono dal produttore.
                ApplicationExitInfo.REASON_CRASH,
                ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_ANR,
                ApplicationExitInfo.REASON_EXIT_SELF,
                ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                ApplicationExitInfo.REASON_DEPENDENCY_DIED,
                ApplicationExitInfo.REASON_PACKAGE_UPDATED,
                ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,
                ApplicationExitInfo.REASON_PERMISSION_CHANGE,
                ApplicationExitInfo.REASON_USER_STOPPED -> null
                // These two reasons give a certain kill with the brand's card.
                ApplicationExitInfo.REASON_OTHER,
                ApplicationExitInfo.REASON_FREEZER -> Uccisione(consiglio, certa = true)
                // Un SIGKILL è un'uccisione certa; gli altri segnali no.
                ApplicationExitInfo.REASON_SIGNALED ->
                    Uccisione(consiglio, certa = uscita?.status == OsConstants.SIGKILL)
                // The same uncertain verdict as the else branch below.
                ApplicationExitInfo.REASON_LOW_MEMORY,
                ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> Uccisione(consiglio, certa = false)
                else -> Uccisione(consiglio, certa = false)
            }
            // Dopo un riavvio si segnalano solo le uccisioni certe.
            if (giudizio != null && (!riavviato || giudizio.certa)) return giudizio
            // Reasons that rule out the manufacturer are logged with their numeric code.
            if (giudizio == null) {
                raccontaSessioneArchiviata(
                    inizio, R.string.log_ui_sessione_archiviata_motivo, uscita?.reason ?: -1
                )
            } else {
                raccontaSessioneArchiviata(inizio, R.string.log_ui_sessione_archiviata_riavvio)
            }
            segnaSessioneChiusa(context)
            return null
        }
        // Prima di Android 11 non c'è referto: basta la marca, se non c'è stato un riavvio.
        val scheda = consiglio(context, perRilevatore = true)
        // On this path certa is always false, since no record confirms the cause.
        if (scheda != null && !riavviato) {
            return Uccisione(scheda, certa = false)
        }
        // The archive reason is the unknown brand when there is no card, otherwise the reboot.
        raccontaSessioneArchiviata(
            inizio,
            if (scheda == null) R.string.log_ui_sessione_archiviata_marca else R.string.log_ui_sessione_archiviata_riavvio
        )
        segnaSessioneChiusa(context)
        return null
    }

    /** Registra una sessione archiviata con la data d'inizio e gli altri argomenti. */
    private fun raccontaSessioneArchiviata(inizio: Long, regola: Int, vararg argomenti: Any) {
        // Formats the start to the minute with a fresh formatter; a start of 0 or less is logged
        // as the unknown-date resource. Any failure in formatting or logging is swallowed.
        runCatching {
            val quando: Any = if (inizio > 0) SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY)
                .format(Date(inizio)) else EventLog.Res(R.string.log_dati_data_ignota)
            EventLog.data(regola, quando, *argomenti)
        }
    }

    /** Mostra i passi della scheda nella stessa finestra dell'uccisione. */
    fun mostraPassi(activity: Activity, scheda: Scheda) {
        // Uses the card's own title, no extra text and no dismiss action, so the session state is
        // untouched.
        finestra(activity, scheda, activity.getString(scheda.passi))
    }

    /**
     * Shows the verdict from uccisioneDaSegnalare. A user-closed verdict gets its own dialog, and
     * a verdict without scheda shows nothing and leaves the session open. A certain kill names the
     * brand in its text, while an uncertain one uses a generic text; both log a warning and append
     * the card's steps. Any dismissal records the milestone through Traguardi and closes the
     * session, so the next return finds no open session.
     */
    fun mostraUccisione(activity: Activity, uccisione: Uccisione) {
        if (uccisione.daUtente) { mostraChiusuraDaUtente(activity); return }
        val scheda = uccisione.scheda ?: return
        val titolo: Int
        val testo: String
        if (uccisione.certa) {
            titolo = R.string.morte_titolo
            testo = activity.getString(R.string.morte_certa, scheda.nome)
            EventLog.warn(R.string.log_ui_uccisione_certa, scheda.nome)
        } else {
            titolo = R.string.morte_titolo_incerto
            testo = activity.getString(R.string.morte_incerta)
            EventLog.warn(R.string.log_ui_uccisione_incerta, scheda.nome)
        }
        finestra(
            activity,
            scheda,
            testo + "\n\n" + activity.getString(scheda.passi),
            titolo
        ) { Traguardi.uccisione(activity); segnaSessioneChiusa(activity) }
    }

    /**
     * Does nothing while the activity is finishing, which also leaves the session open for the
     * next check. The OK button has no action of its own; only the dismiss listener closes the
     * session.
     */
    private fun mostraChiusuraDaUtente(activity: Activity) {
        if (activity.isFinishing) return
        EventLog.info(R.string.log_ui_chiusa_da_utente)
        val dialogo = AlertDialog.Builder(activity)
        val tetto = ScrollViewConTetto.conTesto(
            dialogo.context, activity.getString(R.string.morte_utente)
        )
        // The positive button is read from the dialog returned by show(), once the buttons exist.
        tetto.lasciaSpazioAiPulsanti(
            dialogo.setTitle(R.string.morte_titolo_utente)
                .setView(tetto)
                .setPositiveButton(R.string.morte_utente_ok, null)
                // Chiudendo il dialogo la sessione si considera chiusa.
                .setOnDismissListener { segnaSessioneChiusa(activity) }
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)
        )
    }

    /**
     * Builds the shared dialog. The title resource is formatted with the card name; the positive
     * button opens the brand screens through apri, the negative one only dismisses, and the
     * neutral one opens the guide with the current language as a query parameter. The optional
     * callback runs on every dismissal, whichever button caused it.
     */
    private fun finestra(
        activity: Activity,
        scheda: Scheda,
        testo: String,
        titolo: Int? = null,
        alChiudere: (() -> Unit)? = null
    ) {
        // A finishing activity gets no dialog, so alChiudere never runs and the session stays
        // open.
        if (activity.isFinishing) return
        val dialogo = AlertDialog.Builder(activity)
        val tetto = ScrollViewConTetto.conTesto(dialogo.context, testo)
        val fin = dialogo
            .setTitle(activity.getString(titolo ?: scheda.titolo, scheda.nome))
            .setView(tetto)
            .setPositiveButton(scheda.pulsante) { _, _ -> apri(activity, scheda) }
            .setNegativeButton(R.string.permessi_non_ora, null)
            .setNeutralButton(R.string.prod_guida) { _, _ ->
                // Senza browser non succede nulla.
                runCatching {
                    val lingua = Lingua.corrente(activity)
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("$GUIDA_URL?lingua=$lingua")
                        )
                    )
                }
            }
            .create()
        // Set on the created dialog before show, so the first dismissal already triggers it.
        alChiudere?.let { chiudi -> fin.setOnDismissListener { chiudi() } }
        fin.show()
        // getButton is read after show(), once the buttons exist.
        tetto.lasciaSpazioAiPulsanti(fin.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    // ── Il verbale di Android ──

    /**
     * Scrive nel registro la prima uscita del processo registrata da
     * Android dopo l'inizio della sessione (Android 11 e successivi).
     */
    fun scriviIlVerbaleDellaMorte(context: Context) {
        // Below API 30 there are no exit records; only the release string is logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            EventLog.data(R.string.log_prod_verbale_troppo_vecchio, Build.VERSION.RELEASE ?: "?")
            return
        }
        // Only segnaSessioneAperta writes VERBALE_DA; 0 means no session was ever opened, so
        // nothing is logged.
        val da = Preferenze.di(context).getLong(VERBALE_DA, 0)
        if (da <= 0) return
        val acm = context.getSystemService(ActivityManager::class.java)
        // maxNum 0 asks for every stored record, not the USCITE_TENUTE limit the detector uses.
        val uscite = runCatching { acm?.getHistoricalProcessExitReasons(context.packageName, 0, 0) }
            .getOrNull().orEmpty()
        // The same pick as the detector: the earliest record at or after the start.
        val referto = uscite.filter { it.timestamp >= da }.minByOrNull { it.timestamp }
        if (referto == null) {
            EventLog.data(R.string.log_prod_verbale_nessuno)
            return
        }
        // The reboot test uses the record's own time: a boot after the exit means the phone
        // restarted since the process died.
        val riavviato =
            (System.currentTimeMillis() - SystemClock.elapsedRealtime()) > referto.timestamp
        // Logs time, reason word and code, status, importance and description, with resource
        // placeholders for a missing description and for the reboot result.
        EventLog.data(
            R.string.log_prod_verbale,
            runCatching { quandoVerbale(referto.timestamp) }.getOrDefault("?"),
            EventLog.Res(parolaDelMotivo(referto.reason)), referto.reason, referto.status,
            referto.importance, referto.description
                ?: EventLog.Res(R.string.log_prod_verbale_senza_descrizione),
            EventLog.Res(
                if (riavviato) R.string.log_prod_verbale_riavviato
                else R.string.log_prod_verbale_non_riavviato
            )
        )
        // Se l'archivio è pieno e nessuna uscita è più vecchia dell'inizio,
        // la prima uscita della sessione potrebbe esserne già stata tolta.
        if (uscite.size >= USCITE_TENUTE && !uscite.any { it.timestamp < da }) {
            // Example: 16 records, all newer than the start, mean the session's first exit may
            // already have been dropped, so a line of doubt follows.
            EventLog.data(
                R.string.log_prod_verbale_dubbio,
                runCatching { quandoVerbale(da) }.getOrDefault("?"), uscite.size
            )
        }
    }

    /** La parola del registro per il motivo d'uscita di Android. */
    private fun parolaDelMotivo(motivo: Int): Int = when (motivo) {
        // Maps exit reasons to log words; codes not listed, such as the freezer or package-state
        // reasons, fall to the unknown word.
        ApplicationExitInfo.REASON_UNKNOWN -> R.string.log_prod_motivo_sconosciuto
        ApplicationExitInfo.REASON_EXIT_SELF -> R.string.log_prod_motivo_da_sola
        ApplicationExitInfo.REASON_SIGNALED -> R.string.log_prod_motivo_segnale
        ApplicationExitInfo.REASON_LOW_MEMORY -> R.string.log_prod_motivo_memoria
        ApplicationExitInfo.REASON_CRASH -> R.string.log_prod_motivo_errore
        ApplicationExitInfo.REASON_CRASH_NATIVE -> R.string.log_prod_motivo_errore_nativo
        ApplicationExitInfo.REASON_ANR -> R.string.log_prod_motivo_bloccata
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> R.string.log_prod_motivo_avvio_fallito
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> R.string.log_prod_motivo_permessi
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> R.string.log_prod_motivo_troppe_risorse
        ApplicationExitInfo.REASON_USER_REQUESTED -> R.string.log_prod_motivo_utente
        ApplicationExitInfo.REASON_USER_STOPPED -> R.string.log_prod_motivo_utente_fermata
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> R.string.log_prod_motivo_dipendenza
        ApplicationExitInfo.REASON_OTHER -> R.string.log_prod_motivo_altro
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> R.string.log_prod_motivo_aggiornata
        else -> R.string.log_prod_motivo_sconosciuto
    }

    // Il formato è condiviso: si usa sotto sincronizzazione, col fuso attuale.
    private fun quandoVerbale(ms: Long): String = synchronized(QUANDO_VERBALE) {
        // The default zone is set again on each call, so a zone change after the formatter was
        // built is honoured.
        QUANDO_VERBALE.timeZone = TimeZone.getDefault()
        QUANDO_VERBALE.format(Date(ms))
    }

    /**
     * The groups returned by testiDellaRete; ALTRI covers every phone outside the first three.
     */
    enum class TestiRete {
        SAMSUNG, XIAOMI, COLOROS, ALTRI
    }
}

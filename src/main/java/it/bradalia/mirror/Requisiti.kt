package it.bradalia.mirror

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * I permessi e le condizioni che servono all'app, in un posto solo.
 *
 * Ricorda anche da sé quali permessi sono stati rifiutati, perché
 * `shouldShowRequestPermissionRationale` da solo non distingue la prima
 * richiesta dal rifiuto definitivo.
 */
object Requisiti {

    /** I canali degli avvisi dell'app. */
    const val CANALE_MIRRORING = "mirroring"
    const val CANALE_AVVISI = "avvisi"

    val PERMESSI_BLUETOOTH = arrayOf(
        "android.permission.BLUETOOTH_CONNECT",
        "android.permission.BLUETOOTH_SCAN",
    )

    /** Segna come rifiutati i permessi per cui Android mostrerebbe la giustificazione. */
    fun ricordaIRifiuti(a: Activity, quali: Array<String>) {
        for (p in quali)
            // Only permissions for which Android would show a rationale are marked; the others
            // keep whatever was already stored.
            if (ActivityCompat.shouldShowRequestPermissionRationale(a, p)) ricordaIlRifiuto(a, p)
    }

    /**
     * Ad ogni risposta: un permesso concesso fa dimenticare il rifiuto, uno
     * negato con giustificazione lo fa ricordare.
     */
    fun ricordaLaRisposta(a: Activity, esiti: Map<String, Boolean>) {
        // The else belongs to `if (concesso)`: a denial without rationale changes nothing stored,
        // so an earlier refusal stays remembered.
        for ((p, concesso) in esiti) if (concesso) dimenticaIlRifiuto(a, p)
            else if (ActivityCompat.shouldShowRequestPermissionRationale(a, p)) ricordaIlRifiuto(a, p)
    }

    fun ricordaIlRifiuto(c: Context, permesso: String) =
        Preferenze.di(c).edit().putBoolean(Preferenze.permessoRifiutato(permesso), true).apply()

    fun dimenticaIlRifiuto(c: Context, permesso: String) {
        val p = Preferenze.di(c)
        // Writes only when a refusal is stored, so clearing a permission never refused makes no
        // edit.
        if (p.getBoolean(Preferenze.permessoRifiutato(permesso), false))
            p.edit().putBoolean(Preferenze.permessoRifiutato(permesso), false).apply()
    }

    /** Ha mai respinto questo permesso? */
    fun rifiutatoPrima(c: Context, permesso: String): Boolean =
        Preferenze.di(c).getBoolean(Preferenze.permessoRifiutato(permesso), false)

    fun elenco(context: Context): List<StatoRequisito> {
        val cose = mutableListOf<StatoRequisito>()

        // The two Bluetooth permissions exist only from API 31; below it this row is left out, and
        // both permissions must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            cose += StatoRequisito(
                Requisito.COLLEGAMENTO_MOTO,
                PERMESSI_BLUETOOTH.all { concesso(context, it) },
            )

        cose += StatoRequisito(Requisito.BLUETOOTH_ACCESO, bluetoothAcceso(context))

        // Se `canDrawOverlays` fallisce, il requisito vale come non soddisfatto.
        val overlay = runCatching { Settings.canDrawOverlays(context) }.getOrDefault(false)
        cose += StatoRequisito(Requisito.SCHERMO_SEMPRE_ACCESO, overlay)
        cose += StatoRequisito(Requisito.AVVISI, avvisiAttivi(context))
        cose += StatoRequisito(Requisito.APP_SEMPRE_ATTIVA, fuoriDalRisparmio(context))

        // Solo dove `fondoLimitato` sa rispondere: altrove il rigo non c'è.
        Diagnosi.fondoLimitato(context)?.let {
            // Inverted: the row is satisfied when the app is not limited.
            cose += StatoRequisito(Requisito.MIRRORING_CON_ALTRE_APP, !it)
        }

        // Rotazione bloccata: Android non gira lo schermo da solo
        // (`accelerometer_rotation` diverso da 1).
        cose += StatoRequisito(Requisito.ROTAZIONE_BLOCCATA, !rotazioneAutomatica(context))

        // Solo se si sa dire qualcosa delle notifiche di Google Maps.
        notificheMapsAccese(context)?.let {
            // Inverted as well: satisfied when Maps may not post notifications.
            cose += StatoRequisito(Requisito.NOTIFICHE_MAPS_SPENTE, !it)
        }

        return cose
    }

    /**
     * Sono accese le notifiche di Google Maps?
     *
     * `null` vuol dire "non si sa": Android è anteriore all'API 35, Maps non
     * c'è o è disattivato, oppure il controllo è fallito.
     */
    fun notificheMapsAccese(context: Context): Boolean? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return null
        return runCatching {
            val pm = context.packageManager
            // `return null` leaves the whole function, so a disabled Maps gives "unknown" rather
            // than false; a missing Maps throws and also ends as null through `getOrNull`.
            pm.getApplicationInfo(PACCHETTO_MAPS, 0).enabled || return null
            pm.checkPermission(android.Manifest.permission.POST_NOTIFICATIONS, PACCHETTO_MAPS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }.getOrNull()
    }

    /** Qualunque cosa manchi. */
    fun qualcosaDaSistemare(context: Context): Boolean =
        ModelloMoto.manca(context) || Server.reteTolta(context) ||
            elenco(context).any { !it.aPosto }

    private fun concesso(context: Context, permesso: String) =
        ContextCompat.checkSelfPermission(context, permesso) == android.content.pm.PackageManager.PERMISSION_GRANTED

    fun avvisiAttivi(context: Context): Boolean = runCatching {
        val m = NotificationManagerCompat.from(context)
        // A channel that does not exist yet has null importance and does not count as off; only
        // IMPORTANCE_NONE does. Any failure means false.
        m.areNotificationsEnabled() &&
            listOf(CANALE_MIRRORING, CANALE_AVVISI).none { id ->
                m.getNotificationChannel(id)?.importance == NotificationManager.IMPORTANCE_NONE
            }
    }.getOrDefault(false)

    /** Solo il canale del mirroring: se il canale non esiste ancora conta come attivo. */
    fun avvisiDelMirroringAttivi(context: Context): Boolean = runCatching {
        val m = NotificationManagerCompat.from(context)
        m.areNotificationsEnabled() &&
            (m.getNotificationChannel(CANALE_MIRRORING)?.importance != NotificationManager.IMPORTANCE_NONE)
    }.getOrDefault(false)

    private fun bluetoothAcceso(context: Context): Boolean = runCatching {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter?.isEnabled == true
    }.getOrDefault(false)

    private fun fuoriDalRisparmio(context: Context): Boolean = runCatching {
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true
    }.getOrDefault(false)

    /** `true` se Android può girare lo schermo da solo. */
    internal fun rotazioneAutomatica(context: Context): Boolean = runCatching {
        // A missing setting reads as 0 and a failure gives false, so both count as rotation
        // blocked.
        Settings.System.getInt(
            context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0,
        ) == 1
    }.getOrDefault(false)

    /** Il pacchetto di Google Maps. */
    internal const val PACCHETTO_MAPS = "com.google.android.apps.maps"
}

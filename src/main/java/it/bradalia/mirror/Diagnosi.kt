/*
 * Writes a diagnostic snapshot to the event log as a run of data lines opened and closed by fixed
 * start and end lines. Each section sits in its own runCatching, so a thrown exception drops only
 * that section's line and the later sections still run. The three public helpers each answer a
 * question with a nullable result, where null means the answer could not be obtained. `scrivi`
 * feeds that null into its own log wording.
 */
package it.bradalia.mirror

import android.app.ActivityManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/**
 * La scheda della diagnosi: telefono, app, traguardi, contributo, requisiti, rete, Bluetooth e
 * plugin, scritti nel registro all'avvio e prima dell'invio.
 */
object Diagnosi {

    /** Scrive la scheda; un pezzo che non si legge non ferma gli altri. */
    fun scrivi(context: Context) {
        // The start line here and the end line at the bottom are not wrapped, so an exception from
        // EventLog itself would still stop the whole card.
        EventLog.data(R.string.log_dati_scheda_inizio)
        runCatching { EventLog.data(R.string.log_dati_telefono, Build.MANUFACTURER, Build.MODEL) }
        runCatching { EventLog.data(R.string.log_dati_android, Build.VERSION.RELEASE, Build.VERSION.SDK_INT) }
        runCatching {
            @Suppress("DEPRECATION")
            val pacchetto = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName is logged as "?", so the line keeps its shape.
            EventLog.data(R.string.log_dati_app, pacchetto.versionName ?: "?", pacchetto.versionCode)
        }
        runCatching {
            val firma = Firma.firmaPerLaDiagnosi(context)
            // A null result gets a separate "not read" line instead of a yes/no answer.
            if (firma == null) EventLog.data(R.string.log_dati_firma_non_letta)
            else EventLog.data(R.string.log_dati_firma, siNo(firma))
        }
        runCatching { Traguardi.scrivi(context) }
        runCatching {
            Contributo.riepilogo(context)
            if (Contributo.primaSessioneDaSegnalare(context)) EventLog.data(R.string.log_dati_prima_sessione_da_segnalare)
            // The edition line appears only when a non-blank licence string is stored. A blank
            // issue date is turned into null, so the "unknown date" resource is logged in its
            // place.
            val licenza = Preferenze.di(context).getString("licenza", "").orEmpty()
            if (licenza.isNotBlank()) EventLog.data(R.string.log_dati_edizione,
                Licenza.emessaIl(licenza).ifBlank { null } ?: EventLog.Res(R.string.log_dati_data_ignota))
        }
        runCatching {
            // Each requirement becomes its lowercased enum name plus a check or cross mark, joined
            // into one line.
            EventLog.data(R.string.log_dati_permessi, Requisiti.elenco(context).joinToString {
                it.quale.name.lowercase() + if (it.aPosto) " ✓" else " ✗"
            })
        }
        runCatching {
            // Null has two meanings here: below Android 9 it means the query does not exist,
            // otherwise the value could not be read.
            EventLog.data(when (fondoLimitato(context)) {
                true -> R.string.log_dati_fondo_bloccato
                false -> R.string.log_dati_fondo_libero
                null -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) R.string.log_dati_fondo_vecchio else R.string.log_dati_fondo_boh
            })
        }
        runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            // No active network, or no capabilities for it, both give the "no network" line.
            val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            if (caps == null) EventLog.data(R.string.log_dati_rete_nessuna)
            else EventLog.data(R.string.log_dati_rete_attuale, EventLog.Res(nomeTrasporto(caps)),
                siNo(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)))
        }
        runCatching {
            // Nothing is logged without a saved, non-blank address. When the bonding check returns
            // null, the "not readable" resource replaces yes/no.
            Preferenze.di(context).getString("mac_cruscotto", null)?.takeIf { it.isNotBlank() }?.let { mac ->
                EventLog.data(R.string.log_dati_bt_indirizzo, mac,
                    displayAbbinato(context)?.let { siNo(it) } ?: EventLog.Res(R.string.log_dati_non_leggibile))
            }
        }
        runCatching {
            val voci = Plugin.voci(context).orEmpty()
            // A null or empty list logs a single "none" line. Otherwise each plugin gets one line,
            // with a blank end date shown as "-".
            if (voci.isEmpty()) EventLog.data(R.string.log_dati_plugin_nessuno)
            for (v in voci) EventLog.data(R.string.log_dati_plugin_voce, v.codice, v.stato.name.lowercase(),
                v.finoAl.ifBlank { "-" }, siNo(Plugin.acceso(context, v.codice)))
        }
        runCatching {
            SensoriPneumatici.ricarica(context)
            EventLog.data(R.string.log_dati_gomme_impostazioni, SensoriPneumatici.ruoteAbbinate() ?: "-",
                SensoriPneumatici.limitiDiagnosi(SensoriPneumatici.Ruota.ANTERIORE),
                SensoriPneumatici.limitiDiagnosi(SensoriPneumatici.Ruota.POSTERIORE))
        }
        runCatching {
            // La benzina segue l'unità dell'avviso finché non se ne sceglie una sua.
            val unita = if (AutonomiaBenzina.inMiglia(context)) "mi" else "km"
            // The wording depends only on whether the key exists, and the unit comes from
            // `inMiglia`, which falls back to the speed-warning setting.
            EventLog.data(if (Preferenze.di(context).contains("benzina_miglia")) R.string.log_dati_benzina_unita_scelta
                else R.string.log_dati_benzina_unita_come_avviso, unita)
        }
        runCatching { EventLog.data(R.string.log_dati_widget_scala, Preferenze.scalaWidget(context)) }
        EventLog.data(R.string.log_dati_scheda_fine)
    }

    /** L'app è limitata in background; null dove Android non lo dice (prima della 9) o non si legge. */
    fun fondoLimitato(context: Context): Boolean? {
        // Returns null before API 28 without asking ActivityManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        return runCatching {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted
        }.getOrNull()
    }

    /** Il display salvato è fra i dispositivi abbinati; null senza display salvato o senza poterli leggere. */
    fun displayAbbinato(context: Context): Boolean? = runCatching {
        // A missing address or adapter returns null from the function, not false.
        val mac = Preferenze.di(context).getString("mac_cruscotto", null)?.takeIf { it.isNotBlank() }
            ?: return null
        val adattatore = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return null
        // Addresses are compared ignoring case.
        adattatore.bondedDevices.any { it.address.equals(mac, ignoreCase = true) }
    }.getOrNull()

    /** Il nome del trasporto di una rete, come risorsa per il registro. */
    fun nomeTrasporto(caps: NetworkCapabilities): Int = when {
        // The order of checks decides the label: a network that has both VPN and Wi-Fi transports
        // is reported as VPN.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> R.string.log_dati_trasporto_vpn
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> R.string.log_dati_trasporto_wifi
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> R.string.log_dati_trasporto_dati
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> R.string.log_dati_trasporto_ethernet
        caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> R.string.log_dati_trasporto_bluetooth
        else -> R.string.log_dati_trasporto_altro
    }

    /**
     * Yields a resource reference, not text, so the log resolves the wording.
     */
    private fun siNo(si: Boolean) = EventLog.Res(if (si) R.string.log_dati_si else R.string.log_dati_no)
}

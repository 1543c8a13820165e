package it.bradalia.mirror

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Capisce se la rete attiva è un Wi-Fi senza internet validato, come
 * quello della moto, e descrive la rete per il diario.
 */
object ReteBucata {

    /** C'è un Wi-Fi con internet validato? */
    fun altroWifiConInternet(context: Context): Boolean =
        runCatching {
            // `return false` leaves the whole function: no ConnectivityManager means no Wi-Fi with
            // internet.
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
            cm.allNetworks.any { n ->
                val cap = cm.getNetworkCapabilities(n) ?: return@any false
                cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        }.getOrDefault(false)

    /** Solo il sì-no; i dettagli li dà [esamina]. */
    fun cSiE(context: Context): Boolean = esamina(context, null).bucata

    /** Come sopra, ma durante una sessione legata a [reteDaRiprendere]. */
    fun cSiE(context: Context, reteDaRiprendere: Network?): Boolean =
        esaminaDuranteSessione(context, reteDaRiprendere).bucata

    /** Esamina la rete predefinita, confrontandola con quella della moto se nota. */
    fun esamina(context: Context, reteMoto: Network?): Esito = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return NIENTE
        // La rete predefinita, non una rete Wi-Fi qualsiasi.
        val network = cm.activeNetwork ?: return SENZA_RETE
        val caps = cm.getNetworkCapabilities(network) ?: return NIENTE

        val wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        // Only Wi-Fi can be `bucata`; mobile data without validation never is.
        val bucata = wifi && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        Esito(
            bucata = bucata,
            // Colpa della moto solo se la rete bucata è proprio la sua e
            // c'è anche un'altra rete che potrebbe fare da strada.
            colpaDellaMoto = bucata && reteMoto != null && network == reteMoto &&
                cePureUnAltraRete(cm, network),
            quale = when {
                // Order matters: the bike's network is recognised first; with no known bike
                // network any Wi-Fi is reported as possibly the bike's.
                reteMoto != null && network == reteMoto -> R.string.log_srv_diario_rete_moto
                wifi && reteMoto == null -> R.string.log_srv_diario_rete_forse_moto
                wifi -> R.string.log_srv_diario_rete_altro_wifi
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                    R.string.log_srv_diario_rete_dati
                else -> R.string.log_srv_diario_rete_altra
            },
        )
    }.getOrDefault(NIENTE)

    /**
     * Come [esamina], ma con il processo legato alla rete della moto: lo si
     * slega per l'esame e poi lo si rilega a [reteMoto].
     */
    fun esaminaDuranteSessione(context: Context, reteMoto: Network?): Esito {
        // With no bike network there is no binding to undo.
        if (reteMoto == null) return esamina(context, null)
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return NIENTE
        // Binding failures are ignored so the examination still runs; `finally` rebinds on every
        // exit path.
        runCatching { cm.bindProcessToNetwork(null) }
        return try {
            esamina(context, reteMoto)
        } finally {
            runCatching { cm.bindProcessToNetwork(reteMoto) }
        }
    }

    /** C'è un'altra rete Wi-Fi o dati con internet oltre alla predefinita? */
    private fun cePureUnAltraRete(cm: ConnectivityManager, predefinita: Network): Boolean =
        runCatching {
            // The default network is excluded, and INTERNET is enough: the other network need not
            // be validated.
            cm.allNetworks.any { n ->
                n != predefinita && cm.getNetworkCapabilities(n)?.let { cap ->
                    (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) &&
                        cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                } == true
            }
        }.getOrDefault(false)

    /** [quale] è la stringa del diario che descrive la rete. */
    class Esito(val bucata: Boolean, val colpaDellaMoto: Boolean, val quale: Int)

    /**
     * Used when the manager or capabilities are unavailable or anything throws; like SENZA_RETE,
     * it never reports a broken network.
     */
    private val NIENTE = Esito(false, false, R.string.log_srv_diario_rete_boh)
    private val SENZA_RETE = Esito(false, false, R.string.log_srv_diario_rete_nessuna)
}

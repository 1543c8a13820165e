/*
 * Reads the Wi-Fi DHCP state and turns it into a Stato snapshot; any exception yields a
 * disconnected snapshot with Wi-Fi assumed on.
 */
package it.bradalia.mirror

import android.content.Context
import android.net.wifi.WifiManager

object ReteMoto {

    data class Stato(
        val ipTelefono: String,
        val collegato: Boolean,
        val eLaMoto: Boolean,
        val wifiAcceso: Boolean,
        val gateway: String = "0.0.0.0",
    )

    @Suppress("DEPRECATION")
    fun leggi(context: Context): Stato = try {
        val wifi = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcp = wifi.dhcpInfo
        /**
         * A missing dhcpInfo counts as address 0, so the snapshot reports not connected.
         */
        val ipTelefono = dhcp?.ipAddress ?: 0
        val gateway = dhcp?.gateway ?: 0
        /**
         * eLaMoto holds only when the phone has an address but DHCP reports no gateway.
         */
        Stato(
            ipTelefono = ip(ipTelefono),
            collegato = ipTelefono != 0,
            eLaMoto = ipTelefono != 0 && gateway == 0,
            wifiAcceso = try {
                wifi.isWifiEnabled
            } catch (e: Throwable) {
                true
            },
            gateway = ip(gateway),
        )
    } catch (e: Throwable) {
        Stato("0.0.0.0", collegato = false, eLaMoto = false, wifiAcceso = true)
    }

    // dhcpInfo dà l'indirizzo a quattro byte già al rovescio, perciò lo leggiamo da quello meno
    // significativo.
    private fun ip(n: Int): String {
        if (n == 0) return "0.0.0.0"
        return "${n and 0xff}.${n shr 8 and 0xff}.${n shr 16 and 0xff}.${n shr 24 and 0xff}"
    }
}

package it.bradalia.mirror

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import java.net.InetAddress

/**
 * Da quale rete è arrivata una connessione, e se quella rete porta fuori.
 */
object Provenienza {
    /**
     * Se la rete ha una strada predefinita con un gateway vero.
     */
    fun portaFuori(proprieta: LinkProperties?): Boolean =
        proprieta?.routes?.any { it.isDefaultRoute && it.gateway?.isAnyLocalAddress == false } ?: false

    /**
     * SENZA_USCITA and CON_USCITA are given only when a network holding our address is found.
     */
    enum class Esito {
        /** La rete del nostro indirizzo non porta fuori. */
        SENZA_USCITA,

        /** La rete del nostro indirizzo porta fuori. */
        CON_USCITA,

        /** Nessuna rete ha il nostro indirizzo, o non si è potuto leggere. */
        NON_LO_SO,
    }

    fun diChiHaBussato(cm: ConnectivityManager?, nostroIndirizzo: InetAddress?): Esito {
        // Either argument being null gives NON_LO_SO without querying anything.
        if (cm == null || nostroIndirizzo == null) return Esito.NON_LO_SO
        return try {
            var nostra: LinkProperties? = null
            // The first network that holds our address decides. Networks with no link properties
            // are skipped.
            for (n: Network in cm.allNetworks) {
                val lp = cm.getLinkProperties(n) ?: continue
                if (lp.linkAddresses.any { it.address == nostroIndirizzo }) { nostra = lp; break }
            }
            if (nostra == null) Esito.NON_LO_SO
            else if (portaFuori(nostra)) Esito.CON_USCITA else Esito.SENZA_USCITA
        } catch (e: Throwable) {
            Esito.NON_LO_SO
        }
    }
}

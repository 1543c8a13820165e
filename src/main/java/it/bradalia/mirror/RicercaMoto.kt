package it.bradalia.mirror

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import java.util.Locale

class RicercaMoto(private val context: Context) {

    data class Trovato(val nome: String, val mac: String)

    enum class Esito { NON_CERCATO, NESSUN_KOVE, KOVE_VISTO }

    /**
     * Perché la ricerca non può partire.
     */
    enum class Ostacolo { NESSUNO, ANDROID_VECCHIO, PERMESSO_NEGATO, BLUETOOTH_SPENTO }

    private val orologio = Handler(Looper.getMainLooper())
    private val visti = LinkedHashMap<String, String>()

    @Volatile
    private var inCorso = false
    private var ultimaPartenza = 0L

    // Il rinvio si scrive nel log una sola volta, finché una ricerca non riparte.
    private var rimandataScritta = false

    var onCambiato: (() -> Unit)? = null

    /**
     * Quello che impedisce la ricerca, oppure [Ostacolo.NESSUNO] se può partire.
     */
    fun perche(): Ostacolo {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return Ostacolo.ANDROID_VECCHIO
        if (!permessoRicerca()) return Ostacolo.PERMESSO_NEGATO
        val acceso = try {
            // A missing adapter, or one that throws, counts as switched off.
            adattatore()?.isEnabled == true
        } catch (e: Throwable) {
            false
        }
        return if (acceso) Ostacolo.NESSUNO else Ostacolo.BLUETOOTH_SPENTO
    }

    fun disponibile(): Boolean = perche() == Ostacolo.NESSUNO

    /**
     * Copied under the lock, so callers get a snapshot in first-seen order.
     */
    fun trovati(): List<Trovato> = synchronized(visti) {
        visti.map { (mac, nome) -> Trovato(nome, mac) }
    }

    fun avvia() {
        if (inCorso || !disponibile()) return
        val adesso = SystemClock.elapsedRealtime()
        // Starts are at least 7 s apart. ultimaPartenza is set only after a start succeeds, so 0
        // means none yet.
        if (ultimaPartenza != 0L && adesso - ultimaPartenza < PAUSA_MINIMA_MS) return

        val scanner = try {
            adattatore()?.bluetoothLeScanner
        } catch (e: Throwable) {
            null
        }
        if (scanner == null) {
            EventLog.warn(R.string.log_ricerca_non_parte)
            return
        }

        // La ricerca parte solo se c'è posto sotto il tetto delle ricerche; il rinvio si
        // scrive una volta sola.
        val posto = ContaRicerche.prenota(1, adesso)
        // No slot under the cap means the start is deferred. The wait is logged in seconds, e.g.
        // 3500 ms gives "3.5 s".
        if (posto == null) {
            if (!rimandataScritta) {
                rimandataScritta = true
                val rinviate = ContaRicerche.nellaFinestra(adesso)
                EventLog.data(
                    R.string.log_ricerche_moto_non_partita,
                    rinviate,
                    String.format(Locale.ITALY, "%.1f s", ContaRicerche.attesa(1, adesso) / 1000.0),
                )
            }
            return
        }
        // Cleared so the next deferral is logged again.
        rimandataScritta = false

        val impostazioni = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // Ogni ricerca decide il suo esito: quello della precedente non vale più.
        esitoRicerca = Esito.NON_CERCATO
        val partita = try {
            scanner.startScan(null, impostazioni, richiamo) // senza filtri: vediamo tutto
            true
        } catch (e: Throwable) {
            EventLog.error(R.string.log_ricerca_permesso)
            false
        }
        // Il tentativo si conta anche se la partenza non è riuscita.
        ContaRicerche.partite(posto, SystemClock.elapsedRealtime())
        if (!partita) return

        // Marked as running only once startScan has returned without throwing.
        inCorso = true
        ultimaPartenza = adesso
        EventLog.info(R.string.log_ricerca_avviata)
        // The scan stops itself after 20 s through scadenza.
        orologio.postDelayed(scadenza, DURATA_MS)
    }

    fun ferma() {
        // The timeout is cancelled before the check, so it is dropped even when a failure already
        // cleared inCorso.
        orologio.removeCallbacks(scadenza)
        if (!inCorso) return
        inCorso = false
        val scanner = try {
            adattatore()?.bluetoothLeScanner
        } catch (e: Throwable) {
            null
        }
        if (scanner == null) return
        // Errors while stopping are ignored. The found count is not logged if the scanner is gone.
        try {
            scanner.stopScan(richiamo)
        } catch (e: Throwable) {
        }
        val quanti: Int
        synchronized(visti) { quanti = visti.size }
        EventLog.info(R.string.log_ricerca_finita, quanti)
    }

    fun dimentica() {
        val svuotata = synchronized(visti) {
            // Returns from dimentica itself, so an already empty list triggers no notification.
            if (visti.isEmpty()) return
            visti.clear()
            true
        }
        if (svuotata) onCambiato?.invoke()
    }

    private val scadenza = Runnable {
        // Allo scadere si segna "nessun KOVE" solo se durante la ricerca non se n'è visto nessuno.
        if (inCorso && esitoRicerca == Esito.NON_CERCATO) esitoRicerca = Esito.NESSUN_KOVE
        ferma()
    }

    /**
     * Riceve i risultati della scansione.
     */
    private val richiamo = object : ScanCallback() {
        override fun onScanResult(tipo: Int, risultato: ScanResult?) {
            if (risultato != null) aggiungi(risultato)
        }

        override fun onBatchScanResults(risultati: MutableList<ScanResult>?) {
            risultati?.forEach { aggiungi(it) }
        }

        override fun onScanFailed(codice: Int) {
            // After a failure the scan is not stopped and the timeout is dropped, so esitoRicerca
            // keeps its value.
            inCorso = false
            orologio.removeCallbacks(scadenza)
            EventLog.error(R.string.log_ricerca_fallita)
            EventLog.data(R.string.log_ricerca_codice, codice)
        }
    }

    private fun aggiungi(risultato: ScanResult) {
        val nome = try {
            // The advertised name is preferred over the device name. A result without a non-blank
            // name or an address is skipped.
            risultato.scanRecord?.deviceName?.takeIf { it.isNotBlank() }
                ?: risultato.device?.name?.takeIf { it.isNotBlank() }
        } catch (e: Throwable) {
            null
        } ?: return
        val mac = try {
            risultato.device?.address
        } catch (e: Throwable) {
            null
        } ?: return

        // Un nome con il prefisso KOVE segna la moto come vista.
        if (nome.startsWith(PREFISSO_KOVE, ignoreCase = true)) {
            esitoRicerca = Esito.KOVE_VISTO
        }

        val nuovo: Boolean
        synchronized(visti) {
            // True for a new address or a changed name. Re-inserting a key keeps its first-seen
            // position in the LinkedHashMap.
            nuovo = visti[mac] != nome
            visti[mac] = nome
        }
        // La lista si aggiorna solo per un dispositivo nuovo o con un nome cambiato.
        if (nuovo) orologio.post { onCambiato?.invoke() }
    }

    private fun adattatore(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun permessoRicerca(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED
    }

    companion object {
        const val PREFISSO_KOVE = "CQKY"
        private const val DURATA_MS = 20_000L
        private const val PAUSA_MINIMA_MS = 7_000L

        /**
         * Esito dell'ultima ricerca, condiviso fra tutte le istanze.
         */
        @Volatile
        var esitoRicerca: Esito = Esito.NON_CERCATO
            private set
    }
}

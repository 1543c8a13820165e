/*
 * Tracks which Bluetooth devices are connected to the phone while mirroring runs, and logs each
 * connect and disconnect. avvia resets all session state, registers a receiver for ACL connect and
 * disconnect broadcasts on its own HandlerThread, records devices already connected over GATT,
 * then asks for A2DP, headset and, from API 33, LE Audio proxies, whose listener adds their
 * connected devices. The shared maps and counters are read and written only under the object's
 * lock, while the calls that query Bluetooth services run outside it. Movements go to EventLog
 * with a number per address and a cap on lines; quanti, movimenti, elenco and inAscolto read the
 * state, and ferma undoes avvia.
 */
package it.bradalia.mirror

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

import androidx.core.content.ContextCompat

object ApparecchiBluetooth {
    /**
     * One connected device; daQuando is the elapsedRealtime of its ACL connect, or null when it
     * was found through a proxy or the GATT snapshot at start.
     */
    private class Apparecchio(val indirizzo: String, val nome: String?, val categoria: Int,
        val profili: MutableSet<Int>, val daQuando: Long?)
    // Il momento in cui e' partito l'ascolto: i movimenti di prima non contano.
    private var partitiDa = 0L
    /**
     * Connected devices by address, in first-seen order, which is also the order elenco prints
     * them in.
     */
    private val collegati = LinkedHashMap<String, Apparecchio>()
    // Indirizzi visti arrivare e andare via durante l'ascolto.
    private val arrivati = LinkedHashSet<String>()
    /**
     * Sets count distinct addresses, while collegamenti and scollegamenti count every event: one
     * device connecting twice gives one address in arrivati and collegamenti equal to 2.
     */
    private val andati = LinkedHashSet<String>()
    private var collegamenti = 0
    private var scollegamenti = 0
    @Volatile
    private var acceso = false
    private var app: Context? = null
    private var filo: HandlerThread? = null
    /**
     * Open profile proxies by profile constant, kept so ferma can close them.
     */
    private val proxy = HashMap<Int, BluetoothProfile>()
    // Ogni apparecchio ha il suo numero. Dopo MASSIMO_RIGHE righe nel log si scrivono
    // solo gli apparecchi mai visti prima, al massimo MASSIMO_NUOVI_OLTRE.
    private const val MASSIMO_RIGHE = 30
    private const val MASSIMO_NUOVI_OLTRE = 10
    /**
     * Address to its log number, given in order of first appearance: the first address gets 1, the
     * second 2, and a repeated address keeps its number.
     */
    private val numeri = HashMap<String, Int>()
    private var righeScritte = 0
    private var nuoviOltre = 0
    private val ascoltatore = object : BluetoothProfile.ServiceListener {
        override fun onServiceConnected(profilo: Int, oggetto: BluetoothProfile) {
            // The lock's value is the app context when the proxy has to be closed, or null when it
            // was stored.
            val appPerChiudere = synchronized(this@ApparecchiBluetooth) {
                // The proxy is kept only while listening. Otherwise `appPerChiudere` is set so the proxy
                // can be closed outside the lock.
                if (acceso) proxy[profilo] = oggetto
                if (acceso) null else app
            }
            // Spenti mentre il proxy arrivava: lo chiudiamo e basta.
            if (appPerChiudere != null) {
                runCatching {
                    (appPerChiudere.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                        ?.adapter?.closeProfileProxy(profilo, oggetto)
                }
                return
            }
            // Si legge fuori dal lucchetto e si scrive dentro.
            val letti = runCatching { oggetto.connectedDevices.mapNotNull { leggi(it) } }
                .getOrDefault(emptyList())
            synchronized(this@ApparecchiBluetooth) {
                // ferma may have run while the devices were being read; in that case nothing is
                // recorded.
                if (!acceso) return
                for (l in letti) segna(l, profilo, null)
            }
        }

        override fun onServiceDisconnected(profilo: Int) {}
    }

    private val ricevitore = object : BroadcastReceiver() {
        override fun onReceive(contesto: Context?, messaggio: Intent?) {
            @Suppress("DEPRECATION")
            val grezzo = runCatching {
                messaggio?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            }.getOrNull()
            val istante = SystemClock.elapsedRealtime()
            // Broadcasts without a readable device address are dropped.
            val l = grezzo?.let { leggi(it) } ?: return
            val arrivo = messaggio?.action == BluetoothDevice.ACTION_ACL_CONNECTED
            // Le proxy chiedono ai propri servizi: vanno fatte fuori dal lucchetto.
            val profiliSue = if (arrivo) {
                val copia = synchronized(this@ApparecchiBluetooth) { proxy.toList() }
                copia.filter { (_, p) ->
                    runCatching { p.connectedDevices.any { it.address == l.indirizzo } }
                        .getOrDefault(false)
                }.map { it.first }
            } else emptyList()
            synchronized(this@ApparecchiBluetooth) {
                // I movimenti di prima dell'avvio non contano.
                if (istante < partitiDa) return
                when (messaggio?.action) {
                    BluetoothDevice.ACTION_ACL_CONNECTED -> {
                        collegamenti++
                        arrivati.add(l.indirizzo)
                        segna(l, null, istante)
                        // The profiles are added after segna because segna, for an address already
                        // present, adds only the one profile it receives.
                        for (p in profiliSue) collegati[l.indirizzo]?.profili?.add(p)
                    }
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                        scollegamenti++
                        andati.add(l.indirizzo)
                        collegati.remove(l.indirizzo)
                    }
                }
            }
            // Called after the lock is released because raccontaMovimento takes the lock itself.
            raccontaMovimento(l, arrivo, istante)
        }
    }

    /**
     * Each property is read inside runCatching because the Bluetooth calls can throw, for example
     * without permission. Only a missing address makes the whole result null; a missing class
     * becomes category -1, which prints as "categoria -1".
     */
    private fun leggi(d: BluetoothDevice): Letto? {
        val indirizzo = runCatching { d.address }.getOrNull() ?: return null
        val nome = runCatching { d.name }.getOrNull()
        val categoria = runCatching { d.bluetoothClass?.majorDeviceClass ?: -1 }
            .getOrDefault(-1)
        return Letto(indirizzo, nome, categoria)
    }

    private fun profiliDaChiedere(): List<Int> {
        val profili = mutableListOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET)
        // The LE_AUDIO constant exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) profili.add(BluetoothProfile.LE_AUDIO)
        return profili
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31; below that the answer is always
     * true.
     */
    private fun permesso(contesto: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(contesto,
                Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    fun avvia(context: Context) {
        synchronized(this) {
            // A second avvia while listening changes nothing.
            if (acceso) return
            acceso = true
            partitiDa = SystemClock.elapsedRealtime()
            collegati.clear()
            arrivati.clear()
            andati.clear()
            collegamenti = 0
            scollegamenti = 0
            numeri.clear()
            righeScritte = 0
            nuoviOltre = 0
        }
        // Without the permission the state is already reset and marked as listening, but no
        // receiver, thread or proxy is set up.
        if (!permesso(context)) return
        val app = context.applicationContext
        synchronized(this) { this.app = app }
        // A new thread for each session; the receiver's onReceive runs on it.
        val nuovoFilo = HandlerThread("kove-apparecchi-bt").apply { start() }
        synchronized(this) { filo = nuovoFilo }
        // Prima il ricevitore, poi la foto di chi c'e'.
        runCatching {
            app.registerReceiver(ricevitore, IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            }, null, Handler(nuovoFilo.looper))
        }
        // Chi e' gia' collegato via GATT prima di partire.
        val letti = mutableListOf<Pair<Letto, Int>>()
        runCatching {
            val mgr = app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            if (mgr != null) {
                val profiliGatt = intArrayOf(BluetoothProfile.GATT, BluetoothProfile.GATT_SERVER)
                for (profilo in profiliGatt) {
                    for (d in mgr.getConnectedDevices(profilo)) {
                        leggi(d)?.let { letti.add(it to profilo) }
                    }
                }
            }
        }
        // The GATT devices are recorded only if ferma has not run meanwhile. They get a null time,
        // so elenco reports them as already connected at start.
        synchronized(this) { if (acceso) for ((l, profilo) in letti) segna(l, profilo, null) }
        // Gli altri profili arrivano dall'ascoltatore quando le proxy si presentano.
        val adapter = runCatching {
            (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        }.getOrNull() ?: return
        // Each proxy answers later through ascoltatore.onServiceConnected; a failed request for
        // one profile does not stop the others.
        for (p in profiliDaChiedere()) runCatching { adapter.getProfileProxy(app, ascoltatore, p) }
    }

    fun ferma(context: Context) {
        val chiudere: List<Pair<Int, BluetoothProfile>> = synchronized(this) {
            // The flag is cleared first, so any proxy that arrives later is closed by the listener
            // instead of stored.
            if (!acceso) return
            acceso = false
            val l = proxy.toList()
            proxy.clear()
            l
        }
        val app = context.applicationContext
        // unregisterReceiver throws when the receiver was never registered, for example when avvia
        // stopped for lack of permission.
        runCatching { app.unregisterReceiver(ricevitore) }
        val vecchioFilo = synchronized(this) { filo.also { filo = null } }
        // quitSafely lets messages already queued run before the thread stops; those events find
        // acceso false and are not logged.
        runCatching { vecchioFilo?.quitSafely() }
        val adapter = runCatching {
            (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        }.getOrNull()
        for ((p, proxy) in chiudere) runCatching { adapter?.closeProfileProxy(p, proxy) }
    }

    // Prende il lucchetto da se': va chiamata fuori da esso.
    private fun raccontaMovimento(l: Letto, arrivo: Boolean, quando: Long) {
        val numero: Int
        var troppi = false
        var scrivi = true
        val partenza: Long
        synchronized(this) {
            if (!acceso || quando < partitiDa) return
            val giaVisto = numeri.containsKey(l.indirizzo)
            // The presence check must come before getOrPut, which adds the address.
            numero = numeri.getOrPut(l.indirizzo) { numeri.size + 1 }
            // The first 30 lines are always written; troppi becomes true on the 30th, so the
            // notice about the cap follows that line. After that, a line is written only for an
            // address never numbered before, up to 10 more: a known address is skipped and a new
            // one raises nuoviOltre.
            if (righeScritte < MASSIMO_RIGHE) {
                righeScritte++
                troppi = righeScritte == MASSIMO_RIGHE
            } else {
                scrivi = !giaVisto && nuoviOltre < MASSIMO_NUOVI_OLTRE
                if (scrivi) nuoviOltre++
            }
            // The start time is copied under the lock so the elapsed time is computed against the
            // session that accepted the event.
            partenza = partitiDa
        }
        // This call is made for every movement, even when the text line is skipped.
        ScatolaNera.raro(ScatolaNeraRighe.RA_APPARECCHIO_BT, if (arrivo) 1 else 0, numero)
        if (!scrivi) return
        EventLog.data(
            if (arrivo) R.string.log_bt_apparecchio_collegato else R.string.log_bt_apparecchio_scollegato,
            numero,
            l.nome?.takeIf { it.isNotBlank() } ?: "senza nome",
            l.indirizzo,
            categoriaScritta(l.categoria),
            TocchiScuri.tempo(quando - partenza),
        )
        if (troppi) {
            EventLog.data(R.string.log_bt_apparecchi_troppi, MASSIMO_RIGHE, MASSIMO_NUOVI_OLTRE)
        }
    }

    fun quanti(): Int = synchronized(this) { collegati.size }

    fun movimenti(): Movimenti = synchronized(this) {
        Movimenti(arrivati.size, andati.size, collegamenti, scollegamenti)
    }

    fun inAscolto(): Boolean = synchronized(this) { acceso }

    /**
     * Each device becomes name, address, category, profiles and time separated by commas, and
     * devices are joined by "; ". Profiles are sorted by constant, so a device with A2DP (2) and
     * HEADSET (1) prints as "vivavoce+musica".
     */
    fun elenco(): String = synchronized(this) {
        collegati.values.joinToString("; ") { a ->
            buildList {
                add(a.nome?.takeIf { it.isNotBlank() } ?: "senza nome")
                add(a.indirizzo)
                add(categoriaScritta(a.categoria))
                add(a.profili
                    .sorted()
                    .joinToString("+") { profiloScritto(it) }
                    .ifEmpty { "profilo ignoto" })
                add(a.daQuando?.let {
                    "collegato ${TocchiScuri.tempo(it - partitiDa)} dopo l'avvio del mirroring"
                } ?: "gia' collegato quando il mirroring e' partito")
            }.joinToString(", ")
        }
    }

    // Le grandi categorie di `BluetoothClass.Device.Major`, scritte in chiaro.
    private fun categoriaScritta(c: Int): String = when (c) {
        BluetoothClass.Device.Major.MISC -> "varie"
        BluetoothClass.Device.Major.COMPUTER -> "computer"
        BluetoothClass.Device.Major.PHONE -> "telefono"
        BluetoothClass.Device.Major.NETWORKING -> "rete"
        BluetoothClass.Device.Major.AUDIO_VIDEO -> "audio o video"
        BluetoothClass.Device.Major.PERIPHERAL -> "periferica"
        BluetoothClass.Device.Major.IMAGING -> "immagini"
        BluetoothClass.Device.Major.WEARABLE -> "da indosso"
        BluetoothClass.Device.Major.TOY -> "giocattolo"
        BluetoothClass.Device.Major.HEALTH -> "salute"
        BluetoothClass.Device.Major.UNCATEGORIZED -> "non dichiarata"
        else -> "categoria $c"
    }

    private fun profiloScritto(p: Int): String = when (p) {
        BluetoothProfile.HEADSET -> "vivavoce"
        BluetoothProfile.A2DP -> "musica"
        BluetoothProfile.GATT -> "filo a basso consumo"
        BluetoothProfile.GATT_SERVER -> "filo a basso consumo (noi server)"
        else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && p == BluetoothProfile.LE_AUDIO) "LE Audio"
            else "profilo $p"
    }

    /**
     * The first record of an address keeps its name, category and time; later calls only add a
     * profile. A device first found by a proxy and then seen in an ACL connect therefore keeps a
     * null time.
     */
    private fun segna(l: Letto, profilo: Int?, quando: Long?) {
        val a = collegati[l.indirizzo]
        if (a != null) {
            if (profilo != null) a.profili.add(profilo)
            return
        }
        collegati[l.indirizzo] = Apparecchio(
            l.indirizzo,
            l.nome,
            l.categoria,
            if (profilo != null) mutableSetOf(profilo) else mutableSetOf(),
            quando,
        )
    }

    private class Letto(val indirizzo: String, val nome: String?, val categoria: Int)

    class Movimenti(
        val apparecchiArrivati: Int,
        val apparecchiAndati: Int,
        val collegamenti: Int,
        val scollegamenti: Int,
    )
}

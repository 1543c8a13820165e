package it.bradalia.mirror

import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import java.util.Locale

/**
 * L'ascolto dei sensori delle gomme durante il mirroring: una ricerca Bluetooth LE, sul suo filo,
 * finché SensoriPneumatici li vuole. Ogni annuncio di un sensore va a SensoriPneumatici.
 *
 * La ricerca "coppia" filtra sugli indirizzi delle due ruote; se Android la rifiuta si ripiega
 * su quella "semplice", senza filtro.
 */
internal class SensoriGomme(context: Context) {

    /** Quante volte si è sentito un sensore. */
    class Sensore(var volte: Int = 0)

    /** Quel che un annuncio dice: pressione relativa in psi, gradi Celsius, volt della pila. */
    class Letto(val psi: Double, val gradi: Int, val volt: Double)

    private val app: Context = context.applicationContext ?: context

    /** I tempi del rientro, sul filo principale. */
    internal val orologio = Handler(Looper.getMainLooper())

    /** Il filo delle gomme e chi ci porta il lavoro; null fuori dalla sessione. */
    private var filo: HandlerThread? = null
    @Volatile internal var postino: Handler? = null

    /** Il richiamo della ricerca in corso: quello di una ricerca sostituita non conta più. */
    internal var richiamo: NuovoAscoltoCallback? = null
    internal var inAscolto = false
    internal var inCoppia = false
    internal var fermata = false
    internal var partitaDietro = false
    internal var abbassataDallAudio = false
    internal var fallimenti = 0

    /** Gli indirizzi su cui filtra la ricerca in corso. */
    private var filtrati: List<String> = emptyList()
    private val sensori = HashMap<String, Sensore>()
    private val rientroRinviato = RientroRinviato(this)
    private val rimandata = Runnable { rivedi() }

    /** All'inizio della sessione: il filo, e la ricerca se serve. */
    fun avvia() {
        val nuovo = HandlerThread("gomme").also { it.start() }
        synchronized(this) {
            filo = nuovo
            postino = Handler(nuovo.looper)
            fermata = false
        }
        aFilo { rivedi() }
    }

    /** Alla fine della sessione: ferma la ricerca per sempre, scrive il riepilogo e chiude il filo. */
    fun ferma() {
        orologio.removeCallbacks(rientroRinviato)
        val (p, f) = synchronized(this) {
            fermata = true
            (postino to filo).also { postino = null; filo = null }
        }
        p?.post {
            p.removeCallbacks(rimandata)
            spegni()
            riepiloga()
            f?.quitSafely()
        }
    }

    /** Cambiate le impostazioni del plugin o il Bluetooth: accende o spegne la ricerca. */
    fun ricontrolla() = aFilo { rivedi() }

    /** La nostra schermata è tornata davanti: una ricerca partita dietro si rifà. */
    fun rientro() {
        orologio.removeCallbacks(rientroRinviato)
        orologio.post(rientroRinviato)
    }

    /** Fa [azione] sul filo delle gomme; senza filo non si fa. */
    internal fun aFilo(azione: () -> Unit) {
        postino?.post(azione)
    }

    /** Un annuncio: se è di un sensore lo si conta e la lettura va a SensoriPneumatici. */
    internal fun sentito(r: ScanResult) {
        val indirizzo = r.device?.address ?: return
        val scan = r.scanRecord ?: return
        if (!eUnSensore(indirizzo, scan.deviceName, scan.serviceUuids?.map { it.uuid.toString() } ?: emptyList())) return
        val dati = scan.bytes ?: return
        val letto = leggi(dati) ?: return
        synchronized(this) {
            sensori.getOrPut(indirizzo.uppercase(Locale.ROOT)) { Sensore() }.volte++
        }
        SensoriPneumatici.sensoreSentito(indirizzo, letto.psi, letto.gradi, letto.volt)
    }

    /** La ricerca coppia è stata rifiutata: si passa a quella semplice. Si chiama col lucchetto. */
    internal fun coppiaFallita(codice: Int) {
        inAscolto = false
        aFilo {
            EventLog.data(R.string.log_sensori_coppia_rifiutata, codice)
            if (!fermata) accendi(semplice = true)
        }
    }

    /** La ricerca è caduta: il riquadro lo mostra. Si chiama col lucchetto. */
    internal fun segnaFerma() {
        inAscolto = false
        SensoriPneumatici.ricercaFerma = true
    }

    /** La nostra app è in primo piano. */
    internal fun davanti(): Boolean = runCatching {
        val io = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(io)
        io.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }.getOrDefault(false)

    /** Rifà davanti la ricerca partita dietro o abbassata dall'audio. Sul filo. */
    internal fun rifaiAlRientroSulFilo() {
        val perche = synchronized(this) {
            if (fermata || !inAscolto) return
            if (abbassataDallAudio) R.string.log_sensori_rifatta_dopo_audio_rientro
            else R.string.log_sensori_rifatta_davanti_rientro
        }
        EventLog.data(perche)
        accendi(semplice = false)
    }

    /** Accende, rifà o spegne la ricerca come vuole SensoriPneumatici adesso. Sul filo. */
    private fun rivedi() {
        if (fermata) return
        if (!SensoriPneumatici.serve()) { spegni(); return }
        val spento = bluetoothDelTelefonoSpento(app)
        if (spento && !SensoriPneumatici.bluetoothSpento) EventLog.data(R.string.log_sensori_bluetooth_spento)
        SensoriPneumatici.bluetoothSpento = spento
        if (spento) { spegni(); return }
        // Rifatta se è cambiato l'abbinamento su cui filtra.
        if (!inAscolto || (inCoppia && filtrati != indirizziDelleRuote())) accendi(semplice = false)
    }

    private fun indirizziDelleRuote(): List<String> = SensoriPneumatici.Ruota.values()
        .mapNotNull { SensoriPneumatici.indirizzoDi(it) }

    /** Fa partire la ricerca, al posto di quella di prima. Sul filo. */
    private fun accendi(semplice: Boolean) {
        postino?.removeCallbacks(rimandata)
        val prima = SystemClock.elapsedRealtime()
        val posto = ContaRicerche.prenota(1, prima)
        if (posto == null) {
            // Troppe partenze di fila: si riprova quando ContaRicerche libera un posto.
            val tra = ContaRicerche.attesa(1, prima)
            EventLog.data(R.string.log_ricerche_rimandata, EventLog.Res(R.string.log_ricerche_sensori),
                String.format(Locale.ITALY, "%.1f s", tra / 1000.0), ContaRicerche.nellaFinestra(prima))
            postino?.postDelayed(rimandata, tra)
            return
        }
        spegni()
        val scanner = scanner()
        if (scanner == null) ContaRicerche.restituisci(posto)
        val indirizzi = if (semplice) emptyList() else indirizziDelleRuote()
        val filtri = if (semplice) null else indirizzi.map { ScanFilter.Builder().setDeviceAddress(it).build() }
        val nuovo = NuovoAscoltoCallback(this)
        val impostazioni = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // startScan può lanciare, per esempio senza permesso: la ricerca allora non è partita.
        val partita = scanner != null && runCatching { scanner.startScan(filtri, impostazioni, nuovo) }.isSuccess
        if (scanner != null) ContaRicerche.partite(posto, SystemClock.elapsedRealtime())
        synchronized(this) {
            richiamo = nuovo
            inCoppia = !semplice
            filtrati = indirizzi
            if (partita) {
                inAscolto = true
                SensoriPneumatici.ricercaFerma = false
                partitaDietro = !davanti()
                abbassataDallAudio = audioCollegato()
            } else segnaFerma()
        }
        when {
            !partita -> EventLog.data(R.string.log_sensori_non_parte)
            semplice -> EventLog.data(R.string.log_sensori_partita_semplice)
            else -> EventLog.data(R.string.log_sensori_partita_coppia, indirizzi.joinToString())
        }
    }

    /** Ferma la ricerca in corso, se c'è. Sul filo. */
    private fun spegni() {
        val vecchio = synchronized(this) {
            inAscolto = false
            richiamo.also { richiamo = null }
        } ?: return
        runCatching { scanner()?.stopScan(vecchio) }
    }

    /** I sensori sentiti nella sessione, il più sentito per primo. */
    private fun riepiloga() {
        val elenco = synchronized(this) {
            sensori.entries.sortedWith(VolteDecrescenti()).map { "${it.key} ×${it.value.volte}" }
        }
        if (elenco.isEmpty()) EventLog.data(R.string.log_sensori_riepilogo_nessuno, fallimenti)
        else EventLog.data(R.string.log_sensori_riepilogo, elenco.size,
            elenco.take(SENSORI_NEL_RIEPILOGO).joinToString(), fallimenti)
    }

    private fun adattatore(): BluetoothAdapter? =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun scanner(): BluetoothLeScanner? = runCatching { adattatore()?.bluetoothLeScanner }.getOrNull()

    /** Con l'audio Bluetooth collegato Android rallenta la ricerca LE. */
    private fun audioCollegato(): Boolean = runCatching {
        adattatore()?.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
    }.getOrDefault(false)

    companion object {
        /**
         * I sensori sono quelli BLE a valvola descritti in github.com/andi38/TPMS (README,
         * "Bluetooth BLE"): nome "BR", servizio a 16 bit 0x27A5 e 7 byte di dati del
         * produttore (tipo 0xFF, senza codice del produttore) SS BB TT PPPP CCCC:
         * SS segnali, BB pila in decimi di volt, TT gradi Celsius, PPPP pressione assoluta in
         * decimi di psi (big endian), CCCC somma di controllo, di algoritmo ignoto e non letta.
         * La pressione relativa è l'assoluta meno 14,5 psi: 0x0105 = 26,1 psi vale 11,6 psi.
         * Nei segnali i due bit bassi dicono la pressione che cambia (bit 1: cala).
         */
        private const val UUID_SENSORE = "000027a5-0000-1000-8000-00805f9b34fb"
        private const val NOME_SENSORE = "BR"
        private const val TIPO_PRODUTTORE = 0xFF
        private const val LUNGHI_DATI = 7
        private const val DECIMI_DI_PSI_ATMOSFERA = 145

        /** Quanti sensori si nominano nel riepilogo. */
        private const val SENSORI_NEL_RIEPILOGO = 4

        /** Un annuncio è di un sensore se ne ha il servizio o il nome; l'indirizzo non lo dice. */
        @Suppress("UNUSED_PARAMETER")
        fun eUnSensore(indirizzo: String, nome: String?, uuids: List<String>): Boolean =
            uuids.any { it.equals(UUID_SENSORE, ignoreCase = true) } || nome == NOME_SENSORE

        /** I 7 byte dei dati del produttore, cercati fra le strutture [lunghezza][tipo][dati] dell'annuncio. */
        private fun datiDelSensore(annuncio: ByteArray): ByteArray? {
            var i = 0
            while (i < annuncio.size) {
                val lunghezza = annuncio[i].toInt() and 0xFF
                // Una lunghezza 0 chiude l'annuncio (il resto è riempitivo).
                if (lunghezza == 0 || i + lunghezza >= annuncio.size) return null
                if ((annuncio[i + 1].toInt() and 0xFF) == TIPO_PRODUTTORE && lunghezza == LUNGHI_DATI + 1)
                    return annuncio.copyOfRange(i + 2, i + 2 + LUNGHI_DATI)
                i += lunghezza + 1
            }
            return null
        }

        /** Pressione, temperatura e pila da un annuncio intero; null se non è di un sensore. */
        fun leggi(annuncio: ByteArray): Letto? {
            val d = datiDelSensore(annuncio) ?: return null
            val decimiDiPsi = (d[3].toInt() and 0xFF) shl 8 or (d[4].toInt() and 0xFF)
            // TT con segno: i sensori misurano anche sotto zero.
            return Letto((decimiDiPsi - DECIMI_DI_PSI_ATMOSFERA) / 10.0, d[2].toInt(), (d[1].toInt() and 0xFF) / 10.0)
        }

        /** Il byte dei segnali in esadecimale (es. "28"); null se l'annuncio non è di un sensore. */
        fun segnaliDi(annuncio: ByteArray): String? =
            datiDelSensore(annuncio)?.let { String.format(Locale.ROOT, "%02x", it[0].toInt() and 0xFF) }
    }
}

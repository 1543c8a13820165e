package it.bradalia.mirror

/**
 * Anello di eventi a dimensione fissa. Gli array sono preallocati e dentro ci si scrive
 * l'ora, il tipo, tre numeri e i dati binari: scrivere non alloca.
 *
 * Chi legge lo fa da una copia, fatta con [copia].
 */
class AnelloEventi(val posti: Int, val byteMassimi: Int) {

    init {
        // With one slot the cut-off in copia would always drop the only event, so a copy could
        // never hold anything.
        require(posti > 1) { "un anello vuole almeno due posti" }
        require(byteMassimi >= 0)
    }

    /** Dà l'ora per [scriviAdessoInsieme]. */
    fun interface Orologio {
        fun adesso(): Long
    }

    /**
     * Un evento copiato dall'anello. [pacchetto] è VUOTO quando non c'erano dati.
     */
    class Evento(
        val numero: Long,
        val us: Long,
        val tipo: Int,
        val a: Int,
        val b: Int,
        val c: Int,
        val pacchetto: ByteArray
    )

    /**
     * Gli eventi copiati, con i limiti della parte dell'anello ancora valida.
     */
    class Copia(
        val eventi: List<Evento>,
        /** L'ora del più vecchio evento valido, 0 se non ce n'è. */
        val piuVecchioUs: Long,
        /** Eventi più vecchi sono andati persi. */
        val persiPrima: Boolean,
        /** Dal numero d'evento [validoDa] in poi la storia è intatta. */
        val validoDa: Long,
        /** Fino a qui. */
        val finoA: Long
    )

    /** Scrive un evento senza serratura; i dati oltre [byteMassimi] si perdono. */
    fun scrivi(
        us: Long,
        tipo: Int,
        a: Int = 0,
        b: Int = 0,
        c: Int = 0,
        dati: ByteArray? = null,
        da: Int = 0,
        quanti: Int = 0
    ) {
        val num = scritti
        val pos = (num % posti).toInt()
        tempi[pos] = us
        tipi[pos] = tipo
        primi[pos] = a
        secondi[pos] = b
        terzi[pos] = c
        var lunghezza = 0
        if (dati != null && byteMassimi != 0) {
            // Clamped by the request, the slot size and the bytes left after da: with byteMassimi
            // 16, 20 bytes, da 8 and quanti 20, 12 bytes are kept. quanti defaults to 0, so
            // passing dati alone stores nothing.
            lunghezza = minOf(quanti, minOf(byteMassimi, dati.size - da)).coerceAtLeast(0)
        }
        if (lunghezza > 0 && dati != null) System.arraycopy(dati, da, pacchetti, pos * byteMassimi, lunghezza)
        lunghezze[pos] = lunghezza
        /**
         * scritti advances only after the slot is filled, and being volatile it publishes that
         * slot to a reader that reads it.
         */
        scritti = num + 1
    }

    /** Come [scrivi], sotto la serratura dell'anello. */
    @Synchronized
    fun scriviInsieme(
        us: Long,
        tipo: Int,
        a: Int = 0,
        b: Int = 0,
        c: Int = 0,
        dati: ByteArray? = null,
        da: Int = 0,
        quanti: Int = 0
    ) {
        scrivi(us, tipo, a, b, c, dati, da, quanti)
    }

    /**
     * Prende l'ora *dentro* la serratura e scrive; restituisce l'ora usata.
     */
    @Synchronized
    fun scriviAdessoInsieme(
        orologio: Orologio,
        tipo: Int,
        a: Int = 0,
        b: Int = 0,
        c: Int = 0,
        dati: ByteArray? = null,
        da: Int = 0,
        quanti: Int = 0
    ): Long {
        // The time is read under the lock, so among these callers times follow the write order.
        val t = orologio.adesso()
        scrivi(t, tipo, a, b, c, dati, da, quanti)
        return t
    }

    /**
     * Copia gli eventi validi con l'ora fra [daUs] e [aUs], dal più vecchio al più recente.
     */
    fun copia(daUs: Long, aUs: Long): Copia {
        val n = scritti
        val primo = maxOf(0, n - posti)
        val quanti = (n - primo).toInt()
        val tt = LongArray(quanti)
        val tp = IntArray(quanti)
        val a1 = IntArray(quanti)
        val a2 = IntArray(quanti)
        val a3 = IntArray(quanti)
        val pacchettiLetti = arrayOfNulls<ByteArray>(quanti)
        for (i in 0 until quanti) {
            val pos = ((i + primo) % posti).toInt()
            tt[i] = tempi[pos]; tp[i] = tipi[pos]
            a1[i] = primi[pos]; a2[i] = secondi[pos]; a3[i] = terzi[pos]
            val ln = lunghezze[pos].coerceIn(0, byteMassimi)
            pacchettiLetti[i] = if (ln == 0) VUOTO else pacchetti.copyOfRange(pos * byteMassimi, pos * byteMassimi + ln)
        }
        // si rilegge [scritti]: i posti che uno scrittore può aver sovrascritto durante la copia non valgono
        val ritaglio = maxOf(primo, scritti - posti + 1L)
        val eventi = ArrayList<Evento>()

        var piuVecchio = 0L
        for (i in 0 until quanti) {
            val numero = primo + i
            // With posti 4 and scritti 10 at both reads, events 6..9 are copied but only 7..9
            // kept, since slot 6 is where event 10 gets written.
            if (numero < ritaglio) continue
            // Taken before the time filter, so it can be the time of an event outside daUs..aUs.
            if (piuVecchio == 0L) piuVecchio = tt[i]
            if (tt[i] < daUs || tt[i] > aUs) continue
            // Not null: every index was filled in the first loop.
            eventi.add(Evento(numero, tt[i], tp[i], a1[i], a2[i], a3[i], pacchettiLetti[i]!!))
        }
        // persiPrima is true once the cut-off passes event 0: with posti 4 it is already true
        // after four writes.
        return Copia(eventi, piuVecchio, ritaglio > 0, ritaglio, n)
    }

    /**
     * Only the count is reset; the old slots keep their data but copia no longer reaches them.
     */
    @Synchronized
    fun svuota() { scritti = 0 }

    @Volatile var scritti = 0L
        private set

    private val tempi = LongArray(posti)
    private val tipi = IntArray(posti)
    private val primi = IntArray(posti)
    private val secondi = IntArray(posti)
    private val terzi = IntArray(posti)
    private val lunghezze = IntArray(posti)
    private val pacchetti = ByteArray(posti * byteMassimi)

    private companion object {
        val VUOTO = ByteArray(0)
    }
}

/*
 * Limits searches to five within a sliding 31-second window. prenota reserves slots stamped with
 * the current time, or returns null if they would exceed the limit. partite restamps them when the
 * search starts, restituisci frees them, and attesa says how long to wait until a request would
 * fit.
 */
package it.bradalia.mirror

object ContaRicerche {

    const val FINESTRA_MS = 31_000L

    const val MARGINE_MS = 1_000L

    const val LIMITE = 5

    class Voce(internal var ora: Long)

    class Posto(internal val voci: List<Voce>)

    private val voci = ArrayList<Voce>()

    @Synchronized
    fun prenota(quante: Int, adesso: Long): Posto? {
        pulisci(adesso)
        if (voci.size + quante > LIMITE) return null
        val nuovi = List(quante) { Voce(adesso) }
        voci.addAll(nuovi)
        return Posto(nuovi)
    }

    @Synchronized
    fun attesa(quante: Int, adesso: Long): Long {
        pulisci(adesso)
        // e.g. with five entries and quante 2 the two oldest must expire, so the wait runs until
        // the second-oldest time plus the window, and is at least 1 ms.
        val daScadere = voci.size + quante - LIMITE
        if (daScadere <= 0) return 0
        if (daScadere > voci.size) return FINESTRA_MS
        val orari = voci.map { it.ora }.sorted()
        val ultima = orari[daScadere - 1]
        return (ultima + FINESTRA_MS - adesso).coerceAtLeast(1L)
    }

    @Synchronized
    fun nellaFinestra(adesso: Long): Int {
        pulisci(adesso)
        return voci.size
    }

    @Synchronized
    fun partite(posto: Posto, adesso: Long) {
        for (voce in posto.voci) voce.ora = adesso
    }

    @Synchronized
    fun restituisci(posto: Posto) {
        val daTogliere = posto.voci.toSet()
        voci.removeAll { it in daTogliere }
    }

    @Synchronized
    fun dimentica() = voci.clear()

    private fun pulisci(adesso: Long) = voci.removeAll { adesso - it.ora >= FINESTRA_MS }
}

package it.bradalia.mirror

/**
 * Le regole dell'incastro specchio→display, in un posto solo.
 *
 * Il taglio stringe la misura naturale del fotogramma, l'allargamento la
 * riporta verso la larghezza piena del fotogramma e il margine riduce la
 * misura finale di una percentuale.
 */
object Inquadrature {

    /** Quanta parte dell'altezza del fotogramma specchio resta visibile. */
    const val FRAZIONE_VISIBILE = 0.77

    /** Taglio massimo, in %. */
    const val TAGLIO_MAX = 20

    const val ALLARGAMENTO_MAX = 20

    /** Margine massimo, in %: riduce larghezza e altezza finali. */
    const val MARGINE_MAX = 15

    /**
     * L'inquadratura per taglio, allargamento e margine: misura finale,
     * frazione tagliata per lato, misura dell'ingresso, scarto percentuale
     * dalla base e fattore rispetto alla misura naturale.
     */
    fun calcola(
        larghezzaFotogramma: Int = Formato.LARGHEZZA, altezzaFotogramma: Int = Formato.ALTEZZA,
        larghezzaSchermo: Int, altezzaSchermo: Int,
        taglio: Int, allargamento: Int, margine: Int = 0,
    ): Inquadratura {
        val t = taglio.coerceIn(0, TAGLIO_MAX)
        val a = allargamento.coerceIn(0, ALLARGAMENTO_MAX)
        val m = margine.coerceIn(0, MARGINE_MAX)
        val (baseW, baseH) = base(larghezzaFotogramma, altezzaFotogramma, larghezzaSchermo, altezzaSchermo)
        val naturale = naturale(baseW, larghezzaFotogramma, t)
        val taglioLato = if (naturale <= baseW) 0f
        else ((1.0 - baseW.toDouble() / naturale) / 2.0).toFloat()
        val misura = pari(
            (naturale + (larghezzaFotogramma - naturale).toLong() * a / ALLARGAMENTO_MAX)
                .toInt()
                .coerceIn(naturale, larghezzaFotogramma)
        )
        val larghezza = if (m == 0) misura else pari((misura.toLong() * (100 - m) / 100).toInt())
        val altezza = if (m != 0) pari((baseH.toLong() * (100 - m) / 100).toInt()) else baseH
        val (inW, inH) = misuraIngresso(larghezzaFotogramma, larghezzaSchermo, altezzaSchermo)
        return Inquadratura(
            larghezza, altezza, taglioLato, inW, inH,
            ((larghezza - baseW) * 100.0 / baseW).toInt(),
            if (m == 0) misura.toFloat() / naturale else larghezza / (naturale * (100 - m) / 100f),
        )
    }

    /**
     * La misura dell'ingresso: la larghezza del fotogramma e l'altezza in
     * proporzione allo schermo, entrambe allineate a 2.
     */
    fun misuraIngresso(
        larghezzaFotogramma: Int = Formato.LARGHEZZA,
        larghezzaSchermo: Int, altezzaSchermo: Int,
    ): Pair<Int, Int> {
        val inW = pari(larghezzaFotogramma)
        val inH = pari((inW.toLong() * altezzaSchermo / larghezzaSchermo).toInt())
        return inW to inH
    }

    /** Il taglio più alto per cui la larghezza naturale resta sotto quella del fotogramma. */
    fun taglioMax(
        larghezzaFotogramma: Int = Formato.LARGHEZZA, altezzaFotogramma: Int = Formato.ALTEZZA,
        larghezzaSchermo: Int, altezzaSchermo: Int,
    ): Int {
        val (baseW, _) = base(larghezzaFotogramma, altezzaFotogramma, larghezzaSchermo, altezzaSchermo)
        for (t in TAGLIO_MAX downTo 1) {
            val nat = naturale(baseW, larghezzaFotogramma, t)
            if (nat < larghezzaFotogramma) return t
        }
        return 0
    }

    /** Altezza visibile: la frazione [FRAZIONE_VISIBILE] del fotogramma, allineata a 2. */
    fun altezzaVisibile(altezzaFotogramma: Int = Formato.ALTEZZA): Int {
        return pari((altezzaFotogramma * FRAZIONE_VISIBILE).toInt())
    }

    /** Base in proporzione allo schermo, stretta alla larghezza del fotogramma se la supera. */
    private fun base(
        larghezzaFotogramma: Int, altezzaFotogramma: Int,
        larghezzaSchermo: Int, altezzaSchermo: Int,
    ): Pair<Int, Int> {
        var baseH = altezzaVisibile(altezzaFotogramma)
        var baseW = pari((baseH.toLong() * larghezzaSchermo / altezzaSchermo).toInt())
        if (baseW > larghezzaFotogramma) {
            baseW = pari(larghezzaFotogramma)
            baseH = pari((baseW.toLong() * altezzaSchermo / larghezzaSchermo).toInt())
                .coerceAtMost(baseH)
        }
        return baseW to baseH
    }

    private fun naturale(baseW: Int, larghezzaFotogramma: Int, t: Int): Int =
        pari((baseW * 100L / (100 - t * 2)).toInt().coerceIn(baseW, larghezzaFotogramma))

    /** Arrotonda al pari inferiore, con un minimo di 160. */
    private fun pari(v: Int) = (v / 2 * 2).coerceAtLeast(160)
}

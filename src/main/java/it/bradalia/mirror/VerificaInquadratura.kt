package it.bradalia.mirror

/**
 * La verifica dell'inquadratura: confronta le dimensioni chieste con quelle vere.
 */
object VerificaInquadratura {

    /**
     * Quanto abbiamo chiesto e quanto abbiamo avuto davvero.
     *
     * @property chiestaLarghezza larghezza chiesta
     * @property chiestaAltezza altezza chiesta
     * @property veraLarghezza larghezza vera
     * @property veraAltezza altezza vera
     */
    data class Misura(
        val chiestaLarghezza: Int,
        val chiestaAltezza: Int,
        val veraLarghezza: Int,
        val veraAltezza: Int
    ) {
        /**
         * True only when both width and height match exactly.
         */
        val combacia: Boolean
            get() = veraLarghezza == chiestaLarghezza && veraAltezza == chiestaAltezza
    }

    /** Fotogrammi contati dopo la regolazione. < 0: nessuna. */
    @Volatile var fotogrammiDopoRegolazione = -1

    @Volatile var misura: Misura? = null

    /**
     * Returns to the unset state: no measurement, and -1 meaning no adjustment.
     */
    fun dimentica() {
        misura = null
        fotogrammiDopoRegolazione = -1
    }
}

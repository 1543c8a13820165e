package it.bradalia.mirror

/**
 * Dove si trova l'inquadratura nello schermo, e se si vede davvero.
 */
object ZonaRipresa {

    /** Diventa vero appena l'inquadratura risulta non visibile, fino a [dimentica]. */
    @Volatile var unaSolaApp = false
        private set

    @Volatile var larghezza = 0
        private set

    @Volatile var altezza = 0
        private set

    @Volatile var visibile = true
        private set

    /**
     * After dimentica both values are 0 until the next measurement.
     */
    fun misurata(larghezza: Int, altezza: Int) {
        this.larghezza = larghezza
        this.altezza = altezza
    }

    fun visibilita(visibile: Boolean) {
        // Once the framing is reported not visible, the flag stays true even after it becomes
        // visible again. Only dimentica clears it.
        if (!visibile) unaSolaApp = true
        this.visibile = visibile
    }

    fun dimentica() {
        unaSolaApp = false
        larghezza = 0
        altezza = 0
        visibile = true
    }
}

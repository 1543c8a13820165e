package it.bradalia.mirror

import android.content.Context

/** Il modello della moto dell'utente. */
object ModelloMoto {
    /**
     * etichetta is a string resource id, not text.
     */
    data class Voce(val codice: String, val etichetta: Int)

    val SCELTE = listOf(
        Voce("800x_pro_2024", R.string.modello_800x_pro_2024),
        Voce("800x_pro_plus_2025", R.string.modello_800x_pro_plus_2025),
        Voce("800x_rally_plus_2025", R.string.modello_800x_rally_plus_2025),
        Voce("800x_pro_plus_2026", R.string.modello_800x_pro_plus_2026),
        Voce("800gt_plus_2026", R.string.modello_800gt_plus_2026),
        Voce("800x_rally_plus_2026", R.string.modello_800x_rally_plus_2026),
        Voce("non_lo_so", R.string.modello_non_lo_so),
    )
    /**
     * Must match the code of the last entry in SCELTE. codice() returns it as a real choice, while
     * manca() still counts it as missing.
     */
    const val NON_LO_SO = "non_lo_so"

    /** Il modello scelto, o null se non ha ancora scelto. */
    fun codice(context: Context): String? =
        Preferenze.di(context).getString(Preferenze.MODELLO_MOTO, null)
            ?.takeIf { letto -> SCELTE.any { it.codice == letto } }

    /**
     * Any string is stored as given. Later, codice() returns null for a code that is not in
     * SCELTE.
     */
    fun scegli(context: Context, codice: String) {
        Preferenze.di(context).edit().putString(Preferenze.MODELLO_MOTO, codice).apply()
    }

    /** Vero se il modello non è stato scelto o è stato scelto "non lo so". */
    fun manca(context: Context): Boolean = codice(context).let { it == null || it == NON_LO_SO }

    /**
     * Null when the code is not in SCELTE.
     */
    fun etichetta(context: Context, codice: String): String? =
        SCELTE.firstOrNull { it.codice == codice }?.let { context.getString(it.etichetta) }
}

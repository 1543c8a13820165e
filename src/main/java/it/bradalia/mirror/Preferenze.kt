/*
 * Names the single private SharedPreferences file and the keys stored in it, and reads a few
 * numeric values back with limits applied. Callers such as ModelloMoto and TrascinamentoCursori
 * reach the file through di. ripulisciVecchie deletes keys that are no longer read.
 */
package it.bradalia.mirror

import android.content.Context
import android.content.SharedPreferences

/**
 * Il file delle preferenze, le sue chiavi e i valori letti con i loro limiti.
 */
object Preferenze {
    /**
     * Renaming this opens a different file, so every stored value would read as its default.
     */
    const val FILE = "kove_forum_mirror"

    /** Il taglio. 0–20. */
    const val TAGLIO = "taglio"

    /** Quanto ha allargato. 0–20. */
    const val ALLARGAMENTO = "allargamento"

    /** Il margine. 0–15. */
    const val MARGINE = "margine"

    /** A che altezza sta la cornice dei cursori, dall'alto dello schermo, in pixel. */
    const val ICONA_Y = "icona_y"

    /** La scala del widget. */
    const val WIDGET_SCALA = "widget_scala"

    /**
     * These are the bounds and step used by scalaWidget. Stored WIDGET_SCALA values outside them
     * are never returned as they are.
     */
    const val SCALA_WIDGET_MIN = 70
    const val SCALA_WIDGET_MAX = 180
    const val SCALA_WIDGET_PASSO = 10

    const val PLUGIN_IMPOSTAZIONI_APERTE = "plugin_impostazioni_aperte"

    const val BUIO_IN_CORSO = "buio_in_corso"

    const val STIRAMENTO_DEGLI_STACCHI = "stiramento_degli_stacchi"
    const val NOME_CRUSCOTTO = "nome_cruscotto"
    const val MAC_CRUSCOTTO = "mac_cruscotto"

    /**
     * Read and written by ModelloMoto. A stored code that is not in its SCELTE list reads as null.
     */
    const val MODELLO_MOTO = "modello_moto"

    const val PERMESSI_PRESENTATI = "permessi_presentati"
    const val PERMESSO_NOTIFICHE_VISTO      = "permesso_notifiche_visto"
    const val PERMESSO_BLUETOOTH_VISTO       = "permesso_bluetooth_visto"
    const val PERMESSO_OVERLAY_VISTO         = "permesso_overlay_visto"

    /**
     * The key is built from the last dot-separated segment, so android.permission.CAMERA maps to
     * permesso_rifiutato_CAMERA. A name without a dot is used whole.
     */
    fun permessoRifiutato(permesso: String): String =
        "permesso_rifiutato_" + permesso.substringAfterLast('.')

    const val RETE_MOTO_A_POSTO = "rete_moto_a_posto"
    const val RETE_BUCATA = "rete_bucata"

    const val RETE_TOLTA_QUANDO = "rete_tolta_quando"
    const val RETE_TOLTA_CONTA = "rete_tolta_conta"

    const val AVVISO_VEL_ATTIVO = "avviso_vel_attivo"
    const val AVVISO_VEL_MIGLIA = "avviso_vel_miglia"
    const val AVVISO_VEL_SOGLIA = "avviso_vel_soglia"

    const val AUTONOMIA_KM = "autonomia_km"
    const val AUTONOMIA_AL_KM = "autonomia_al_km"

    const val BENZINA_TACCHE = "benzina_tacche"
    const val BENZINA_X = "benzina_x"
    const val BENZINA_Y = "benzina_y"
    const val BENZINA_Y_PRIMA_DELLA_SCALA = "benzina_y_prima_della_scala"
    const val BENZINA_AL_KM = "benzina_al_km"
    const val BENZINA_MEMORIA_MOTO = "benzina_memoria_moto"
    const val BENZINA_MIGLIA = "benzina_miglia"

    const val GIORNO_DEL_REGISTRO = "giorno_del_registro"
    const val SESSIONI_DEL_REGISTRO = "sessioni_del_registro"
    const val VERSIONE_DEL_REGISTRO = "versione_del_registro"
    const val GOMME_ANT_TEMP = "gomme_ant_temp"
    const val GOMME_POST_TEMP = "gomme_post_temp"
    const val GOMME_ANT_MAX = "gomme_ant_max"
    const val GOMME_ANT_MIN = "gomme_ant_min"
    const val GOMME_POST_MAX = "gomme_post_max"
    const val GOMME_POST_MIN = "gomme_post_min"
    const val GOMME_BATTERIA_ANT = "gomme_batteria_ant"
    const val GOMME_BATTERIA_POST = "gomme_batteria_post"

    const val GOMME_BAR = "gomme_bar"
    const val GOMME_ABB_ANT = "gomme_abb_ant"
    const val GOMME_ABB_POST = "gomme_abb_post"
    const val GOMME_ABB_MOTO = "gomme_abb_moto"

    const val GOMME_DISPLAY_ANT = "gomme_display_ant"
    const val GOMME_DISPLAY_POST = "gomme_display_post"
    const val GOMME_DISPLAY_MOTO = "gomme_display_moto"

    const val GOMME_CELSIUS = "gomme_celsius"
    const val GOMME_X = "gomme_x"
    const val GOMME_Y = "gomme_y"
    const val GOMME_Y_PRIMA_DELLA_SCALA = "gomme_y_prima_della_scala"
    const val GOMME_POSIZIONE_RIFIUTATA = "gomme_posizione_rifiutata"

    const val AGG_RINVIATA = "agg_rinviata"
    const val AGG_RINVIATA_QUANDO = "agg_rinviata_quando"

    const val AGG_BANNER_NASCOSTO = "agg_banner_nascosto"
    const val AGG_VERSIONE  = "agg_versione"
    const val AGG_URL       = "agg_url"
    const val AGG_MINIMA    = "agg_minima"
    const val AGG_NOVITA    = "agg_novita"

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    fun di(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A missing key reads as 0, and a stored value outside 0 to the Inquadrature maximum is
     * clamped rather than rejected. The next two readers work the same way.
     */
    fun taglio(context: Context): Int =
        di(context).getInt(TAGLIO, 0).coerceIn(0, Inquadrature.TAGLIO_MAX)

    fun allargamento(context: Context): Int =
        di(context).getInt(ALLARGAMENTO, 0).coerceIn(0, Inquadrature.ALLARGAMENTO_MAX)

    fun margine(context: Context): Int =
        di(context).getInt(MARGINE, 0).coerceIn(0, Inquadrature.MARGINE_MAX)

    /**
     * La scala del widget, tenuta tra il minimo e il massimo e arrotondata in giù al passo.
     */
    fun scalaWidget(context: Context): Int {
        // A missing key falls back to the minimum, 70.
        val scala = di(context).getInt(WIDGET_SCALA, SCALA_WIDGET_MIN)
            .coerceIn(SCALA_WIDGET_MIN, SCALA_WIDGET_MAX)
        // Rounds down to a multiple of the step counted from the minimum: 137 gives 137 − 67 % 10
        // = 130, while 180 stays 180.
        return scala - (scala - SCALA_WIDGET_MIN) % SCALA_WIDGET_PASSO
    }

    /** Toglie le chiavi non più usate, se ci sono ancora. */
    fun ripulisciVecchie(context: Context) {
        val p = di(context)
        // Only names actually present pass the filter, so a second run finds nothing.
        val vecchie = listOf(
            "margine_orizzontale", "margine_verticale", "risoluzione", "formato_migrato",
            "ingrandimento", "allarga",
            "contributo_prova_da_segnalare", "contributo_prova_segnalata",
        ).filter(p::contains)
        // Skips opening an editor when there is nothing to remove.
        if (vecchie.isEmpty()) return
        // All removals go into one editor, and apply writes them asynchronously.
        p.edit().apply { vecchie.forEach { remove(it) }; apply() }
    }
}

package it.bradalia.mirror

import android.content.Context

/**
 * L'autonomia della benzina: l'unità scelta, il plugin valido per il viaggio e l'ultima
 * autonomia salvata per la moto, che il widget giallo mostra.
 */
object AutonomiaBenzina {

    @Volatile private var acceso = false
    @Volatile private var pluginValido = false

    /** Quello che il widget ha mostrato nel viaggio, per il server; null se non si è visto. */
    @Volatile var vista: String? = null
        private set

    /** La benzina segue la scala dell'avviso di velocità finché non se ne è scelta una sua. */
    fun inMiglia(context: Context): Boolean {
        val p = Preferenze.di(context)
        return if (p.contains(Preferenze.BENZINA_MIGLIA)) p.getBoolean(Preferenze.BENZINA_MIGLIA, false)
            else p.getBoolean(Preferenze.AVVISO_VEL_MIGLIA, false)
    }

    fun pluginValido(): Boolean = pluginValido

    fun serve(): Boolean = acceso && pluginValido

    @Synchronized
    fun ricarica(context: Context) {
        acceso = Plugin.acceso(context, Plugin.BENZINA)
        // Like the other plugins: once valid for this trip it stays so until decidiPerIlViaggio.
        if (!pluginValido) pluginValido = Plugin.puoFunzionare(context, Plugin.BENZINA)
    }

    /** Si rivaluta a ogni inizio di viaggio; la riga va al log solo col plugin acceso. */
    @Synchronized
    fun decidiPerIlViaggio(context: Context) {
        pluginValido = Plugin.puoFunzionare(context, Plugin.BENZINA)
        acceso = Plugin.acceso(context, Plugin.BENZINA)
        vista = null
        if (!acceso) return
        val voce = Plugin.voce(context, Plugin.BENZINA)
        EventLog.data(
            if (pluginValido) R.string.log_benzina_viaggio_si else R.string.log_benzina_viaggio_no,
            voce?.stato?.name?.lowercase() ?: "-",
            voce?.finoAl?.takeIf { it.isNotBlank() } ?: "-",
        )
    }

    /** L'ultima autonomia salvata, in km, purché sia di questa moto; null se non c'è. */
    fun autonomiaKm(context: Context): Int? {
        val p = Preferenze.di(context)
        val moto = CodiceMoto.di(context) ?: return null
        if (p.getString(Preferenze.BENZINA_MEMORIA_MOTO, null) != moto) return null
        return p.getInt(Preferenze.AUTONOMIA_KM, -1).takeIf { it >= 0 }
    }

    fun segnaVista(come: String) { vista = come }
}

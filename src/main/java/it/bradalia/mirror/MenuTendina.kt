package it.bradalia.mirror

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import it.bradalia.mirror.databinding.MenuTendinaBinding

/**
 * Il menu a tendina usato dalle tre viste (principale · permessi · plugin). La voce della vista
 * corrente è evidenziata e segnata; le voci che richiedono attenzione hanno un bollino lampeggiante.
 */
object MenuTendina {

    enum class Qui { PRINCIPALE, PERMESSI, PLUGIN }

    /** Spazio riservato a destra della voce per il bollino o il segno, in dp. */
    private const val SPAZIO_BOLLINO_DP = 53

    /**
     * Mostra il menu sotto [ancora]. [qui] è la vista di partenza (viene segnata);
     * [allarmePermessi] accende il bollino sulla voce dei permessi, mentre quello del plugin
     * si accende se richiesto da Plugin.bollino() e non si è già nella vista plugin.
     * I callback fanno partire l'azione corrispondente. Ritorna la finestra.
     */
    fun mostra(
        context: Context,
        ancora: View,
        qui: Qui,
        allarmePermessi: Boolean = false,
        apriPrincipale: () -> Unit,
        apriPermessi: () -> Unit,
        apriPlugin: () -> Unit,
        apriSupporto: () -> Unit,
        apriLingua: () -> Unit,
        apriPrecedenti: () -> Unit,
    ): PopupWindow {
        val binding = MenuTendinaBinding.inflate(LayoutInflater.from(context))
        // Every animation added here is stopped in the dismiss listener. An animation not added
        // would keep running after the menu closes.
        val lampeggi = mutableListOf<Lampeggio>() // animazioni accese da questo menu (da spegnere in chiusura)

        // Voce "Lingua" col nome della lingua attuale (es. "Lingua: Italiano").
        binding.voceLingua.text = Lingua.voceMenu(context)

        // Bandiera della lingua attuale prima della voce "Lingua" (vedi DisegnoBandiera).
        binding.voceLingua.setCompoundDrawablesRelativeWithIntrinsicBounds(
            DisegnoBandiera(Lingua.bandiera(context), context.resources.displayMetrics.density),
            null, null, null,
        )

        // Bollini lampeggianti
        if (allarmePermessi) {
            lampeggi += accendiBollino(context, binding.vocePermessi, binding.allarmePermessi, R.color.kf_error)
        }
        // Inside the plugin view its badge is never shown, whatever Plugin.bollino() returns.
        val mostraBollinoPlugin = qui != Qui.PLUGIN && Plugin.bollino(context)
        if (mostraBollinoPlugin) {
            lampeggi += accendiBollino(context, binding.vocePlugin, binding.bollinoPlugin, R.color.kf_warn)
        }

        // The popup is focusable (last argument true), so it takes the back key and touches
        // outside it.
        val finestra = PopupWindow(binding.root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            elevation = 12f
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Runs on every way of closing, including a touch outside or the back key, not only on
            // item clicks.
            setOnDismissListener { lampeggi.forEach { it.ferma() } } // chiuso (da qualsiasi voce) → ferma i bollini
        }

        fun collega(voce: TextView, azione: () -> Unit) {
            // Dismisses before the action runs, so the popup does not stay over whatever the
            // action opens.
            voce.setOnClickListener { finestra.dismiss(); azione() }
        }
        collega(binding.voceHome, apriPrincipale)
        collega(binding.vocePermessi, apriPermessi)
        collega(binding.vocePlugin, apriPlugin)
        collega(binding.voceSupporto, apriSupporto)
        collega(binding.voceLingua, apriLingua)
        collega(binding.vocePrecedenti, apriPrecedenti)

        // Voce della vista corrente: fondo evidenziato, grassetto e segno visibile.
        val (voce, spunta) = when (qui) {
            Qui.PRINCIPALE -> binding.voceHome to binding.spuntaHome
            Qui.PERMESSI -> binding.vocePermessi to binding.spuntaPermessi
            Qui.PLUGIN -> binding.vocePlugin to binding.spuntaPlugin
        }
        voce.background = ContextCompat.getDrawable(context, R.drawable.voce_menu_qui)
        // Clears any foreground so the highlight background stays visible.
        voce.foreground = null
        voce.setTypeface(voce.typeface, Typeface.BOLD)
        spunta.visibility = View.VISIBLE
        // Harmless if accendiBollino already widened this item, because the padding is set, not
        // added.
        allargaPerIlSegno(context, voce)
        // Must come after the collega() calls: it replaces their listener, so the current view's
        // item only closes the menu.
        voce.setOnClickListener { finestra.dismiss() } // stessa vista: solo chiudi

        // Opens 2 px below the anchor, aligned to its end edge.
        finestra.showAsDropDown(ancora, 0, 2, Gravity.END)

        return finestra
    }

    /** Accende il bollino sulla voce: lo rende visibile e lo fa lampeggiare. */
    private fun accendiBollino(context: Context, voce: TextView, bollino: TextView, coloreRes: Int): Lampeggio {
        bollino.visibility = View.VISIBLE
        allargaPerIlSegno(context, voce)
        // Il colore del bollino alterna fra quello dato e il bianco.
        val colore = ContextCompat.getColor(context, coloreRes)
        // The lambda parameter shadows `colore` and receives each alternating value.
        val animazione = Lampeggio(colore, Color.WHITE) { colore -> bollino.backgroundTintList = ColorStateList.valueOf(colore) }
        animazione.avvia()
        return animazione
    }

    /** Allarga il padding destro della voce per fare posto al bollino o al segno
     *  (SPAZIO_BOLLINO_DP convertiti in px). */
    private fun allargaPerIlSegno(context: Context, voce: TextView) {
        val densita = context.resources.displayMetrics.density
        // Example: at density 3, 53 dp gives 159 px. toInt() truncates.
        voce.setPadding(voce.paddingLeft, voce.paddingTop, (SPAZIO_BOLLINO_DP * densita).toInt(), voce.paddingBottom)
    }

    /** Nome versione corrente dell'app, oppure "?" se non disponibile. */
    fun versione(context: Context): String = runCatching {
        // getPackageInfo may throw and versionName may be null; both cases give "?".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "?"
}

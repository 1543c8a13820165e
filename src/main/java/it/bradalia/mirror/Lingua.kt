package it.bradalia.mirror

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Lingua dell'app: solo italiano · inglese · spagnolo · francese · portoghese.
 *
 * La scelta passa da AppCompatDelegate.setApplicationLocales(): se nessuna lingua è stata scelta
 * nell'app, si segue quella di sistema.
 */
object Lingua {

    class Scelta(val codice: String, val bandiera: String, val nome: String)

    val SCELTE = listOf(
        Scelta("it", "🇮🇹", "Italiano"),
        Scelta("en", "🇬🇧", "English"),
        Scelta("es", "🇪🇸", "Español"),
        Scelta("fr", "🇫🇷", "Français"),
        Scelta("pt", "🇵🇹", "Português")
    )

    /** Codice lingua attiva ora; se non è fra le scelte disponibili, "it". */
    fun corrente(context: Context): String {
        /**
         * The first locale in the active configuration. Once a language has been chosen in the
         * app, this follows that choice.
         */
        val locale = context.resources.configuration.locales[0]
        val codice = locale?.language ?: "it"
        /**
         * Any language outside the five, such as "de", falls back to "it". This keeps the `first`
         * lookups in bandiera() and voceMenu() from throwing.
         */
        return if (SCELTE.any { it.codice == codice }) codice else "it"
    }

    /** Bandiera della lingua in uso, da mostrare accanto alla voce del menù. */
    fun bandiera(context: Context) = SCELTE.first { it.codice == corrente(context) }.bandiera

    /** Etichetta del menù con la lingua in uso, es. "Lingua: English". */
    fun voceMenu(context: Context): String {
        val scelta = SCELTE.first { it.codice == corrente(context) }
        return context.getString(R.string.menu_lingua) + ": " + scelta.nome
    }

    /** Applica la scelta come lingua dell'app. */
    fun scegli(codice: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(codice))
    }

    /**
     * Restituisce un Context con la lingua scelta nell'app. Se nessuna lingua è stata scelta,
     * si restituisce il context originale (segue la lingua di sistema, senza forzare niente).
     */
    fun localizza(base: Context): Context {
        val prefs = AppCompatDelegate.getApplicationLocales()
        // An empty list means no language was chosen in the app, so the system language is left as
        // it is.
        if (prefs.isEmpty) return base
        val locale = prefs[0] ?: return base
        // Works on a copy, so base's own configuration is never changed.
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(locale)
        return base.createConfigurationContext(cfg)
    }

    /** Restituisce un Context forzato in italiano. */
    fun italiano(base: Context): Context {
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(Locale.ITALIAN)
        return base.createConfigurationContext(cfg)
    }
}

/*
 * Two FinestraWidget.Pianta implementations describe the yellow fuel-range widget and the
 * light-blue tyre widget, and a shared private extension places either window on screen. Each
 * supplies its refresh interval, preference keys, log string ids, size and layout, and builds a
 * FinestraWidget.Disegno in prepara: a text key built from what will be drawn, plus a block that
 * paints it. The tyre widget keeps one piece of state, a blink phase that primaDelGiro flips and
 * prepara copies. It also reports shown state, out-of-range flags and position to
 * SensoriPneumatici, while the fuel widget's matching hooks do nothing.
 */
package it.bradalia.mirror

import android.content.Context
import android.view.View
import android.view.WindowManager

/**
 * Mette la finestra dove è stata lasciata l'ultima volta, o a [parte] percento dell'altezza,
 * sempre dentro lo schermo.
 */
private fun FinestraWidget.Pianta.posizionaDa(ctx: Context, params: WindowManager.LayoutParams, v: View, parte: Int) {
    val p = Preferenze.di(ctx)
    val schermo = ctx.resources.displayMetrics
    // The key from before the widget scale is read while the new one is missing.
    val y = when {
        // The new key wins whenever it exists, even if the old one is also saved; with neither key
        // saved and parte 25 on a 2000 px tall screen, y starts at 500.
        p.contains(chiaveY) -> p.getInt(chiaveY, 0)
        p.contains(chiaveYPrima) -> p.getInt(chiaveYPrima, 0)
        else -> schermo.heightPixels * parte / 100
    }
    // coerceAtLeast(0) keeps the upper bound valid when the view is wider than the screen, since
    // coerceIn throws if max is below min. Example: screen 1080 px, view 300 px, saved x 900 gives
    // 780. The clamp uses the measured size, so an unmeasured view counts as 0 wide.
    params.x = p.getInt(chiaveX, 0).coerceIn(0, (schermo.widthPixels - v.measuredWidth).coerceAtLeast(0))
    // Same clamp on the height: a saved or computed y past the bottom edge is pulled up so the
    // whole view stays visible.
    params.y = y.coerceIn(0, (schermo.heightPixels - v.measuredHeight).coerceAtLeast(0))
}

/** Il widget giallo: l'autonomia della benzina. */
class PiantaBenzina(private val ctx: Context) : FinestraWidget.Pianta {
    override fun serve() = AutonomiaBenzina.serve()
    /**
     * Refresh interval in milliseconds, four times the tyre widget's 500.
     */
    override val ritmoMs = 2_000L
    override val chiaveX = Preferenze.BENZINA_X
    override val chiaveY = Preferenze.BENZINA_Y
    override val chiaveYPrima = Preferenze.BENZINA_Y_PRIMA_DELLA_SCALA
    /**
     * Distinct from the tyre widget's 1, so the two widgets never share this slot.
     */
    override val indiceCopia = 0
    override val nomeCopia = R.string.log_copie_giallo
    override val rigaNoPermesso = R.string.log_benzina_no_permesso
    override val rigaMostrato = R.string.log_benzina_mostrato
    override val rigaNonMostrato = R.string.log_benzina_non_mostrato
    override val rigaNascosto = R.string.log_benzina_nascosto
    override val rigaSpostato = R.string.log_benzina_spostato
    override val rigaNellaSonda = R.string.log_benzina_nella_sonda
    /**
     * A getter, not a stored value: the width is recomputed from ctx on every read.
     */
    override val largoDp get() = RiquadroBenzina.larghezzaDp(ctx)
    override val altoDp = RiquadroBenzina.ALTO_DP
    override val layout = R.layout.widget_benzina

    override fun prepara(ctx: Context): FinestraWidget.Disegno {
        // Read once so the drawing block paints with the width of this preparation, even if the
        // getter would give another value later.
        val largo = largoDp
        // Without a link to the bike the last saved range is shown as old, in grey.
        val km = AutonomiaBenzina.autonomiaKm(ctx)
            ?: return FinestraWidget.Disegno("scollegato") {
                // Called inside the drawing block, so the shown state is marked when painting
                // happens, not when the Disegno is built.
                AutonomiaBenzina.segnaVista("scollegato")
                RiquadroBenzina.dipingi(it, ctx.getString(R.string.benzina_widget_scollegato), null, false, largo)
            }
        val miglia = AutonomiaBenzina.inMiglia(ctx)
        // Math.round on a Double gives a Long, hence toInt. Example: 100 km / 1.609344 = 62.14,
        // shown as 62 miles.
        val valore = if (miglia) Math.round(km / UN_MIGLIO_IN_KM).toInt() else km
        val testo = ctx.getString(
            if (miglia) R.string.benzina_widget_valore_miglia else R.string.benzina_widget_valore_km, valore)
        return FinestraWidget.Disegno(testo) {
            AutonomiaBenzina.segnaVista("vecchio")
            // The number alone goes in as its own argument, next to the full localised text with
            // its unit.
            RiquadroBenzina.dipingi(it, testo, valore.toString(), true, largo)
        }
    }

    /**
     * Default placement at 25 percent of the screen height.
     */
    override fun posiziona(params: WindowManager.LayoutParams, v: View) = posizionaDa(ctx, params, v, 25)
    /**
     * The fuel widget keeps no position and no shown state, so both hooks are empty.
     */
    override fun segnaPosizione(x: Int, y: Int, largo: Int, alto: Int) {}
    override fun tolto() {}

    private companion object {
        /**
         * Kilometres in one international mile.
         */
        const val UN_MIGLIO_IN_KM = 1.609344
    }
}

/** Il widget azzurro: pressione e temperatura delle due gomme. */
class PiantaGomme(private val ctx: Context) : FinestraWidget.Pianta {
    override fun serve() = SensoriPneumatici.serve()
    // Il ritmo del lampeggio dei valori fuori soglia.
    override val ritmoMs = 500L
    override val chiaveX = Preferenze.GOMME_X
    override val chiaveY = Preferenze.GOMME_Y
    override val chiaveYPrima = Preferenze.GOMME_Y_PRIMA_DELLA_SCALA
    override val indiceCopia = 1
    override val nomeCopia = R.string.log_copie_azzurro
    override val rigaNoPermesso = R.string.log_gomme_no_permesso
    override val rigaMostrato = R.string.log_gomme_mostrato
    override val rigaNonMostrato = R.string.log_gomme_non_mostrato
    override val rigaNascosto = R.string.log_gomme_nascosto
    override val rigaSpostato = R.string.log_gomme_spostato
    override val rigaNellaSonda = R.string.log_gomme_nella_sonda
    override val largoDp get() = RiquadroGomme.larghezzaDp(ctx)
    override val altoDp = RiquadroGomme.ALTO_DP
    override val layout = R.layout.widget_gomme

    /**
     * Blink phase; starts on and is flipped once per primaDelGiro call.
     */
    private var lampeggio = true

    override fun prepara(ctx: Context): FinestraWidget.Disegno {
        val q = SensoriPneumatici.quadro()
        val ant = riga(ctx, q.anteriore)
        val post = riga(ctx, q.posteriore)
        // Grey only when the overall state is VECCHIO; the per-tyre values come from the same
        // snapshot q.
        val grigio = q.insieme == SensoriPneumatici.Mostra.VECCHIO
        // Copied into a local so the drawing block uses the phase of this preparation even if
        // primaDelGiro flips the field before painting.
        val acceso = lampeggio
        // The key joins both rows, the grey flag and the blink phase, so a change in any of them
        // yields a different string.
        return FinestraWidget.Disegno("$ant|$post|$grigio|$acceso") {
            RiquadroGomme.dipingi(it, ant, post, grigio, acceso)
        }
    }

    /**
     * Unit labels are picked on each call from the current SensoriPneumatici settings, so a unit
     * change shows at the next preparation.
     */
    private fun riga(ctx: Context, f: SensoriPneumatici.Foto) = RiquadroGomme.Riga(
        f.pressione,
        ctx.getString(if (SensoriPneumatici.inBar()) R.string.gomme_widget_bar else R.string.gomme_widget_psi),
        f.pressioneFuori,
        f.temperatura,
        ctx.getString(if (SensoriPneumatici.inCelsius()) R.string.gomme_widget_celsius else R.string.gomme_widget_fahrenheit),
        f.temperaturaFuori,
    )

    override fun primaDelGiro() {
        // Toggling here, and not in prepara, changes the phase once per round however many times
        // prepara runs.
        lampeggio = !lampeggio
        val q = SensoriPneumatici.quadro()
        SensoriPneumatici.segnaMostrato(q.insieme)
        // True if any one of the four flags, pressure or temperature on either tyre, is out of
        // range.
        SensoriPneumatici.segnaFuori(with(q) {
            anteriore.pressioneFuori || anteriore.temperaturaFuori ||
                posteriore.pressioneFuori || posteriore.temperaturaFuori
        })
    }

    /**
     * Default placement at 45 percent of the height, below the fuel widget's 25.
     */
    override fun posiziona(params: WindowManager.LayoutParams, v: View) = posizionaDa(ctx, params, v, 45)

    /**
     * Passes the window's position and size straight to SensoriPneumatici.
     */
    override fun segnaPosizione(x: Int, y: Int, largo: Int, alto: Int) =
        SensoriPneumatici.segnaPosizione(x, y, largo, alto)

    /**
     * Removal clears the shown state by reporting null.
     */
    override fun tolto() = SensoriPneumatici.segnaMostrato(null)
}

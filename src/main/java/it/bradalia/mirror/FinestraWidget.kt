package it.bradalia.mirror

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.view.WindowManager
import kotlin.math.abs

/**
 * Finestra sovrapposta di un widget: la mostra, la lascia trascinare e ne manda il posto e la
 * copia all'encoder.
 */
class FinestraWidget(
    private val servizio: Servizio,
    val pianta: Pianta,
) {
    /**
     * The manager is looked up on every access.
     */
    private val wm: WindowManager
        get() = servizio.contesto.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /** Cosa disegnare: l'impronta dice quando è cambiato, applica lo scrive nella vista. */
    class Disegno(val impronta: String, val applica: (View) -> Unit)

    /** Ciò che distingue un widget dall'altro: layout, misure, chiavi e righe del registro. */
    interface Pianta {
        fun serve(): Boolean

        val ritmoMs: Long
        val chiaveX: String
        val chiaveY: String
        val chiaveYPrima: String
        val indiceCopia: Int
        val nomeCopia: Int

        val rigaNoPermesso: Int
        val rigaMostrato: Int
        val rigaNonMostrato: Int
        val rigaNascosto: Int
        val rigaSpostato: Int
        val rigaNellaSonda: Int

        val largoDp: Int
        val altoDp: Int
        val layout: Int

        /** Prepara il disegno col contesto dato; l'impronta dice quando riapplicarlo. */
        fun prepara(ctx: Context): Disegno

        fun posiziona(params: WindowManager.LayoutParams, v: View)

        /** Chiamato a ogni giro, prima di ridisegnare. */
        fun primaDelGiro() {}

        /** Posizione della finestra e misure dello schermo. */
        fun segnaPosizione(x: Int, y: Int, largo: Int, alto: Int)

        /** Chiamato quando la finestra viene tolta. */
        fun tolto()
    }

    /** Ciò che la finestra chiede al servizio che la ospita. */
    interface Servizio {
        val contesto: Context
        fun pulsanteInCorso(): Boolean
        fun pannelloAperto(): Boolean
        fun schermoScuro(): Boolean
        fun misureAllAvvio(): Pair<Int, Int>?
        fun inoltraAlBuio(evento: MotionEvent, v: View)
        fun segnalaSonda(y: Int, alto: Int, quale: Int)
        fun dito(evento: MotionEvent?)
        fun inPixel(dp: Int): Int
        fun scalaWidget(): Float
        fun encoder(): ScreenEncoder?
        val attese: Handler
    }

    var vista: View? = null
        private set
    var parametri: WindowManager.LayoutParams? = null
        private set
    private var impronta: String? = null
    private var ultimoDisegno: Disegno? = null

    /** Misura del rettangolo per cui è stata fatta l'ultima copia. */
    private var misuraCopia: Copie.Rettangolo? = null
    private var vistaCopia: View? = null
    private var dpiVistaCopia = 0

    private var scalaVista = 1f

    var volteGirato = 0
        private set
    private var girato = false

    /** Posto che stiamo mandando all'encoder, e se l'abbiamo già fatto. */
    private var postoMandato: Copie.PostoCopia? = null
    private var mandato = false

    /** Righe del registro scritte una volta sola. */
    private var senzaPermessoScritto = false
    private var postoVeroScritto = false

    /** A ogni disegno della vista agganciata si riguarda il posto. */
    private val ascoltoDisegno = ViewTreeObserver.OnPreDrawListener {
        // Returning true lets the draw go ahead.
        guardaIlPosto(); true
    }
    private val ascoltoAggancio = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            runCatching { v.viewTreeObserver.addOnPreDrawListener(ascoltoDisegno) }
        }
        override fun onViewDetachedFromWindow(v: View) {
            runCatching { v.viewTreeObserver.removeOnPreDrawListener(ascoltoDisegno) }
        }
    }
    private var copiaScritta = false
    private var copiaNonFattaScritta = false

    /** Riguarda il posto quando sono passati [PRIMO_POSTO_MS] dalla nascita della finestra. */
    private val postoRinviato = Runnable { guardaIlPosto() }
    private var natoAlle = 0L

    fun serve(): Boolean = pianta.serve()

    /** Azzera le righe scritte una volta e il conto delle volte girato. */
    fun nuovoViaggio() {
        senzaPermessoScritto = false
        postoVeroScritto = false
        copiaScritta = false
        copiaNonFattaScritta = false
        volteGirato = 0
        girato = false
    }

    fun mostra() {
        // An existing window is not inflated again; only the touch flag and drawing are refreshed.
        if (vista != null) { aggiornaTocco(); disegna(); return }
        val ctx = servizio.contesto
        // Without overlay permission nothing is shown. The warning is written once until
        // nuovoViaggio.
        if (!Settings.canDrawOverlays(ctx)) {
            if (!senzaPermessoScritto) {
                senzaPermessoScritto = true
                EventLog.warn(pianta.rigaNoPermesso)
            }
            return
        }
        runCatching {
            // Con una scala diversa da 1 la vista si gonfia con un DPI ingrandito.
            scalaVista = servizio.scalaWidget().coerceIn(SCALA_MIN, SCALA_MAX)
            val base = Lingua.localizza(ctx)
            // For example, densityDpi 420 with scale 1.5 inflates at 630 dpi.
            val c = if (scalaVista == 1f) base
                else base.createConfigurationContext(
                    android.content.res.Configuration(base.resources.configuration).apply {
                        densityDpi = dpiFinestra()
                    },
                )
            val vista = LayoutInflater.from(c).inflate(pianta.layout, null)
            val lp = WindowManager.LayoutParams(
                misuraFinestra(pianta.largoDp), misuraFinestra(pianta.altoDp),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flag(),
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.START or Gravity.TOP }
            // A window born during the button stays invisible, so no position is sent.
            if (servizio.pulsanteInCorso()) vista.visibility = View.INVISIBLE
            // The view is measured before posiziona so the layout can use its measured size.
            vista.measure(
                View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY),
            )
            pianta.posiziona(lp, vista)
            trascinabile(vista, lp, wm)
            vista.addOnAttachStateChangeListener(ascoltoAggancio)
            vistaCopia = null
            misuraCopia = null
            mandato = false
            natoAlle = android.os.SystemClock.uptimeMillis()
            // natoAlle is set before addView on purpose. Attaching registers the pre-draw
            // listener, whose first calls to guardaIlPosto must see a fresh birth time and be
            // deferred.
            wm.addView(vista, lp)
            this.vista = vista
            parametri = lp
            // A null impronta forces the next disegna to apply and redo the copy.
            impronta = null
            val schermo = ctx.resources.displayMetrics
            pianta.segnaPosizione(lp.x, lp.y, schermo.widthPixels, schermo.heightPixels)
            EventLog.info(pianta.rigaMostrato, lp.x, lp.y, schermo.widthPixels, schermo.heightPixels)
            servizio.segnalaSonda(lp.y, vista.measuredHeight, pianta.rigaNellaSonda)
            disegna()
            // Removing first prevents two loops running at once.
            servizio.attese.removeCallbacks(giro)
            servizio.attese.postDelayed(giro, pianta.ritmoMs)
        }.onFailure { EventLog.warn(pianta.rigaNonMostrato, it.javaClass.simpleName) }
    }

    fun togli() {
        // Callbacks are removed before the early return, so pending runs stop even with no window.
        servizio.attese.removeCallbacks(giro)
        servizio.attese.removeCallbacks(postoRinviato)
        val vista = vista ?: return
        this.vista = null; parametri = null; impronta = null; ultimoDisegno = null
        // Si toglie anche il posto dall'encoder.
        misuraCopia = null
        mandaPosto(null)
        servizio.dito(null); pianta.tolto()
        runCatching { wm.removeView(vista); EventLog.info(pianta.rigaNascosto) }
        // The attach listener is dropped after removeView, so its detach callback still removes
        // the pre-draw listener.
        vista.removeOnAttachStateChangeListener(ascoltoAggancio)
    }

    /** Ridisegna a ritmo finché la finestra c'è. */
    private val giro = object : Runnable {
        override fun run() {
            // With no window the loop ends and is not posted again.
            if (vista == null) return
            pianta.primaDelGiro()
            disegna()
            servizio.attese.postDelayed(this, pianta.ritmoMs)
        }
    }

    fun fermaGiri() {
        servizio.attese.removeCallbacks(giro)
        servizio.attese.removeCallbacks(postoRinviato)
    }

    fun disegna() {
        val vista = vista ?: return
        runCatching {
            val adesso = pianta.prepara(vista.context)
            // runCatching is inline, so this return leaves disegna itself. An unchanged impronta
            // skips both applica and the copy.
            if (adesso.impronta == impronta) return
            impronta = adesso.impronta; adesso.applica(vista); ultimoDisegno = adesso
            rifaiCopia()
        }
    }

    /** Rimuove e riaggiunge la finestra già mostrata, con gli stessi parametri. */
    fun rialza() {
        val vista = vista ?: return
        val lp = parametri ?: return
        // These resets make the next check resend the position and redo the copy.
        impronta = null; mandato = false; misuraCopia = null
        servizio.dito(null)
        runCatching {
            val m = wm
            // removeViewImmediate detaches synchronously, so the same view can be added back
            // straight after.
            m.removeViewImmediate(vista)
            m.addView(vista, lp)
        }.onFailure {
            mandaPosto(null)
            this.vista = null; parametri = null; pianta.tolto()
            EventLog.warn(pianta.rigaNonMostrato, it.javaClass.simpleName)
        }
    }

    /** Allinea FLAG_NOT_TOUCHABLE della finestra a quello che chiede [flag]. */
    fun aggiornaTocco() {
        val vista = vista ?: return
        val lp = parametri ?: return
        // deve means the window should be touchable; fa means it currently is.
        val deve = (flag() and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0
        val fa = (lp.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0
        if (fa == deve) return
        lp.flags = if (deve) lp.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
            else lp.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        runCatching { wm.updateViewLayout(vista, lp) }
    }

    /** Mentre c'è il pulsante la finestra è invisibile e il posto si toglie. */
    fun nascondiPerIlPulsante() {
        // INVISIBLE makes postoDiAdesso return null, so the position is withdrawn.
        vista?.visibility = View.INVISIBLE
        aggiornaTocco(); guardaIlPosto()
    }

    fun rimostraDopoIlPulsante() {
        vista?.visibility = View.VISIBLE
        aggiornaTocco(); guardaIlPosto()
    }

    /** Manda di nuovo posto e copia all'encoder. */
    fun rimandaCopia() { mandato = false; misuraCopia = null; guardaIlPosto() }

    fun aggiornaCopia() { guardaIlPosto() }

    /** Rifà la copia se il rettangolo del posto mandato ha cambiato misura. */
    fun inquadraturaCambiata() {
        val posto = postoMandato ?: return
        val ora = rettangoloPer(posto) ?: return
        val fatto = misuraCopia
        if (fatto == null || fatto.largo != ora.largo || fatto.alto != ora.alto) rifaiCopia()
    }

    // region Dove passa l'occhiata

    /**
     * Calcola il posto attuale della finestra e lo manda all'encoder se è cambiato, rifacendo
     * la copia quando il rettangolo cambia misura. Subito dopo la nascita si rinvia.
     */
    private fun guardaIlPosto() {
        val vista = vista ?: return
        val passato = android.os.SystemClock.uptimeMillis() - natoAlle
        // In the first PRIMO_POSTO_MS after birth the check is postponed to the end of that span.
        // For example, 120 ms after birth it is posted again 180 ms later. Clearing first keeps a
        // single pending check.
        if (passato < PRIMO_POSTO_MS) {
            servizio.attese.removeCallbacks(postoRinviato)
            servizio.attese.postDelayed(postoRinviato, PRIMO_POSTO_MS - passato)
            return
        }
        val posto = postoDiAdesso(vista)
        // mandato false forces a send even for an equal position. This is how rialza and
        // rimandaCopia get a resend.
        if (mandato && posto == postoMandato) return
        if (posto == null) { mandaPosto(null); return }
        rettangoloPer(posto)?.let { ora ->
            val fatto = misuraCopia
            if (fatto == null || fatto.largo != ora.largo || fatto.alto != ora.alto) {
                // The position is passed explicitly because postoMandato still holds the previous
                // one until mandaPosto below.
                rifaiCopia(posto)
            }
        }
        mandaPosto(posto)
        if (!postoVeroScritto) {
            postoVeroScritto = true
            val lp = parametri
            EventLog.data(
                R.string.log_widget_posto_vero, EventLog.Res(pianta.nomeCopia),
                posto.x, posto.y, lp?.x ?: -1, lp?.y ?: -1,
            )
        }
    }

    /** Manda all'encoder il posto della copia, o null per toglierlo. */
    private fun mandaPosto(posto: Copie.PostoCopia?) {
        val enc = servizio.encoder()
        // With no encoder, the position counts as not sent, so it goes out as soon as an encoder
        // is there.
        if (enc == null) { mandato = false; postoMandato = null; return }
        // The rare event is recorded only on the first send or when the position switches between
        // present and absent.
        if ((posto == null) != (postoMandato == null) || !mandato)
            ScatolaNera.raro(ScatolaNeraRighe.RA_COPIA, pianta.indiceCopia, if (posto != null) 1 else 0)
        enc.impostaPostoCopia(pianta.indiceCopia, posto)
        postoMandato = posto
        mandato = true
    }

    /**
     * Il posto della finestra sullo schermo, oppure null se non si vede, se il pannello è
     * aperto o se lo schermo non ha più le misure dell'avvio.
     */
    private fun postoDiAdesso(v: View): Copie.PostoCopia? {
        if (v.visibility != View.VISIBLE || !v.isAttachedToWindow || v.width <= 0 || v.height <= 0) return null
        if (servizio.pannelloAperto()) return null
        val allAvvio = servizio.misureAllAvvio() ?: return null
        val (w, h) = Schermo.larghezzaEAltezza(servizio.contesto)
        // The position counts only while the screen has its startup size. For example, 1080×2400
        // at startup and 2400×1080 now gives dritto false and a null position.
        val dritto = w == allAvvio.first && h == allAvvio.second
        // Si scrive nel registro solo quando lo stato girato/dritto cambia.
        if (dritto != !girato) {
            girato = !dritto
            if (dritto) {
                EventLog.data(R.string.log_copie_raddrizzato, EventLog.Res(pianta.nomeCopia))
            } else {
                volteGirato++
                EventLog.data(R.string.log_copie_girato, EventLog.Res(pianta.nomeCopia),
                    w, h, allAvvio.first, allAvvio.second)
            }
        }
        if (!dritto) return null
        // This gives screen coordinates, which can differ from lp.x and lp.y.
        val loc = IntArray(2)
        v.getLocationOnScreen(loc)
        return Copie.PostoCopia(loc[0], loc[1], v.width, v.height, w, h)
    }

    /** Il rettangolo della copia per quel posto, o null se l'encoder non lo sa ancora. */
    private fun rettangoloPer(posto: Copie.PostoCopia): Copie.Rettangolo? {
        val enc = servizio.encoder() ?: return null
        val inquadratura = enc.inquadraturaCopie() ?: return null
        val fotogramma = enc.fotogrammaCopie() ?: return null
        return Copie.rettangolo(inquadratura, fotogramma.first, fotogramma.second, posto)
    }

    /**
     * Disegna la vista in una bitmap della misura del rettangolo e la passa all'encoder con i
     * punti di controllo e i loro colori.
     */
    private fun rifaiCopia(posto: Copie.PostoCopia? = postoMandato) {
        // This is cleared first, so any early return or failure leaves it null. The next size
        // comparison then asks for a new copy.
        misuraCopia = null
        val disegno = ultimoDisegno ?: return
        if (posto == null) return
        val enc = servizio.encoder() ?: return
        // A null contiCopie also stops here.
        if (enc.contiCopie()?.disponibili != true) return
        val rettangolo = rettangoloPer(posto) ?: return
        runCatching {
            val schermo = servizio.contesto.resources.displayMetrics
            val dpi = Copie.densitaDpi(dpiFinestra(), rettangolo, posto)
            val v = vistaCopiaA(dpi)
            disegno.applica(v)
            v.measure(
                View.MeasureSpec.makeMeasureSpec(rettangolo.largo, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rettangolo.alto, View.MeasureSpec.EXACTLY),
            )
            // layout is needed before draw; measure alone leaves the view at size 0.
            v.layout(0, 0, rettangolo.largo, rettangolo.alto)
            val immagine = Bitmap.createBitmap(rettangolo.largo, rettangolo.alto, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(immagine))
            // The control points come from the window's on-screen size at the density actually
            // used for the window.
            val ctrl = Copie.puntiControllo(posto.largo, posto.alto,
                schermo.density * scalaVista)
            // Gli stessi punti nella copia, col density con cui è stata disegnata.
            val puntiCopia = Copie.puntiNellaCopia(rettangolo.largo, rettangolo.alto, dpi / 160f)
            // puntiCopia holds three x,y pairs as fractions of the copy. Clamping keeps a fraction
            // of 1.0 on the last pixel.
            val colori = IntArray(3) { i ->
                immagine.getPixel(
                    (puntiCopia[i * 2] * rettangolo.largo).toInt().coerceIn(0, rettangolo.largo - 1),
                    (puntiCopia[i * 2 + 1] * rettangolo.alto).toInt().coerceIn(0, rettangolo.alto - 1),
                )
            }
            enc.impostaAspettoCopia(pianta.indiceCopia, immagine, ctrl, colori)
            misuraCopia = rettangolo
            if (!copiaScritta) {
                copiaScritta = true
                EventLog.data(R.string.log_copie_accesa,
                    EventLog.Res(pianta.nomeCopia), dpi, rettangolo.largo, rettangolo.alto)
            }
        }.onFailure {
            // On failure the encoder drops the old appearance, and misuraCopia stays null.
            runCatching { enc.dimenticaAspettoCopia(pianta.indiceCopia) }
            if (!copiaNonFattaScritta) {
                copiaNonFattaScritta = true
                EventLog.data(R.string.log_copie_non_fatta,
                    EventLog.Res(pianta.nomeCopia), it.javaClass.simpleName)
            }
        }
    }

    /** Vista per la copia, gonfiata col dpi dato e tenuta finché il dpi non cambia. */
    private fun vistaCopiaA(dpi: Int): View {
        val esistente = vistaCopia
        // The cached view is keyed on dpi only; applica is rerun on it for every copy.
        if (esistente != null && dpiVistaCopia == dpi) return esistente
        val base = Lingua.localizza(servizio.contesto)
        val conf = android.content.res.Configuration(base.resources.configuration)
        conf.densityDpi = dpi
        return LayoutInflater.from(base.createConfigurationContext(conf))
            .inflate(pianta.layout, null)
            .also { vistaCopia = it; dpiVistaCopia = dpi }
    }

    // endregion

    // region Misure e tocchi

    private fun dpiFinestra(): Int {
        val base = servizio.contesto.resources.displayMetrics.densityDpi
        return if (scalaVista == 1f) base else Math.round(base * scalaVista)
    }

    private fun misuraFinestra(dp: Int): Int = misuraInPixel(
        dp, servizio.contesto.resources.displayMetrics.density, scalaVista,
    )

    /**
     * The window never takes focus. It stops taking touches while the button is in progress.
     */
    private fun flag() = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        (if (servizio.pulsanteInCorso()) WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE else 0)

    private fun trascinabile(v: View, lp: WindowManager.LayoutParams, wm: WindowManager) {
        var x0 = 0; var y0 = 0; var tx = 0f; var ty = 0f; var trascina = false
        val soglia = ViewConfiguration.get(servizio.contesto).scaledTouchSlop
        v.setOnTouchListener { _, e ->
            servizio.dito(e)
            // Con lo schermo scuro il tocco passa al servizio.
            if (servizio.schermoScuro()) { trascina = false; servizio.inoltraAlBuio(e, v); return@setOnTouchListener true }
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    x0 = lp.x; y0 = lp.y; tx = e.rawX; ty = e.rawY; trascina = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val schermo = servizio.contesto.resources.displayMetrics
                    // coerceAtLeast(0) keeps the range valid when the view is larger than the
                    // screen; coerceIn would throw with max below 0.
                    val max = (schermo.widthPixels - v.width).coerceAtLeast(0)
                    val maxY = (schermo.heightPixels - v.height).coerceAtLeast(0)
                    val nx = (x0 + (e.rawX - tx).toInt()).coerceIn(0, max)
                    val ny = (y0 + (e.rawY - ty).toInt()).coerceIn(0, maxY)
                    // Solo dopo la soglia è trascinamento.
                    if (!trascina &&
                        abs(e.rawX - tx) < soglia && abs(e.rawY - ty) < soglia) return@setOnTouchListener true
                    if (nx == lp.x && ny == lp.y) return@setOnTouchListener true
                    lp.x = nx; lp.y = ny; trascina = true
                    runCatching { wm.updateViewLayout(v, lp) }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // La posizione si scrive una volta sola, a fine trascinamento.
                    if (trascina) {
                        trascina = false
                        // ACTION_CANCEL also saves, so an interrupted drag keeps its last
                        // position. chiaveYPrima is removed so only the new keys remain.
                        Preferenze.di(servizio.contesto).edit()
                            .putInt(pianta.chiaveX, lp.x).putInt(pianta.chiaveY, lp.y)
                            .remove(pianta.chiaveYPrima)
                            .apply()
                        val schermo = servizio.contesto.resources.displayMetrics
                        pianta.segnaPosizione(lp.x, lp.y, schermo.widthPixels, schermo.heightPixels)
                        EventLog.info(pianta.rigaSpostato, lp.x, lp.y, schermo.widthPixels, schermo.heightPixels)
                        servizio.segnalaSonda(lp.y, v.height, pianta.rigaNellaSonda)
                    }
                }
            }
            // Every touch is consumed by the window.
            true
        }
    }

    companion object {
        private const val SCALA_MIN = 0.7f
        private const val SCALA_MAX = 1.8f

        fun misuraInPixel(dp: Int, densita: Float, scala: Float): Int {
            val base = dp * densita
            // With scale 1 the value is truncated, otherwise rounded. For example, 200 dp at
            // density 2.75 gives 550 px; with scale 1.3 it gives 715.
            return if (scala == 1f) base.toInt() else Math.round(base * scala)
        }

        private const val PRIMO_POSTO_MS = 300L
    }

    // endregion
}

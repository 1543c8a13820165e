package it.bradalia.mirror

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Uno ScrollView con un tetto all'altezza (da `android:maxHeight` o calcolato
 * da [lasciaSpazioAiPulsanti]; se ci sono entrambi vale il più basso) e una
 * guida di scorrimento disegnata a mano al posto della barra di sistema.
 * Il bordo sfuma solo in basso.
 */
class ScrollViewConTetto @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  stileDefault: Int = android.R.attr.scrollViewStyle,
) : ScrollView(context, attrs, stileDefault) {

  /** Il tetto che decidiamo noi, in pixel; 0 se non si applica. */
  private var tettoDaCodice = 0
  /** Il tetto dato in XML con `android:maxHeight`, in pixel; 0 se manca. */
  private val tetto = attrs?.let {
    // The array has one entry, so index 0 is maxHeight. The typed array is recycled right after
    // the read.
    context.obtainStyledAttributes(it, intArrayOf(android.R.attr.maxHeight))
      .run { getDimensionPixelSize(0, 0).also { recycle() } }
  } ?: 0

  /** La guida su cui corre il cursore: bianco semitrasparente. */
  private val guida = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = COLORE_GUIDA }
  /** Il cursore di scorrimento, nel verde dell'app. */
  private val cursore = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = ContextCompat.getColor(context, R.color.kf_green)
  }

  init {
    // The system bar is turned off because draw paints its own guide and cursor instead.
    isVerticalScrollBarEnabled = false
    isVerticalFadingEdgeEnabled = true
    // Sfumatura di 48 dp; in alto è spenta da getTopFadingEdgeStrength.
    setFadingEdgeLength((SFUMATURA_DP * resources.displayMetrics.density).toInt())
    // This keeps draw from being skipped, so the guide is painted.
    setWillNotDraw(false)
  }

  // -- tetto ----------------------------------------------------

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Se sia l'attributo XML sia il nostro calcolo lo danno, vince il più basso.
    val limite = when {
      // When both are set, the lower one wins. Otherwise max picks whichever is non-zero, or 0
      // when neither is.
      tetto > 0 && tettoDaCodice > 0 -> minOf(tetto, tettoDaCodice)
      else -> maxOf(tetto, tettoDaCodice)
    }
    if (limite <= 0) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    val mode = MeasureSpec.getMode(heightMeasureSpec)
    val size = MeasureSpec.getSize(heightMeasureSpec)
    // AT_MOST lets shorter content shrink the view. With UNSPECIFIED there is no size, so the
    // limit is used as is. For example, with limit 600 and parent size 800, the child gets AT_MOST
    // 600.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
      if (mode == MeasureSpec.UNSPECIFIED) limite else minOf(size, limite),
      MeasureSpec.AT_MOST,
    ))
  }

  /**
   * Quando il contenitore del pulsante risulta più alto del genitore che lo
   * contiene, abbassa il tetto di quanto sporge, mai sotto
   * [ALTEZZA_MINIMA_DP]. Il tetto scende soltanto; lo azzera
   * [onConfigurationChanged].
   */
  fun lasciaSpazioAiPulsanti(pulsante: View?) {
    // The button's parent and grandparent are both needed. If either is missing or is not a View,
    // nothing is installed.
    val riga = pulsante?.parent as? View ?: return
    val scheda = riga.parent as? View ?: return
    val altezzaMinima = (ALTEZZA_MINIMA_DP * resources.displayMetrics.density).toInt()
    // Each call adds another listener on scheda.
    scheda.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
      val eccedenza = riga.height - scheda.height
      // For example, height 700, riga 900 and scheda 800 give an excess of 100 and a new tetto of
      // 600. At density 3 the floor is 144 px.
      val nuovoTetto = (height - eccedenza).coerceAtLeast(altezzaMinima)
      // The tetto only ever decreases, so a relayout cannot raise it again and loop. The
      // requestLayout is posted rather than called, because this runs inside a layout pass.
      if (eccedenza > 0 && (tettoDaCodice == 0 || nuovoTetto < tettoDaCodice)) {
        tettoDaCodice = nuovoTetto
        post { requestLayout() }
      }
    }
  }

  // -- disegno --------------------------------------------------------------

  override fun draw(canvas: Canvas) {
    super.draw(canvas)
    val contenuto = getChildAt(0) ?: return
    val vista = height - paddingTop - paddingBottom
    val totale = contenuto.height
    // Solo se il contenuto scorre davvero.
    if (vista <= 0 || totale <= vista) return
    val density = resources.displayMetrics.density
    val grossezza = BARRA_LARGA_DP * density
    // The canvas is shifted by the scroll, so adding scrollX and scrollY keeps the guide fixed on
    // screen.
    val destra = scrollX + width - BARRA_DAL_BORDO_DP * density // staccata dal bordo destro
    val sinistra = destra - grossezza
    val sopra = scrollY + paddingTop + BARRA_MARGINE_DP * density
    val sotto = scrollY + height - paddingBottom - BARRA_MARGINE_DP * density
    // The margins can take up the whole height, leaving no room for the guide.
    if (sotto <= sopra) return
    // A radius of half the width gives fully rounded ends.
    val raggio = grossezza / 2
    canvas.drawRoundRect(sinistra, sopra, destra, sotto, raggio, raggio, guida)
    // Il cursore: quanta guida copre la vista e dove sta lo sguardo sul
    // contenuto. Un minimo di dimensione, perché con contenuti lunghi non
    // sparisca.
    val spazio = sotto - sopra
    // For example, spazio 500, vista 600 and totale 1800 give a cursor of about 167.
    var dimensione = spazio * vista / totale
    // The 24 dp minimum never exceeds the guide itself.
    dimensione = maxOf(dimensione, minOf(CURSORE_MINIMO_DP * density, spazio.toFloat()))
    // This is the scroll fraction, from 0 to 1. The divisor is positive because of the check
    // above, and overscroll is clamped.
    val dove = (scrollY.toFloat() / (totale - vista)).coerceIn(0f, 1f)
    // At dove 0.5 with spazio 500 and a cursor of 167, the top sits about 167 below sopra.
    val top = sopra + (spazio - dimensione) * dove
    canvas.drawRoundRect(sinistra, top, destra, top + dimensione, raggio, raggio, cursore)
  }

  override fun onConfigurationChanged(nuova: Configuration?) {
    super.onConfigurationChanged(nuova)
    // After a configuration change the next layout can set any tetto, including a higher one.
    tettoDaCodice = 0
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    // Se il contenuto scorre, il genitore non deve prendersi il gesto.
    if (ev.actionMasked == MotionEvent.ACTION_DOWN &&
      computeVerticalScrollRange() > height - paddingBottom
    ) {
      // This is decided only on ACTION_DOWN, so the parent is blocked for the whole gesture.
      parent?.requestDisallowInterceptTouchEvent(true)
    }
    return super.onTouchEvent(ev)
  }

  override fun getTopFadingEdgeStrength() = 0f // la sfumatura resta solo in basso

  companion object {
    private const val SFUMATURA_DP = 48 // lunghezza della sfumatura in basso
    private const val BARRA_LARGA_DP = 4 // larghezza di guida e cursore
    private const val BARRA_DAL_BORDO_DP = 6 // distanza della guida dal bordo destro
    private const val BARRA_MARGINE_DP = 6 // margine della guida in alto e in basso
    private const val CURSORE_MINIMO_DP = 24 // lunghezza minima del cursore
    private const val COLORE_GUIDA = 0x4DFFFFFF // bianco al 30 %
    private const val ALTEZZA_MINIMA_DP = 48 // sotto questo il tetto non scende

    /** Una vista con il solo testo, scalato come il titolo secondario, col ritorno a capo automatico. */
    fun conTesto(contesto: Context, testo: CharSequence): ScrollViewConTetto {
      val density = contesto.resources.displayMetrics.density
      val testata = TextView(contesto).apply {
        text = testo
        setTextAppearance(android.R.style.TextAppearance_Material_Subhead)
        // The text gets 24 dp at the sides and 8 dp above and below.
        val lati = (24 * density).toInt()
        val sopraSotto = (8 * density).toInt()
        setPadding(lati, sopraSotto, lati, sopraSotto)
      }
      return ScrollViewConTetto(contesto).apply {
        setScrollIndicators(
          View.SCROLL_INDICATOR_TOP or View.SCROLL_INDICATOR_BOTTOM,
          View.SCROLL_INDICATOR_TOP or View.SCROLL_INDICATOR_BOTTOM,
        )
        // This is the only child, which is the one draw reads with getChildAt(0).
        addView(testata)
      }
    }
  }
}

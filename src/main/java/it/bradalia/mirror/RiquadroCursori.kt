package it.bradalia.mirror

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import kotlin.math.abs

/**
 * Riquadro con cursori che gestisce il trascinamento verticale: un tocco su
 * un cursore fuori dal pomello viene preso dal riquadro, e un movimento
 * verticale oltre la soglia viene sottratto ai figli.
 */
class RiquadroCursori @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : LinearLayout(ctx, attrs) {

    interface Trascinamento {
        fun inizio()
        fun spostaDi(dy: Int)
        fun fine(spostato: Boolean)
    }

    var trascinamento: Trascinamento? = null
    var dito: ((MotionEvent) -> Unit)? = null

    // ogni evento passa al dito prima di raggiungere i figli
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // The callback sees every event, including ones later intercepted or cancelled for the
        // children.
        dito?.invoke(e)
        return super.dispatchTouchEvent(e)
    }

    private val soglia = ViewConfiguration.get(ctx).scaledTouchSlop
    // margine attorno al pomello entro cui il tocco conta come suo
    private val aiLati = (12 * resources.displayMetrics.density).toInt()
    private val r = Rect()
    /**
     * Collected once on first use; seekbars added later are not found.
     */
    private val cursori by lazy { raccogli(this) }

    private fun raccogli(g: ViewGroup): List<SeekBar> = buildList {
        // Depth-first order decides which seekbar wins when two overlap the touch.
        for (i in 0 until g.childCount) when (val v = g.getChildAt(i)) {
            is SeekBar  -> add(v)
            is ViewGroup -> addAll(raccogli(v))
        }
    }

    private var partenzaY = 0f
    private var spostato = false
    private var sulPomello = false

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // rawY is in screen coordinates, so the drag offset stays right even if this view
                // moves while dragging.
                partenzaY = e.rawY; spostato = false
                trascinamento?.inizio()
                val c = cursoreSotto(e.x.toInt(), e.y.toInt())
                sulPomello = c != null && sulPomelloDi(c, e.x.toInt())
                // A down on the track outside the thumb is taken at once, so the seekbar never
                // jumps to that point.
                return c != null && !sulPomello
            }
            MotionEvent.ACTION_MOVE ->
                return abs(e.rawY - partenzaY) > soglia
            MotionEvent.ACTION_UP -> {
                // The intercepted up never reaches onTouchEvent, so the tap is handled here.
                if (sulPomello) onTouchEvent(e)
                return sulPomello   // sul pomello anche il tap è nostro
            }
        }
        return false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {}
            MotionEvent.ACTION_MOVE -> {
                // dy is the total offset since the down, not the change since the last move.
                val dy = (e.rawY - partenzaY)
                if (!spostato && abs(dy) > soglia) spostato = true
                if (spostato) trascinamento?.spostaDi(dy.toInt())
            }
            MotionEvent.ACTION_UP -> {
                // A touch that never passed the slop counts as a click.
                if (!spostato) performClick()
                trascinamento?.fine(spostato)
            }
            MotionEvent.ACTION_CANCEL -> trascinamento?.fine(spostato)
            else -> return super.onTouchEvent(e)
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun cursoreSotto(x: Int, y: Int): SeekBar? =
        cursori.firstOrNull {
            it.isShown && run {
                r.set(0, 0, it.width, it.height)
                offsetDescendantRectToMyCoords(it, r)
                r.contains(x, y)
            }
        }

    // il pomello prende un margine ai lati; senza pomello vale tutto il cursore
    private fun sulPomelloDi(c: SeekBar, x: Int): Boolean {
        val th = c.thumb ?: return true
        r.set(th.bounds)
        // Thumb bounds are relative to the seekbar's padded area shifted by thumbOffset; this maps
        // them to the seekbar, then to this view.
        r.offset(c.paddingLeft - c.thumbOffset, c.paddingTop)
        offsetDescendantRectToMyCoords(c, r)
        // Only x is checked, with 12 dp of tolerance on each side of the thumb.
        return x in (r.left - aiLati)..(r.right + aiLati)
    }

    override fun shouldDelayChildPressedState(): Boolean = true
}

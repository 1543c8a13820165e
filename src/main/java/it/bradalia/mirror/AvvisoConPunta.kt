package it.bradalia.mirror

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * Un avviso a fumetto: il testo sta in una nuvoletta piena di [coloreAvviso] e,
 * finché [indicaBersaglio] è vero, una punta scende dal fumetto verso il
 * centro di [bersaglio]. Sotto il fumetto resta sempre il posto della punta,
 * così il testo non salta quando la punta compare.
 */
class AvvisoConPunta @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : AppCompatTextView(ctx, attrs) {

    /** Il colore della nuvoletta; il lampeggio lo cambia a ogni battito. */
    var coloreAvviso = 0
        set(valore) {
            field = valore
            fondo.color = valore
            invalidate()
        }

    /** Vero finché la punta indica il [bersaglio]. */
    var indicaBersaglio = false
        set(valore) {
            field = valore
            invalidate()
        }

    /** La vista a cui punta il fumetto, che le sta sopra. */
    var bersaglio: View? = null

    private val fondo = Paint(Paint.ANTI_ALIAS_FLAG)
    private val raggio = RAGGIO_DP * resources.displayMetrics.density
    private val punta = PUNTA_DP * resources.displayMetrics.density
    private val forma = Path()
    private val qui = IntArray(2)
    private val li = IntArray(2)

    init {
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + punta.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val basso = height - punta
        canvas.drawRoundRect(0f, 0f, width.toFloat(), basso, raggio, raggio, fondo)
        val b = bersaglio
        if (indicaBersaglio && b != null && b.isShown) {
            // Il centro del bersaglio nelle coordinate di questa vista, tenuto fuori dagli angoli
            // tondi.
            getLocationInWindow(qui)
            b.getLocationInWindow(li)
            val x = (li[0] - qui[0] + b.width / 2f)
                .coerceAtMost(width - raggio - punta).coerceAtLeast(raggio + punta)
            forma.rewind()
            forma.moveTo(x - punta, basso)
            forma.lineTo(x, height.toFloat())
            forma.lineTo(x + punta, basso)
            forma.close()
            canvas.drawPath(forma, fondo)
        }
        super.onDraw(canvas)
    }

    private companion object {
        const val RAGGIO_DP = 10f // gli angoli della nuvoletta
        const val PUNTA_DP = 10f  // altezza e mezza base della punta
    }
}

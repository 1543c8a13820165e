package it.bradalia.mirror

import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper

/**
 * Il lampeggio di un avviso a schermo: il colore va avanti e indietro tra
 * [daColore] e [aColore] con un ValueAnimator. Se il sistema ha disattivato
 * le animazioni, i due colori si alternano a battute sul thread principale.
 */
class Lampeggio(
    private val daColore: Int,
    private val aColore: Int,
    private val durataMs: Long = 700,
    private val applica: (color: Int) -> Unit,
) {
    private var animazione: ValueAnimator? = null
    private var battito: Runnable? = null
    private val mano = Handler(Looper.getMainLooper())

    fun avvia() {
        // Già in corso: non si riavvia.
        if (animazione?.isRunning == true || battito != null) return
        // Animazioni disattivate dal sistema: si alterna a battute.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            avviaABattute()
            return
        }
        animazione = ValueAnimator.ofArgb(daColore, aColore).apply {
            duration = durataMs
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { applica(it.animatedValue as Int) }
            start()
        }
    }

    /**
     * Il lampeggio a battute: senza animator, alterna i due colori ogni
     * [durataMs] sul thread principale.
     */
    private fun avviaABattute() {
        var acceso = true
        battito = object : Runnable {
            override fun run() {
                applica(if (acceso) daColore else aColore)
                acceso = !acceso
                mano.postDelayed(this, durataMs)
            }
        }
        mano.post(battito!!)
    }

    fun ferma() {
        animazione?.cancel()
        animazione = null
        battito?.let(mano::removeCallbacks)
        battito = null
    }
}

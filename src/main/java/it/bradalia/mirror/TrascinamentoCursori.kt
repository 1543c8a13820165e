/*
 * Drags the cursor frame window vertically. inizio records the starting y, spostaDi adds each
 * delta to it, and fine saves y under ICONA_Y only after a real move.
 */
package it.bradalia.mirror

import android.view.WindowManager
import kotlin.jvm.internal.Ref

/** Gestisce lo spostamento verticale della cornice dei cursori. */
class TrascinamentoCursori(
    private val partenzaY: Ref.IntRef,
    private val params: WindowManager.LayoutParams,
    private val servizio: MirrorService,
    private val cursori: RiquadroCursori,
    private val wm: WindowManager,
) : RiquadroCursori.Trascinamento {
    override fun inizio() { partenzaY.element = params.y }

    override fun spostaDi(dy: Int) {
        val altezza = servizio.resources.displayMetrics.heightPixels
        // Keeps the frame fully on screen: a height of 2000 and a frame of 300 allow y from 0 to
        // 1700, and a frame taller than the screen is pinned at 0.
        val maxY = (altezza - cursori.height).coerceAtLeast(0)
        params.y = (partenzaY.element + dy).coerceIn(0, maxY)
        // A failing layout update is dropped, but params.y has already changed.
        runCatching { wm.updateViewLayout(cursori, params) }
    }

    override fun fine(spostato: Boolean) {
        if (spostato) {
            Preferenze.di(servizio).edit().putInt(Preferenze.ICONA_Y, params.y).apply()
        }
    }
}

/*
 * Returns the full display size in pixels. From API 30 it uses the maximum window bounds, earlier
 * the real metrics of the default display, and on any exception the app resources' display
 * metrics. misure sorts the pair into short and long sides, so the result does not depend on
 * orientation.
 */
package it.bradalia.mirror

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import kotlin.math.max
import kotlin.math.min

/**
 * Dimensioni reali del display: dall'API 30 da `WindowManager.getMaximumWindowMetrics`,
 * prima da `Display.getRealMetrics` del display predefinito.
 */
object Schermo {

    data class Misure(val latoCorto: Int, val latoLungo: Int)

    /** Larghezza × altezza del display del [context]; di ripiego, metriche dell'app. */
    fun larghezzaEAltezza(context: Context): Pair<Int, Int> = runCatching {
        misureVere(context)
    }.getOrElse {
        val dm = context.resources.displayMetrics
        dm.widthPixels to dm.heightPixels
    }

    fun misure(context: Context): Misure {
        val (larghezza, altezza) = larghezzaEAltezza(context)
        // For example, 2400 × 1080 in landscape gives latoCorto 1080 and latoLungo 2400.
        return Misure(min(larghezza, altezza), max(larghezza, altezza))
    }

    private fun misureVere(context: Context): Pair<Int, Int> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
            .let { it.width() to it.height() }
    } else {
        val dm = DisplayMetrics()
        context.getSystemService(DisplayManager::class.java)
            .getDisplay(Display.DEFAULT_DISPLAY)
            .getRealMetrics(dm)
        dm.widthPixels to dm.heightPixels
    }
}

package it.bradalia.mirror

import android.os.Build

/**
 * Dice se serve lo sblocco: vero dalla API 35 in su.
 */
object Sbloccabile {

    /**
     * True only from API 35; earlier versions never need unlocking.
     */
    fun serveSblocco(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
}

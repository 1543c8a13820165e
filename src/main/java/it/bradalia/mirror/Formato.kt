package it.bradalia.mirror

/**
 * Formato di emissione: 600x1024.
 */
object Formato {
    /**
     * Output in pixels: portrait, with the width below the height.
     */
    const val LARGHEZZA = 600
    const val ALTEZZA = 1024
}

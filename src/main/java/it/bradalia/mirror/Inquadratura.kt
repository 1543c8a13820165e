/*
 * Bundles content size, input size, vertical crop, zoom percent and distortion; as a data class,
 * equality compares all seven fields.
 */
package it.bradalia.mirror

data class Inquadratura(
    val larghezzaContenuto: Int,
    val altezzaContenuto: Int,
    val ritaglioVerticale: Float,
    val larghezzaIngresso: Int,
    val altezzaIngresso: Int,
    val ingrandimentoPercento: Int,
    val deformazione: Float,
)

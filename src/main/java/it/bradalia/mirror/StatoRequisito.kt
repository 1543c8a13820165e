package it.bradalia.mirror

/** Un requisito e se è già soddisfatto. */
data class StatoRequisito(val quale: Requisito, val aPosto: Boolean)

package it.bradalia.mirror

import kotlin.comparisons.compareValues
import java.util.Comparator

/**
 * Ordinamento dei dispositivi: prima il comparatore dato, poi, a parità, il nome in minuscolo
 * (un nome mancante vale come vuoto).
 */
class DispositiviComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {

    override fun compare(o: T, o1: T): Int {
        val confronto = comparator.compare(o, o1)
        // Reached only on ties. Both items must then be MainActivity.Grezzo, or the cast throws.
        return if (confronto != 0) confronto else compareValues(
            (o as MainActivity.Grezzo).nome.orEmpty().lowercase(),
            (o1 as MainActivity.Grezzo).nome.orEmpty().lowercase()
        )
    }
}

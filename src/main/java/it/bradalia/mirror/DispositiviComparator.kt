package it.bradalia.mirror

import kotlin.comparisons.compareValues
import java.util.Comparator

/**
 * Ordinamento dei dispositivi: prima il comparatore dato, poi, a parità, il nome in minuscolo
 * (un nome mancante vale come vuoto).
 */
class DispositiviComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val confronto = comparator.compare(a, b)
        // Reached only on ties. Both items must then be MainActivity.Grezzo, or the cast throws.
        return if (confronto != 0) confronto else compareValues(
            (a as MainActivity.Grezzo).nome.orEmpty().lowercase(),
            (b as MainActivity.Grezzo).nome.orEmpty().lowercase()
        )
    }
}

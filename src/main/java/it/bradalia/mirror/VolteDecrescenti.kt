/*
 * Sorts map entries by the volte count of their SensoriGomme.Sensore values.
 */
package it.bradalia.mirror

internal class VolteDecrescenti<T> : Comparator<T> { // il più sentito per primo
  /**
   * Comparing b with a gives the descending order; other element types throw ClassCastException.
   */
  override fun compare(a: T, b: T) =
    ((b as MutableMap.MutableEntry<*, *>).value as SensoriGomme.Sensore).volte.compareTo(
      ((a as MutableMap.MutableEntry<*, *>).value as SensoriGomme.Sensore).volte,
    )
}

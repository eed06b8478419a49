/*
 * Compares comparable values in descending order; reversed() returns the NaturalOrder singleton.
 */
package ordering

internal object ReverseOrder : Comparator<Comparable<Any>> {
    override fun reversed(): Comparator<Comparable<Any>> = NaturalOrder
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)
}

/*
 * Maps each lock provider to the integer a reservation carries for it.
 */
package constants

/**
 * The lock provider of a reservation; value is the reservation's lock provider number.
 */
enum class LockType(val value: Int) {
    SALTO(1),
    ASSA(2)
}

/*
 * A fixed set of request outcomes: one success and four kinds of failure, including lost
 * connectivity.
 */
package constants

/**
 * Outcome of a back-end request, as the tasks in network.requests report it to their listeners.
 */
enum class ResultCode {
    SUCCESS,
    INTERNAL_ERROR,
    INVALID_RESERVATION,
    INVALID_RESERVATION_CODE,
    NO_INTERNET_CONNECTION
}

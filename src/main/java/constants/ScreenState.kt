/*
 * The four screens; using name() as the tag lets each fragment be found again by it.
 */
package constants

/**
 * The screens that MainActivity shows in its fragment container; the name is the fragment's tag.
 */
enum class ScreenState {
    REGISTER,
    SCANNER,
    LOADING,
    ERROR
}

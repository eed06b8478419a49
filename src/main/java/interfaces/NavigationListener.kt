/*
 * Three one-way requests a screen can make; the host decides which screen comes next.
 */
package interfaces

/**
 * Screen changes that the screens ask of their host activity.
 */
interface NavigationListener {
    fun onRegisterRequested()
    fun onRegistrationReset()
    fun onSaltoSetUpComplete()
}

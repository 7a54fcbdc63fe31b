package fr.telvetro.beacon.manager

/**
 * Listener for [android.app.Service] connection events.
 */
interface IServiceConnectionListener
{
    /**
     * Callback triggered when the service has bound to the application.
     */
    fun onServiceConnected()

    /**
     * Callback triggered when the bind procedure fails.
     */
    fun onBindFailure()
}

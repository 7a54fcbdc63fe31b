/*
 * Callback that receives a scan status request's outcome or error message.
 */
package fr.telvetro.beacon.manager

interface IStatusCallback
{
    fun onResult(isScanning: Boolean)
    fun onError(message: String)
}

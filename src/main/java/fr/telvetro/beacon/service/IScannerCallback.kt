/*
 * Declares callbacks for a scanner's start, stop and error events.
 */
package fr.telvetro.beacon.service

import fr.telvetro.beacon.error.ScannerError

interface IScannerCallback {
    fun onStarted()

    fun onStopped()

    fun onError(error: ScannerError)
}

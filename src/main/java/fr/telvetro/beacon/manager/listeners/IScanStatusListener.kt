package fr.telvetro.beacon.manager.listeners

import fr.telvetro.beacon.error.ScanError

/**
 * Observer of basic starting / stopping status of manager.
 */
interface IScanStatusListener {

	/**
	 * Called when a Bluetooth LE scan has started.
	 */
	fun onScanStart()

	/**
	 * Called when a Bluetooth LE scan has stopped.
	 */
	fun onScanStop()

	/**
	 * Called when a Bluetooth LE scan fails to start.
	 *
	 * @param errorCode   error code (ScanCallback.SCAN_FAILED_*) for scan failure.
	 * @param errorReason description of error reason.
	 */
	fun onScanFailed(errorCode: Int, errorReason: String)

	/**
	 * Called when an error occurred in Bluetooth LE API or during scan processing.
	 *
	 * @param scanError The kind of error that occurred.
	 */
	fun onScanError(scanError: ScanError)

	/**
	 * Called when on and off cycling is resumed.<br></br>
	 * To be notified, use [AScanStatusListener] with verbose on.
	 */
	fun onCycleResume()

	/**
	 * Called when on and off cycling is paused.<br></br>
	 * To be notified, use [AScanStatusListener] with verbose on.
	 */
	fun onCyclePause()
}

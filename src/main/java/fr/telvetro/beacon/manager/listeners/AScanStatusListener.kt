package fr.telvetro.beacon.manager.listeners

/**
 * Implement this class to debug automatic on/off manager's cycle.
 */
abstract class AScanStatusListener : IScanStatusListener {

	/**
	 * When enabled, information is provided about automatic on&off scan status.
	 */
	var verbose = false
}

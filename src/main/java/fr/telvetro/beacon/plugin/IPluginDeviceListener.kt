/*
 * Callbacks that AProcessorPlugin posts to the main thread for each device.
 */
package fr.telvetro.beacon.plugin

import fr.telvetro.beacon.device.ADevice

interface IPluginDeviceListener<D : ADevice> {

	fun onDiscovered(device: D)
	fun onUpdated(device: D)
	fun onLost(device: D)
}

/*
 * Tracks devices from raw advertising data without notifying anyone. exploreData creates or
 * updates a device, and provideExtras exposes its string extras. Lost devices are kept for twice
 * the configured timeout.
 */
package fr.telvetro.beacon.plugin

import android.bluetooth.BluetoothDevice
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.device.ADevice
import fr.telvetro.beacon.log.Logger

abstract class AExplorerPlugin<D : ADevice> : ADevicePlugin<D>() {

	abstract fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray): D
	abstract fun updateDevice(device: D, data: ByteArray)
	abstract fun getExtras(device: D): Map<String, String>

	open fun provideExtras(btDevice: BluetoothDevice): Map<String, String>? {
		val device = lookupDevice(btDevice)
		return if (device != null) {
			getExtras(device)
		} else null

	}

	open fun dismissLostDevices(scanContext: ScanContext, actionTimeMillis: Long) {
		// For example, a timeout of 5000 ms at action time 100000 removes devices last seen before
		// 90000.
		removeLostDevices(actionTimeMillis - scanContext.lossSettings.timeoutMillis * 2)
	}

	fun exploreData(btDevice: BluetoothDevice, rssi: Int, data: ByteArray) {
		val device = lookupDevice(btDevice)
		// A first sighting is stored as created, and refreshDevice is not called for it.
		if (device == null) {
			val newDevice = createDevice(btDevice, rssi, data)
			addDevice(newDevice)
			Logger.v(AExplorerPlugin::class.java.simpleName, "Discovered: $newDevice")
		} else {
			updateDevice(device, data)
			refreshDevice(device, rssi)
		}
	}
}

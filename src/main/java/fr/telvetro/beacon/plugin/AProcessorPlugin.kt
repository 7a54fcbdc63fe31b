/*
 * Turns raw advertising data into devices and reports each change to an IPluginDeviceListener.
 * Discovery, update and loss callbacks are posted to the main looper, so they run after the
 * scan-side call returns. A device is lost after one loss timeout.
 */
package fr.telvetro.beacon.plugin

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.device.ADevice

abstract class AProcessorPlugin<D : ADevice>(private val listener: IPluginDeviceListener<D>) : ADevicePlugin<D>() {

	private val handler = Handler(Looper.getMainLooper())

	abstract fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray): D
	abstract fun updateDevice(device: D, data: ByteArray)

	open fun dismissLostDevices(scanContext: ScanContext, actionTimeMillis: Long) {
		removeLostDevices(actionTimeMillis - scanContext.lossSettings.timeoutMillis)
	}

	fun processData(btDevice: BluetoothDevice, rssi: Int, data: ByteArray) {
		val device = lookupDevice(btDevice)
		if (device == null) {
			val newDevice = createDevice(btDevice, rssi, data)
			addDevice(newDevice)
			// The listener gets the same instance that is now stored, so later updates change that
			// object too.
			handler.post { listener.onDiscovered(newDevice) }
		} else {
			updateDevice(device, data)
			refreshDevice(device, rssi)
			handler.post { listener.onUpdated(device) }
		}
	}

	/**
	 * Being final, this method passes every removal made by removeLostDevices on to the listener.
	 */
	final override fun onLost(device: D) {
		handler.post { listener.onLost(device) }
	}
}

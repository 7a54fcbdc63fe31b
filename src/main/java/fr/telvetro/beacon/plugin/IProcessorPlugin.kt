/*
 * Contract for processor plugins. process handles each scan result, and the filter, loss and clear
 * methods have the same signatures as in ADevicePlugin and AProcessorPlugin.
 */
package fr.telvetro.beacon.plugin

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import fr.telvetro.beacon.configuration.DeviceFilter
import fr.telvetro.beacon.configuration.ScanContext

interface IProcessorPlugin {

	fun process(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord): Boolean
	fun dismissLostDevices(scanContext: ScanContext, actionTimeMillis: Long)
	fun setDeviceFilters(filters: List<DeviceFilter>)
	fun getScanFilters(): Collection<ScanFilter>
	fun clear()
}

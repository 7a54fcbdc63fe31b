/*
 * Contract for explorer plugins. explore handles each scan result, and provideExtras returns
 * string extras for a known device. The filter, loss and clear methods have the same signatures as
 * in ADevicePlugin and AExplorerPlugin.
 */
package fr.telvetro.beacon.plugin

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import fr.telvetro.beacon.configuration.DeviceFilter
import fr.telvetro.beacon.configuration.ScanContext

interface IExplorerPlugin {

	fun explore(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord): Boolean
	fun provideExtras(btDevice: BluetoothDevice): Map<String, String>?
	fun dismissLostDevices(scanContext: ScanContext, actionTimeMillis: Long)
	fun setDeviceFilters(filters: List<DeviceFilter>)
	fun getScanFilters(): Collection<ScanFilter>
	fun clear()
}

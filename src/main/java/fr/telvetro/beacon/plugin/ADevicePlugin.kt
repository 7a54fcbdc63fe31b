/*
 * Keeps the devices a plugin has seen and builds the Android scan filters it asks for. Subclasses
 * add devices with addDevice, find them again with lookupDevice and stamp each sighting with
 * refreshDevice. removeLostDevices drops stale ones and calls onLost for each.
 */
package fr.telvetro.beacon.plugin

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import fr.telvetro.beacon.configuration.DeviceFilter
import fr.telvetro.beacon.device.ADevice
import java.util.ArrayList
import java.util.Collections

abstract class ADevicePlugin<D : ADevice> : APlugin() {

	private val devices = HashMap<Int, D>()
	private var deviceFilters: ArrayList<DeviceFilter>? = null
	private val scanFilters = ArrayList<ScanFilter>()

	abstract fun addFilterCriteria(sfb: ScanFilter.Builder)

	open fun setDeviceFilters(filters: List<DeviceFilter>) {
		// Emptying the cache makes the next getScanFilters call rebuild the filters from the new
		// list.
		scanFilters.clear()
		if (deviceFilters == null) {
			deviceFilters = ArrayList()
		} else {
			deviceFilters!!.clear()
		}
		deviceFilters!!.addAll(filters)
	}

	/**
	 * Filters are built on the first call and cached until setDeviceFilters empties them.
	 */
	open fun getScanFilters(): Collection<ScanFilter> {
		// When deviceFilters was set to an empty list, nothing is added here, so every call finds
		// the cache empty and returns an empty list.
		if (scanFilters.isEmpty()) {
			if (deviceFilters != null) {
				for (filter in deviceFilters!!) {
					val builder = ScanFilter.Builder()
						.setDeviceAddress(filter.deviceAddress)
						.setDeviceName(filter.deviceName)

					// Adding plugin filter criteria
					addFilterCriteria(builder)

					scanFilters.add(builder.build())
				}
			} else {
				// With no device filters ever set, one filter carries only the plugin's own
				// criteria.
				val builder = ScanFilter.Builder()

				// Adding plugin filter criteria
				addFilterCriteria(builder)

				scanFilters.add(builder.build())
			}
		}
		return Collections.unmodifiableList(scanFilters)
	}

	open fun clear() {
		devices.clear()
	}

	open fun onLost(device: D) {
	}

	fun lookupDevice(btDevice: BluetoothDevice): D? {
		// A stored device is found only if this key equals the hashCode() used by addDevice.
		return devices[ADevice.getHashCode(btDevice)]
	}

	fun addDevice(device: D) {
		devices[device.hashCode()] = device
	}

	fun refreshDevice(device: D, rssi: Int) {
		device.lastSeenTimestamp = System.currentTimeMillis()
		device.rssi = rssi
	}

	fun removeLostDevices(shiftedTimeMillis: Long) {
		val it = devices.entries.iterator()
		while (it.hasNext()) {
			val device = it.next().value
			// The comparison is strict, and onLost runs before the entry is removed, so a subclass
			// still sees the device there.
			if (device.lastSeenTimestamp < shiftedTimeMillis) {
				onLost(device)
				it.remove()
			}
		}
	}
}

/*
 * Tracks the battery level of devices that send service data under one fixed UUID. explore takes
 * that service data from each scan record, screens it with mismatch and passes it to exploreData
 * from AExplorerPlugin. The createDevice, updateDevice and getExtras overrides forward to Device,
 * which holds the latest percentage. addFilterCriteria puts the same UUID on a scan filter.
 */
package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid
import fr.telvetro.beacon.device.ADevice
import fr.telvetro.beacon.plugin.AExplorerPlugin
import fr.telvetro.beacon.plugin.IExplorerPlugin

class BlueUpExplorerPlugin : AExplorerPlugin<BlueUpExplorerPlugin.Device>(), IExplorerPlugin {
    companion object {
        private val serviceUuid = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb")

        private val emptyData = ByteArray(0)
    }

    /**
     * Model advertising data:
     *
     * 0[1]Battery percentage
     */
    class Device(btDevice: BluetoothDevice, rssi: Int, sd: ByteArray) : ADevice(btDevice, rssi) {
        var battery = 0
            private set

        init {
            update(sd)
        }

        internal fun update(sd: ByteArray) {
            // Only byte 0 is read, and toUByte keeps it unsigned, so 0xFF gives 255 rather than
            // -1.
            battery = sd[0].toUByte().toInt()
        }

        internal val extras: Map<String, String>
            get() {
                val extras = hashMapOf("bp" to battery.toString())
                // The "n" key is added only when the device currently has a non-null name.
                name?.also { extras["n"] = it }
                return extras
            }

        override fun toString(): String {
            return "BlueUp [ad=$address, rs=$rssi, %=$battery, n=$name]"
        }
    }

    override fun explore(
            btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord
    ): Boolean {
        val sd = scanRecord.getServiceData(serviceUuid)
        // The read of byte 0 in Device and the !! below rely on this check, which is given a
        // minimum length of 1 and an empty prefix.
        if (mismatch(sd, 1, emptyData)) {
            return false
        }
        exploreData(btDevice, rssi, sd!!)
        return true
    }

    override fun addFilterCriteria(sfb: ScanFilter.Builder) {
        // The filter uses empty expected data, the same empty prefix that explore hands to
        // mismatch.
        sfb.setServiceData(serviceUuid, emptyData)
    }

    override fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray): Device {
        return Device(btDevice, rssi, data)
    }

    override fun updateDevice(device: Device, data: ByteArray) {
        device.update(data)
    }

    override fun getExtras(device: Device): Map<String, String> {
        return device.extras
    }
}

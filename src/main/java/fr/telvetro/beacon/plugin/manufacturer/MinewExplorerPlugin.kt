/*
 * Recognises advertisements whose service data under a fixed service UUID starts with a two-byte
 * prefix, and tracks the battery percentage they carry. explore screens each scan record and
 * passes accepted data to the base class. The createDevice, updateDevice and getExtras overrides
 * build, refresh and report the nested Device. addFilterCriteria puts the same UUID and prefix
 * into a platform scan filter.
 */
package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid
import fr.telvetro.beacon.device.ADevice
import fr.telvetro.beacon.plugin.AExplorerPlugin
import fr.telvetro.beacon.plugin.IExplorerPlugin

class MinewExplorerPlugin : AExplorerPlugin<MinewExplorerPlugin.Device>(), IExplorerPlugin {

    /**
     * Returns true only when the service data passes mismatch with a minimum length of 3 and the
     * prefix; the !! assumes mismatch rejects null data.
     */
    override fun explore(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord) =
        scanRecord.getServiceData(serviceUuid).let {
            if (mismatch(it, 3, servicePrefix)) {
                false
            } else {
                exploreData(btDevice, rssi, it!!)
                true
            }
        }

    override fun addFilterCriteria(sfb: ScanFilter.Builder) {
        // An Android scan filter with service data matches when the advertised data begins with
        // these bytes, so the platform pre-screens what explore checks again.
        sfb.setServiceData(serviceUuid, servicePrefix)
    }

    override fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray) =
        Device(btDevice, rssi, data)

    override fun updateDevice(device: Device, data: ByteArray) {
        device.update(data)
    }

    override fun getExtras(device: Device) = device.extras

    class Device(btDevice: BluetoothDevice, rssi: Int, sd: ByteArray) : ADevice(btDevice, rssi) {

        internal var batteryPercent = 0
            private set

        init {
            update(sd)
        }

        internal fun update(sd: ByteArray) {
            // Reads the third byte as unsigned: a stored byte of -56 (0xC8) gives 200.
            batteryPercent = sd[2].toInt() and 0xFF
        }

        internal val extras: Map<String, String>
            get() {
                val extras = HashMap<String, String>()
                extras["bp"] = batteryPercent.toString()
                return extras
            }

        override fun toString(): String {
            return "Minew [ad=$address, rs=$rssi, %=$batteryPercent]"
        }
    }

    companion object {

        val serviceUuid: ParcelUuid = ParcelUuid.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        private val servicePrefix = byteArrayOf(0xA1.toByte(), 0x08)
    }
}

/*
 * Recognises advertisements whose service data under a fixed service UUID begins with a one-byte
 * prefix, and tracks a battery voltage and the device name from them. explore accepts data of at
 * least five bytes and passes it to the base class. The createDevice, updateDevice and getExtras
 * overrides build, refresh and report the nested Device. addFilterCriteria narrows the platform
 * scan to the same UUID and prefix.
 */
package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid
import fr.telvetro.beacon.device.ADevice
import fr.telvetro.beacon.plugin.AExplorerPlugin
import fr.telvetro.beacon.plugin.IExplorerPlugin

class MokoExplorerPlugin : AExplorerPlugin<MokoExplorerPlugin.Device>(), IExplorerPlugin {

    override fun explore(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord) =
        scanRecord.getServiceData(serviceUuid).let {
            // A minimum of five bytes covers the indexes 3 and 4 that update reads; the !! assumes
            // mismatch rejects null data.
            if (mismatch(it, 5, servicePrefix)) {
                false
            } else {
                exploreData(btDevice, rssi, it!!)
                true
            }
        }

    override fun addFilterCriteria(sfb: ScanFilter.Builder) {
        sfb.setServiceData(serviceUuid, servicePrefix)
    }

    override fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray) =
        Device(btDevice, rssi, data)

    override fun updateDevice(device: Device, data: ByteArray) {
        device.update(data)
    }

    override fun getExtras(device: Device) = device.extras

    class Device(btDevice: BluetoothDevice, rssi: Int, sd: ByteArray) : ADevice(btDevice, rssi) {

        internal var batteryVoltage = 0
            private set

        init {
            update(sd)
        }

        internal fun update(sd: ByteArray) {
            // Reads bytes 3 and 4 as an unsigned big-endian 16-bit value. The infix and, shl and
            // or share one precedence and apply left to right, so bytes 0x0B and 0xB8 give 11 *
            // 256 + 184 = 3000.
            batteryVoltage = sd[3].toInt() and 0xFF shl 8 or (sd[4].toInt() and 0xFF)
        }

        internal val extras: Map<String, String>
            get() {
                val extras = HashMap<String, String>()
                extras["bv"] = batteryVoltage.toString()
                // Consumers must treat n as optional, because it is present only when the name is
                // non-null.
                name?.let {
                    extras["n"] = it
                }
                return extras
            }

        override fun toString(): String {
            return "Moko [ad=$address, rs=$rssi, bv=$batteryVoltage, n=$name]"
        }
    }

    companion object {

        val serviceUuid: ParcelUuid = ParcelUuid.fromString("0000feab-0000-1000-8000-00805f9b34fb")
        private val servicePrefix = byteArrayOf(0x40)
    }
}

/*
 * Matches manufacturer data under id 6146 that carries the single-byte pattern 0x03 and keeps a
 * Device per advertiser with its firmware number and battery percentage. The scan filter applies
 * the pattern, process repeats a check with offset 4 before passing the payload to processData,
 * and createDevice and updateDevice both reach Device. Firmware is read once when the Device is
 * built; only the battery byte is refreshed on later updates.
 */
package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord

import fr.telvetro.beacon.device.ADevice
import fr.telvetro.beacon.plugin.AProcessorPlugin
import fr.telvetro.beacon.plugin.IPluginDeviceListener
import fr.telvetro.beacon.plugin.IProcessorPlugin

class InvirtusProcessorPlugin(
    listener: IPluginDeviceListener<Device>
) : AProcessorPlugin<InvirtusProcessorPlugin.Device>(listener), IProcessorPlugin {

    override fun process(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord): Boolean {
        val msd = scanRecord.getManufacturerSpecificData(filterCode)
        if (mismatch(msd, 4, filterPattern)) {
            return false
        }

        processData(btDevice, rssi, msd!!)
        return true
    }

    override fun addFilterCriteria(sfb: ScanFilter.Builder) {
        // With no mask given, the pattern must match the first byte of the payload exactly.
        sfb.setManufacturerData(filterCode, filterPattern)
    }

    override fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray): Device {
        return Device(btDevice, rssi, data)
    }

    override fun updateDevice(device: Device, data: ByteArray) {
        device.update(data)
    }

    class Device(btDevice: BluetoothDevice, rssi: Int, msd: ByteArray) : ADevice(btDevice, rssi) {

        /**
         * Bytes 1 and 2 read high-first as one unsigned number, e.g. 0x01, 0x02 give 258; as a val
         * it keeps the first payload's value.
         */
        private val firmware = ((msd[1].toInt() and 0xFF) shl 8) + (msd[2].toInt() and 0xFF)
        /**
         * Declared before the init block so the 0 default is set before update overwrites it with
         * the real reading.
         */
        private var batteryPercent = 0

        init {
            update(msd)
        }

        internal fun update(msd: ByteArray) {
            // Byte 3 taken unsigned, 0 to 255, and replaced on every update.
            batteryPercent = msd[3].toInt() and 0xFF
        }

        override fun toString(): String {
            return "Invirtus [ad=$address, rs=$rssi, fw=$firmware, %=$batteryPercent]"
        }
    }

    companion object {
        private const val filterCode = 6146
        private val filterPattern = byteArrayOf(0x03.toByte())
    }
}

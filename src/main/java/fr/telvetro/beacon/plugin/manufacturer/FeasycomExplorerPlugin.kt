/*
 * Tracks devices that send service data under one fixed UUID, decoding their model, firmware
 * version and battery percentage. explore takes the service data from a scan record, screens it
 * with mismatch and passes it to exploreData from AExplorerPlugin. The createDevice, updateDevice
 * and getExtras overrides forward to Device. Model and firmware are fixed when a Device is built,
 * and later updates change only the battery. addFilterCriteria puts the same UUID on a scan
 * filter.
 */
package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid
import fr.telvetro.beacon.device.ADevice
import fr.telvetro.beacon.plugin.AExplorerPlugin
import fr.telvetro.beacon.plugin.IExplorerPlugin

class FeasycomExplorerPlugin : AExplorerPlugin<FeasycomExplorerPlugin.Device>(), IExplorerPlugin {
    companion object {
        private val serviceUuid = ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb")

        private val emptyData = ByteArray(0)
    }

    /**
     * Model advertising data:
     *
     * 0[1]Model
     * 1[1]Major version
     * 2[1]Minor version
     * 10[1]Battery percentage
     */
    class Device(btDevice: BluetoothDevice, rssi: Int, sd: ByteArray) : ADevice(btDevice, rssi) {
        /**
         * Known codes map to model names. Any other code falls back to the signed byte as text, so
         * 0xC8 shows as "-56".
         */
        val model = when (sd[0].toUByte().toInt()) {
            21 -> "BP102"
            26 -> "BP103"
            27 -> "BP104"
            30 -> "BP101"
            28 -> "BP201"
            29 -> "BP106"
            39 -> "BP108"
            40 -> "BP108N"
            25 -> "BP109"
            36 -> "BP120"
            else -> sd[0].toString()
        }
        /**
         * Both version bytes are masked to unsigned, so bytes 1 and 12 give "1.12".
         */
        val firmwareVersion = "${sd[1].toInt() and 0xff}.${sd[2].toInt() and 0xff}"

        var battery = 0
            private set

        init {
            update(sd)
        }

        internal fun update(sd: ByteArray) {
            // Battery comes from byte 10, read unsigned. Bytes 1 to 9 are not used for it.
            battery = sd[10].toUByte().toInt()
        }

        /**
         * Unlike the BlueUp extras, this map has no name entry. It always holds just "bp" and "m".
         */
        internal fun getExtras(): Map<String, String> {
            return hashMapOf(
                "bp" to battery.toString(),
                "m" to model
            )
        }

        override fun toString(): String {
            return "Feasycom [ad=$address, rs=$rssi, fw=$firmwareVersion, m=$model, %=$battery]"
        }
    }

    override fun explore(
            btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord
    ): Boolean {
        val sd = scanRecord.getServiceData(serviceUuid)
        // The minimum length of 11 covers byte 10, the highest index Device reads. The !! below
        // relies on this check.
        if (mismatch(sd, 11, emptyData)) {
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
        return device.getExtras()
    }
}

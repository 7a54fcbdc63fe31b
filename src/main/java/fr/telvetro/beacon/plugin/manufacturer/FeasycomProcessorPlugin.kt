package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import fr.telvetro.beacon.device.ADevice
import fr.telvetro.beacon.plugin.AProcessorPlugin
import fr.telvetro.beacon.plugin.IPluginDeviceListener
import fr.telvetro.beacon.plugin.IProcessorPlugin
import fr.telvetro.beacon.plugin.Utils
import java.util.StringJoiner

class FeasycomProcessorPlugin(
    listener: IPluginDeviceListener<Device>
) : AProcessorPlugin<FeasycomProcessorPlugin.Device>(listener), IProcessorPlugin {
    companion object {
        private val manufacturerPrefix = byteArrayOf(0x01)
    }

    /**
     * Model advertising data, from offset 1, a sequence of entries:
     *
     * 0[1]Size of the entry, counting the type byte
     * 1[1]Type (0x01 = temperature and humidity)
     * 2-Values
     */
    class Device(
            btDevice: BluetoothDevice, rssi: Int, msd: ByteArray
    ) : ADevice(btDevice, rssi) {
        var temperature: Float? = null
            private set

        var humidity: Float? = null
            private set

        init {
            update(msd)
        }

        internal fun update(msd: ByteArray) {
            val msdLength = msd.size
            var i = 1
            // Each entry takes size + 1 bytes: the size byte, the type byte, then size - 1 value
            // bytes. For example, 05 01 TT TT HH HH holds temperature and humidity. Each pass
            // moves i forward by at least 2, so the loop ends.
            while (msdLength - i >= 2) {
                var size = Utils.readU8(msd, i)
                val type = Utils.readU8(msd, i + 1)
                var j = i + 2
                if (type == 0x01) { // temperature and humidity
                    // A size of 3 or more leaves room for 2 value bytes. Each read takes 2 off
                    // size, so humidity needs an original size of 5 or more.
                    if (size >= 3 && msdLength - j >= 2) {
                        temperature = Utils.readSignedIntFrac(msd, j)
                        j = i + 4
                        size -= 2
                    }
                    if (size >= 3 && msdLength - j >= 2) {
                        humidity = Utils.readSignedIntFrac(msd, j)
                        j += 2
                        size -= 2
                    }
                }
                // For an unknown type, j is i + 2 and size is unchanged, so i lands on i + size + 1.
                i = j
                // skip what remains of the entry
                if (size > 1) {
                    i += size - 1
                }
            }
        }

        override fun toString(): String {
            val j = StringJoiner(", ", "Feasycom [", "]")
            j.add("ad=$address, rs=$rssi")
            temperature?.let { j.add("t=${String.format("%.2f", it)}") }
            humidity?.let { j.add("h=${String.format("%.2f", it)}") }
            return j.toString()
        }
    }

    override fun process(
            btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord
    ): Boolean {
        val msd = scanRecord.getManufacturerSpecificData(65520)
        // Byte 0 is the prefix and entries start at 1. Three bytes give at least one size and type
        // pair.
        if (mismatch(msd, 3, manufacturerPrefix)) {
            return false
        }
        processData(btDevice, rssi, msd!!)
        return true
    }

    override fun addFilterCriteria(sfb: ScanFilter.Builder) {
        sfb.setManufacturerData(65520, manufacturerPrefix)
    }

    override fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray): Device {
        return Device(btDevice, rssi, data)
    }

    override fun updateDevice(device: Device, data: ByteArray) {
        device.update(data)
    }
}

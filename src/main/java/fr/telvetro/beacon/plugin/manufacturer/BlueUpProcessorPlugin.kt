/*
 * Decodes manufacturer data under ID 2137 into a device with model, serial, battery voltage and
 * optional sensor readings. process screens the data with mismatch and passes it to processData
 * from AProcessorPlugin, whose listener comes in through the constructor. createDevice and
 * updateDevice forward to Device.update, which parses a fixed header and then walks type-tagged
 * entries. addFilterCriteria registers the same ID and prefix on a scan filter.
 */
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

class BlueUpProcessorPlugin(
        listener: IPluginDeviceListener<Device>
) : AProcessorPlugin<BlueUpProcessorPlugin.Device>(listener), IProcessorPlugin {
    companion object {
        private val manufacturerPrefix = byteArrayOf(0x02)
    }

    /**
     * Model advertising data (big endian):
     *
     * 1[4]Model * 1000000 + serial number
     * 5[1]Battery voltage in mV (value * 10 + 1700)
     * 6-Environmental data, each entry a type byte followed by its value
     */
    class Device(
            btDevice: BluetoothDevice, rssi: Int, msd: ByteArray
    ) : ADevice(btDevice, rssi) {
        var model = 0
            private set

        var serial = 0
            private set

        var batteryVoltage = 0
            private set

        var temperature: Float? = null
            private set

        var humidity: Float? = null
            private set

        var pressure: Float? = null
            private set

        var co2: Int? = null
            private set

        var x: Float? = null
            private set

        var y: Float? = null
            private set

        var z: Float? = null
            private set

        init {
            update(msd)
        }

        internal fun update(msd: ByteArray) {
            // The bytes are joined big endian. For example, 05 F5 E1 07 gives 100000007, which
            // splits into model 100 and serial 7. A first byte of 0x80 or more overflows Int into
            // a negative value, so model and serial come out negative.
            val serialNumber = msd[1].toUByte().toInt().shl(24) +
                    msd[2].toUByte().toInt().shl(16) +
                    msd[3].toUByte().toInt().shl(8) +
                    msd[4].toUByte().toInt()
            model = serialNumber / 1000000
            serial = serialNumber % 1000000
            // The byte is unsigned, so the voltage ranges from 1700 to 4250 mV. A byte of 100
            // gives 100 * 10 + 1700 = 2700.
            batteryVoltage = msd[5].toUByte().toInt() * 10 + 1700
            val msdLength = msd.size
            var i = 6
            // The loop reads while at least one byte remains. An unknown type byte is skipped on
            // its own. A known type with too few bytes after it uses up only its type byte. The
            // sensor fields are never reset, so a reading absent from this packet keeps its value
            // from an earlier update.
            while (msdLength - i >= 1) {
                val firstByte = msd[i++].toUByte().toInt()
                when (firstByte) {
                    0x6E -> { // temperature
                        if (msdLength - i >= 2) {
                            temperature = Utils.readSigned88(msd, i)
                            i += 2
                        }
                    }
                    0x6D -> { // pressure
                        if (msdLength - i >= 2) {
                            pressure = Utils.readSigned88(msd, i)
                            i += 2
                        }
                    }
                    0x6F -> { // humidity
                        if (msdLength - i >= 2) {
                            humidity = Utils.readSigned88(msd, i)
                            i += 2
                        }
                    }
                    0x6C -> { // co2
                        if (msdLength - i >= 2) {
                            // CO2 is an unsigned 16-bit big-endian value, so 0x01 0x90 gives 400.
                            co2 = msd[i].toUByte().toInt().shl(8) +
                                    msd[i + 1].toUByte().toInt()
                            i += 2
                        }
                    }
                    0xAC -> { // acceleration
                        // All three axes need 6 bytes, so x, y and z are set together or not at
                        // all.
                        if (msdLength - i >= 6) {
                            x = Utils.readSigned88(msd, i)
                            i += 2
                            y = Utils.readSigned88(msd, i)
                            i += 2
                            z = Utils.readSigned88(msd, i)
                            i += 2
                        }
                    }
                }
            }
        }

        override fun toString(): String {
            // The header fields always appear. Each optional reading is added only when it has
            // been set.
            val j = StringJoiner(", ", "BlueUp [", "]")
            j.add("ad=$address, rs=$rssi, m=$model, s=$serial, bv=$batteryVoltage")
            // String.format uses the default locale, so the decimal separator can be a comma.
            temperature?.also { j.add("t=${String.format("%.2f", it)}") }
            humidity?.also { j.add("h=${String.format("%.2f", it)}") }
            pressure?.also { j.add("p=${String.format("%.2f", it)}") }
            co2?.also { j.add("c=$it") }
            // y and z are formatted only when x is set, which the acceleration case ensures
            // happens together. The local x shadows the field.
            x?.also {
                val x = String.format("%.4f", it)
                val y = String.format("%.4f", y)
                val z = String.format("%.4f", z)
                j.add("x=$x, y=$y, z=$z")
            }
            return j.toString()
        }
    }

    override fun process(
            btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord
    ): Boolean {
        val msd = scanRecord.getManufacturerSpecificData(2137)
        // The minimum length of 6 covers indices 0 to 5, which Device.update reads without its own
        // bounds check. The !! below relies on this check.
        if (mismatch(msd, 6, manufacturerPrefix)) {
            return false
        }
        processData(btDevice, rssi, msd!!)
        return true
    }

    override fun addFilterCriteria(sfb: ScanFilter.Builder) {
        // The filter uses the same company ID and prefix that process checks.
        sfb.setManufacturerData(2137, manufacturerPrefix)
    }

    override fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray): Device {
        return Device(btDevice, rssi, data)
    }

    override fun updateDevice(device: Device, data: ByteArray) {
        device.update(data)
    }
}

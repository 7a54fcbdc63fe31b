/*
 * Recognises advertisements whose manufacturer data starts with one of several two-byte markers
 * and turns each payload into a Device holding battery, model, motion-axis, environmental and
 * status-flag readings. The scan filter admits payloads whose second byte is 0xBC and whose first
 * byte has 8 as its high nibble; process then applies the stricter marker checks before handing
 * the payload to processData. createDevice and updateDevice both go through Device.update, which
 * picks a layout from the marker at offset 0. For the non-motion layouts, the model byte is looked
 * up in one of three tables whose second value is a bitmask of the status flags that model
 * reports.
 */
package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord

import fr.telvetro.beacon.device.ADevice
import fr.telvetro.beacon.plugin.AProcessorPlugin
import fr.telvetro.beacon.plugin.IPluginDeviceListener
import fr.telvetro.beacon.plugin.IProcessorPlugin
import fr.telvetro.beacon.plugin.Utils.read16LE
import fr.telvetro.beacon.plugin.Utils.readU16LE
import fr.telvetro.beacon.plugin.Utils.readU8

import java.util.StringJoiner

class Ingics5ProcessorPlugin(
    listener: IPluginDeviceListener<Device>
) : AProcessorPlugin<Ingics5ProcessorPlugin.Device>(listener), IProcessorPlugin {

    override fun process(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord): Boolean {
        val msd = scanRecord.getManufacturerSpecificData(filterCode)

        // The record is rejected only when all four marker checks report a mismatch; one passing
        // check is enough to accept it, whatever layout update later picks.
        if (mismatch(msd, 12, markerAt12) &&
            mismatch(msd, 22, markerAt22) &&
            mismatch(msd, 18, markerAt18) &&
            mismatch(msd, 20, markerAt20)
        ) {
            return false
        }

        processData(btDevice, rssi, msd!!)
        return true
    }

    override fun addFilterCriteria(sfb: ScanFilter.Builder) {
        // With this pattern and mask, byte 0 must have high nibble 8 and byte 1 must equal 0xBC,
        // so payloads starting 0x83, 0x86, 0x87 or 0x88 followed by 0xBC all pass, as does any
        // other 0x8? value.
        sfb.setManufacturerData(filterCode, filterPattern, filterMask)
    }

    override fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray): Device {
        // The new Device decodes the payload in its init block, so it is filled in from the first
        // advertisement it is built from.
        return Device(btDevice, rssi, data)
    }

    override fun updateDevice(device: Device, data: ByteArray) {
        device.update(data)
    }

    /**
     * Every reading has a private setter, so only update changes them; the nullable ones stay null
     * until a payload of a matching layout and model sets them.
     */
    class Device(btDevice: BluetoothDevice, rssi: Int, msd: ByteArray) : ADevice(btDevice, rssi) {
        var model = ""
            private set
        var batteryVoltage = 0
            private set
        var hasPressed: Boolean? = null
            private set
        var hasMotion: Boolean? = null
            private set
        var hasMagnet: Boolean? = null
            private set
        var hasPIR: Boolean? = null
            private set
        var hasDetect: Boolean? = null
            private set
        var x1: Int? = null
            private set
        var y1: Int? = null
            private set
        var z1: Int? = null
            private set
        var x2: Int? = null
            private set
        var y2: Int? = null
            private set
        var z2: Int? = null
            private set
        var x3: Int? = null
            private set
        var y3: Int? = null
            private set
        var z3: Int? = null
            private set
        var temperature: Float? = null
            private set
        var temperatureObject: Float? = null
            private set
        var humidity: Float? = null
            private set
        var illuminance: Int? = null
            private set
        var counter: Int? = null
            private set
        var range: Int? = null
            private set
        var co2: Int? = null
            private set
        var user: Int? = null
            private set

        /**
         * Runs after the property initializers above, because Kotlin runs initializers and init
         * blocks in declaration order; if this block came before the fields, their defaults would
         * overwrite what update just wrote.
         */
        init {
            update(msd)
        }

        /**
         * Values are only ever assigned here and never cleared, so a reading from an earlier
         * packet stays in place when a later packet's layout or model does not carry it.
         */
        internal fun update(msd: ByteArray) {
            val marker = readU16LE(msd, 0)
            val data = readU16LE(msd, 2)
            // The markers are stored as bytes low-first, so the bytes 0x86, 0xBC in markerAt22
            // correspond to the value 0xBC86 tested here.
            if (marker == 0xBC86) { // Motion
                model = "iBS05RG"
                // The low 12 bits, times 10, give the voltage; the two bits above them are the
                // motion and button flags. Example: data 0x312C gives 0x12C = 300, so 3000, with
                // both flags set.
                batteryVoltage = (data and 0x0FFF) * 10
                hasMotion = data and 0x1000 != 0
                hasPressed = data and 0x2000 != 0
                // Three signed x/y/z samples follow at 2-byte steps from offset 4 to 20.
                x1 = read16LE(msd, 4)
                y1 = read16LE(msd, 6)
                z1 = read16LE(msd, 8)
                x2 = read16LE(msd, 10)
                y2 = read16LE(msd, 12)
                z2 = read16LE(msd, 14)
                x3 = read16LE(msd, 16)
                y3 = read16LE(msd, 18)
                z3 = read16LE(msd, 20)
            } else {
                // Outside the motion layout, all 16 bits are voltage with no flag bits, e.g. 300
                // gives 3000.
                batteryVoltage = data * 10
                var supportedData: Int
                // Any marker other than 0xBC87 or 0xBC83, including 0xBC88, falls to the else
                // layout with the model byte at offset 19.
                when (marker) {
                    0xBC87 -> {
                        val modelByte = readU8(msd, 17)
                        // An unknown model byte gets its decimal text as the model and mask 0, so
                        // none of the status flags below are set for it.
                        val md = modelsGroupTwo.getOrDefault(modelByte, (modelByte.toString() to 0))
                        model = md.first
                        supportedData = md.second
                        // Temperature is a signed value in hundredths, e.g. raw 2345 gives 23.45;
                        // humidity in this layout is taken unscaled.
                        if (modelByte == 0x50) temperature = read16LE(msd, 5) / 100F
                        if (modelByte == 0x50) humidity = readU16LE(msd, 7).toFloat()
                        if (modelByte == 0x50) illuminance = readU16LE(msd, 9)
                        x1 = read16LE(msd, 11)
                        y1 = read16LE(msd, 13)
                        z1 = read16LE(msd, 15)
                    }
                    0xBC83 -> {
                        val modelByte = readU8(msd, 11)
                        val md = modelsGroupOne.getOrDefault(modelByte, (modelByte.toString() to 0))
                        model = md.first
                        supportedData = md.second
                        // Offset 7 means different things per model: object temperature, counter
                        // or CO2, so at most one of them is set from it.
                        if (modelByte.let { it == 0x32 || it == 0x48}) temperature = read16LE(msd, 5) / 100F
                        if (modelByte == 0x48) temperatureObject = read16LE(msd, 7) / 100F
                        if (modelByte == 0x31) counter = readU16LE(msd, 7)
                        if (modelByte == 0x34) co2 = readU16LE(msd, 7)
                        // Read for every model in this layout, unlike the model-gated fields
                        // above.
                        user = readU16LE(msd, 9)
                    }
                    else -> {
                        val modelByte = readU8(msd, 19)
                        val md = modelsGroupThree.getOrDefault(modelByte, (modelByte.toString() to 0))
                        model = md.first
                        supportedData = md.second
                        if (modelByte.let { it == 0x41 || it == 0x45 || it == 0x46}) temperature = read16LE(msd, 5) / 100F
                        // In this layout humidity is signed tenths, e.g. raw 456 gives 45.6,
                        // unlike the unscaled value in the 0xBC87 layout.
                        if (modelByte.let { it == 0x41 || it == 0x45 || it == 0x46}) humidity = read16LE(msd, 7) / 10F
                        if (modelByte == 0x42) range = readU16LE(msd, 7)
                        if (modelByte == 0x43) counter = readU16LE(msd, 7)
                        if (modelByte == 0x45) illuminance = readU16LE(msd, 9)
                        if (modelByte == 0x46) co2 = readU16LE(msd, 9)
                    }
                }
                // The status byte is decoded only through the model's mask, so a bit is ignored
                // unless the table says the model reports it.
                val status = readU8(msd, 4)
                // Example: iBS05H has mask 0x01 + 0x04 = 0x05, so status 0x05 sets hasPressed and
                // hasMagnet to true and leaves hasMotion untouched.
                if (supportedData and 0x01 != 0) hasPressed = (status and 0x01) != 0
                if (supportedData and 0x02 != 0) hasMotion = (status and 0x02) != 0
                if (supportedData and 0x04 != 0) hasMagnet = (status and 0x04) != 0
                if (supportedData and 0x10 != 0) hasPIR = (status and 0x10) != 0
                if (supportedData and 0x20 != 0) hasDetect = (status and 0x20) != 0
            }
        }

        override fun toString(): String {
            // Optional fields are appended only when non-null, and flags print as 1 or 0, so the
            // text shows only what some packet has supplied.
            val sj = StringJoiner(", ", "Ingics [", "]")
                .add("ad=$address, rs=$rssi, m=$model, bv=$batteryVoltage")
            if (x1 != null) sj.add("x1=${x1}, y1=$y1, z1=$z1")
            if (temperature != null) sj.add("t=$temperature")
            if (temperatureObject != null) sj.add("to=$temperatureObject")
            if (humidity != null) sj.add("h=$humidity")
            if (illuminance != null) sj.add("i=$illuminance")
            if (counter != null) sj.add("c=$counter")
            if (range != null) sj.add("r=$range")
            if (co2 != null) sj.add("co=$co2")
            if (hasPressed != null) sj.add("b=${if (hasPressed == true) "1" else "0"}")
            if (hasMotion != null) sj.add("m=${if (hasMotion == true) "1" else "0"}")
            if (hasMagnet != null) sj.add("g=${if (hasMagnet == true) "1" else "0"}")
            if (hasPIR != null) sj.add("pi=${if (hasPIR == true) "1" else "0"}")
            if (hasDetect != null) sj.add("d=${if (hasDetect == true) "1" else "0"}")
            if (user != null) sj.add("u=$user")
            return sj.toString()
        }
    }

    companion object {
        /**
         * Manufacturer id passed to both the scan filter and getManufacturerSpecificData, so both
         * look at the same payload.
         */
        private const val filterCode = 2092
        private val filterPattern = byteArrayOf(0x80.toByte(), 0xBC.toByte())
        private val filterMask = byteArrayOf(0xF0.toByte(), 0xFF.toByte())
        private val markerAt12 = byteArrayOf(0x83.toByte(), 0xBC.toByte())
        private val markerAt22 = byteArrayOf(0x86.toByte(), 0xBC.toByte())
        private val markerAt18 = byteArrayOf(0x87.toByte(), 0xBC.toByte())
        private val markerAt20 = byteArrayOf(0x88.toByte(), 0xBC.toByte())

        /**
         * Each entry maps a model byte to its display name and a status-flag mask; the sums are
         * plain additions, so 0x01 + 0x02 becomes 0x03.
         */
        private val modelsGroupOne = mapOf(
            0x30 to ("iBS05" to 0x01),
            0x31 to ("iBS05H" to 0x01 + 0x04),
            0x32 to ("iBS05T" to 0x01),
            0x33 to ("iBS05G" to 0x01 + 0x02),
            0x34 to ("iBS05CO2" to 0x01),
            0x35 to ("iBS05i" to 0x01),
            0x36 to ("iBS06i" to 0x00),
            0x40 to ("iBS06" to 0x00),
            0x48 to ("iBS08" to 0x20),
        )
        private val modelsGroupTwo = mapOf(
            0x50 to ("iBS07" to 0x01),
        )
        private val modelsGroupThree = mapOf(
            0x41 to ("iBS08T" to 0x01),
            0x42 to ("iBS09R" to 0x01),
            0x43 to ("iBS09PS" to 0x20),
            0x44 to ("iBS09PIR" to 0x10),
            0x45 to ("iBS08TL" to 0x01),
            0x46 to ("iBS08IAQ" to 0x01),
        )
    }
}

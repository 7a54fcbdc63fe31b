/*
 * Decodes BLE advertisements that carry manufacturer data under company id 13 into Device objects
 * covering many sensor models. process accepts a record as soon as one of three mismatch checks
 * reports false. Device.update is reached from both createDevice and updateDevice and reads the
 * first 16-bit word. The headers 0xBC81 and 0xBC85 share an axis-sample layout, and all other
 * headers are decoded by the model number at offset 11.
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

/**
 * Decodes Ingics manufacturer specific data (company id 13).
 * The model id is read from byte 11, except for the iBS03RG (0xBC81 header)
 * and iBS03GP (0xBC85 header) layouts, which carry 3 axis samples.
 */
class Ingics2ProcessorPlugin(listener: IPluginDeviceListener<Device>) : AProcessorPlugin<Ingics2ProcessorPlugin.Device>(listener), IProcessorPlugin {

    /**
     * update assigns but never clears, so values from an earlier advertisement persist when a
     * later one does not carry them.
     */
    class Device(btDevice: BluetoothDevice, rssi: Int, msd: ByteArray) : ADevice(btDevice, rssi) {
        var batteryVoltage: Int = 0
            private set
        var model: String = ""
            private set
        var hasPressed: Boolean? = null
            private set
        var hasMotion: Boolean? = null
            private set
        var hasMagnet: Boolean? = null
            private set
        var hasFall: Boolean? = null
            private set
        var hasPIR: Boolean? = null
            private set
        var hasIR: Boolean? = null
            private set
        var hasDigitalInput: Boolean? = null
            private set
        var hasFlood: Boolean? = null
            private set
        var hasLiquid: Boolean? = null
            private set
        var hasDigitalInput2: Boolean? = null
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
        var temperatureProbe: Float? = null
            private set
        var humidity: Int? = null
            private set
        var counter: Int? = null
            private set
        var range: Int? = null
            private set
        var voltage: Int? = null
            private set
        var amperage: Int? = null
            private set
        var user: Int? = null
            private set
        var gp: Float? = null
            private set

        init {
            update(msd)
        }

        internal fun update(msd: ByteArray) {
            val w0 = Utils.readU16LE(msd, 0)
            val w2 = Utils.readU16LE(msd, 2)
            // These two headers set only the model name here and then share the status and axis
            // decoding below.
            if (w0 == 0xBC81) {
                model = "iBS03RG"
            } else if (w0 == 0xBC85) {
                model = "iBS03GP"
                // The unsigned word at offset 22 is divided by 50, so raw 5000 gives 100.0. This
                // reads two bytes past the end of the 0xBC81 layout.
                gp = Utils.readU16LE(msd, 22) / 50.0f
            }
            if (w0 == 0xBC81 || w0 == 0xBC85) {
                // For example, w2 = 0x2064 keeps 0x064 = 100, giving 1000, with pressed (0x2000)
                // true and motion (0x1000) false.
                batteryVoltage = (w2 and 0x0FFF) * 10
                hasMotion = (w2 and 0x1000) != 0
                hasPressed = (w2 and 0x2000) != 0
                x1 = Utils.read16LE(msd, 4)
                y1 = Utils.read16LE(msd, 6)
                z1 = Utils.read16LE(msd, 8)
                x2 = Utils.read16LE(msd, 10)
                y2 = Utils.read16LE(msd, 12)
                z2 = Utils.read16LE(msd, 14)
                x3 = Utils.read16LE(msd, 16)
                y3 = Utils.read16LE(msd, 18)
                z3 = Utils.read16LE(msd, 20)
            } else {
                // A 0xBC83 header is decoded on this path. An unknown model number gets its
                // decimal string and mask 0, which leaves every flag null.
                val mn = Utils.readU8(msd, 11)
                val p = modelTable.getOrDefault(mn, Pair(mn.toString(), 0))
                model = p.first
                val features = p.second
                batteryVoltage = w2 * 10
                val data = Utils.readU8(msd, 4)
                // Mask bits 1, 2, 4, 16 and 32 enable the status bits of the same value at offset
                // 4. Infix `and` binds tighter than `!=`.
                if (features and 1 != 0) hasPressed = (data and 0x01) != 0
                if (features and 2 != 0) hasMotion = (data and 0x02) != 0
                if (features and 4 != 0) hasMagnet = (data and 0x04) != 0
                // Bit 0x08 means a second digital input on model 29 and fall on other models.
                // Model 29's mask 72 = 64+8 includes bit 8, but this branch wins, so hasFall stays
                // null for it.
                if (mn == 29) hasDigitalInput2 = (data and 0x08) != 0
                else if (features and 8 != 0) hasFall = (data and 0x08) != 0
                if (features and 16 != 0) hasPIR = (data and 0x10) != 0
                if (features and 32 != 0) hasIR = (data and 0x20) != 0
                // Bit 0x40 is flood on model 27 and liquid on models 28 and 29. It is a digital
                // input only for other models whose mask has 64, which are models 4 and 37. Models
                // 27 and 28 carry 64 in their mask yet never set hasDigitalInput.
                if (mn == 27) hasFlood = (data and 0x40) != 0
                else if (mn == 28 || mn == 29) hasLiquid = (data and 0x40) != 0
                else if (features and 64 != 0) hasDigitalInput = (data and 0x40) != 0
                // The value is signed hundredths at offset 5: raw 2150 gives 21.5.
                if (mn == 20 || mn == 21 || mn == 23) temperature = Utils.read16LE(msd, 5) / 100.0f
                // The word at offset 7 means different things by model: humidity for 20, and
                // counter for 2, 4, 27, 28, 29 and 37. It is probe temperature for 18, 23 and 35,
                // range for 19 and 26, voltage for 36 and amperage for 38. These sets don't
                // overlap, so each model fills at most one of these fields.
                if (mn == 20) humidity = Utils.readU16LE(msd, 7)
                when (mn) {
                    2, 4, 37 -> counter = Utils.readU16LE(msd, 7)
                    27, 28, 29 -> counter = Utils.readU16LE(msd, 7)
                }
                // Unlike the other offset 7 values, this one is read signed, so raw -500 gives
                // -5.0.
                if (mn == 18 || mn == 23 || mn == 35) temperatureProbe = Utils.read16LE(msd, 7) / 100.0f
                if (mn == 19 || mn == 26) range = Utils.readU16LE(msd, 7)
                if (mn == 36) voltage = Utils.readU16LE(msd, 7)
                if (mn == 38) amperage = Utils.readU16LE(msd, 7)
                // The offset 9 word is stored for every model number on this path.
                user = Utils.readU16LE(msd, 9)
            }
        }

        override fun toString(): String {
            val sb = StringJoiner(", ", "Ingics [", "]")
                .add("ad=$address, rs=$rssi, m=$model, bv=$batteryVoltage")
            // Only the first axis sample is printed, and booleans are shown as 1 or 0.
            x1?.let { sb.add("x1=$it, y1=$y1, z1=$z1") }
            temperature?.let { sb.add("t=$it") }
            temperatureProbe?.let { sb.add("tp=$it") }
            humidity?.let { sb.add("h=$it") }
            counter?.let { sb.add("c=$it") }
            range?.let { sb.add("r=$it") }
            voltage?.let { sb.add("v=$it") }
            amperage?.let { sb.add("a=$it") }
            hasPressed?.let { sb.add("b=${if (it) "1" else "0"}") }
            hasMotion?.let { sb.add("m=${if (it) "1" else "0"}") }
            hasMagnet?.let { sb.add("g=${if (it) "1" else "0"}") }
            hasFall?.let { sb.add("f=${if (it) "1" else "0"}") }
            hasPIR?.let { sb.add("pi=${if (it) "1" else "0"}") }
            hasIR?.let { sb.add("ir=${if (it) "1" else "0"}") }
            hasFlood?.let { sb.add("fl=${if (it) "1" else "0"}") }
            hasLiquid?.let { sb.add("l=${if (it) "1" else "0"}") }
            hasDigitalInput?.let { sb.add("d=${if (it) "1" else "0"}") }
            hasDigitalInput2?.let { sb.add("d2=${if (it) "1" else "0"}") }
            user?.let { sb.add("u=$it") }
            return sb.toString()
        }
    }

    /**
     * Returns false only when all three mismatch checks report true. Evaluation stops at the first
     * check that reports false.
     */
    override fun process(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord): Boolean {
        val msd = scanRecord.getManufacturerSpecificData(13)
        if (mismatch(msd, 22, prefixAt22) && mismatch(msd, 12, prefixAt12) && mismatch(msd, 24, prefixAt24)) return false
        processData(btDevice, rssi, msd!!)
        return true
    }

    override fun addFilterCriteria(sfb: ScanFilter.Builder) {
        // Android compares only the mask bits, which requires high nibble 8 and then 0xBC. The
        // 0x81, 0x83 and 0x85 headers all pass this filter, and process narrows them down.
        sfb.setManufacturerData(13, filterData, filterMask)
    }

    override fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray): Device {
        return Device(btDevice, rssi, data)
    }

    override fun updateDevice(device: Device, data: ByteArray) {
        device.update(data)
    }

    companion object {
        private val filterMask = byteArrayOf(0xF0.toByte(), 0xFF.toByte())
        private val filterData = byteArrayOf(0x80.toByte(), 0xBC.toByte())
        private val prefixAt22 = byteArrayOf(0x81.toByte(), 0xBC.toByte())
        private val prefixAt12 = byteArrayOf(0x83.toByte(), 0xBC.toByte())
        private val prefixAt24 = byteArrayOf(0x85.toByte(), 0xBC.toByte())

        /**
         * Maps the model number to a name and a mask. Bits 1, 2, 4, 8, 16, 32 and 64 gate pressed,
         * motion, magnet, fall, PIR, IR and the 0x40 status bit, whose meaning update picks by
         * model number.
         */
        private val modelTable = mapOf(
            Pair(1, Pair("iBS02PIR2", 16)), // pir
            Pair(2, Pair("iBS02IR2", 32)), // ir
            Pair(4, Pair("iBS02M2", 64)), // digital input
            Pair(16, Pair("iBS03", 5)), // pressed, magnet
            Pair(18, Pair("iBS03P", 0)), // temperature probe
            Pair(19, Pair("iBS03R", 0)), // range
            Pair(20, Pair("iBS03T_RH", 1)), // pressed, temperature, humidity
            Pair(21, Pair("iBS03T", 1)), // pressed, temperature
            Pair(22, Pair("iBS03G", 11)), // pressed, motion, fall
            Pair(23, Pair("iBS03TP", 0)), // temperature, temperature probe
            Pair(24, Pair("iBS04i", 1)), // pressed
            Pair(25, Pair("iBS04", 1)), // pressed
            Pair(26, Pair("iBS03RS", 0)), // range
            Pair(27, Pair("iBS03F", 64)), // flood
            Pair(28, Pair("iBS03Q", 64)), // liquid
            Pair(29, Pair("iBS03QY", 72)), // digital input, liquid
            Pair(35, Pair("iBS03AD-NTC", 0)), // temperature probe
            Pair(36, Pair("iBS03AD-V", 0)), // voltage
            Pair(37, Pair("iBS03AD-D", 64)), // digital input
            Pair(38, Pair("iBS03AD-A", 0)) // amperage
        )
    }
}

/*
 * Decodes BLE advertisements that carry manufacturer data under company id 89 into Device objects
 * holding battery voltage, model, flags, accelerometer samples and temperature. process runs each
 * scan record through mismatch before passing the bytes to processData, and addFilterCriteria
 * gives Android's scanner a coarser prefilter. createDevice and updateDevice both end in
 * Device.update. update picks one of two byte layouts from the first 16-bit word.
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
 * Decodes Ingics manufacturer specific data (company id 89).
 * The model id is read from byte 11, except for the iBS01RG layout (0xBC81 header).
 */
class Ingics1ProcessorPlugin(listener: IPluginDeviceListener<Device>) : AProcessorPlugin<Ingics1ProcessorPlugin.Device>(listener), IProcessorPlugin {

    /**
     * update only ever assigns and never clears a field. A value decoded from one advertisement
     * therefore survives later ones that take the other layout, and nullable fields stay null
     * until some layout sets them.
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
        var humidity: Int? = null
            private set
        var user: Int? = null
            private set

        /**
         * This block must stay after the property declarations. Kotlin runs initializers in
         * textual order, so if it came earlier the defaults would overwrite the decoded values.
         */
        init {
            update(msd)
        }

        internal fun update(msd: ByteArray) {
            val w0 = Utils.readU16LE(msd, 0)
            val w2 = Utils.readU16LE(msd, 2)
            // The header bytes 0x81 0xBC read as 0xBC81. This layout holds nine signed 16-bit axis
            // values at offsets 4 to 21, which form three x/y/z samples.
            if (w0 == 0xBC81) {
                model = "iBS01RG"
                // For example, w2 = 0x313C keeps 0x13C = 316, giving 3160, with motion (0x1000)
                // and pressed (0x2000) both true.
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
                // An unknown model number becomes its decimal string with feature mask 0, so none
                // of the flags below is set.
                val mn = Utils.readU8(msd, 11)
                val p = modelTable.getOrDefault(mn, Pair(mn.toString(), 0))
                model = p.first
                val features = p.second
                batteryVoltage = w2 * 10
                val data = Utils.readU8(msd, 4)
                // Mask bits select status bits at offset 4. iBS01G's mask 11 = 1+2+8 sets pressed,
                // motion and fall and leaves hasMagnet untouched. Infix `and` binds tighter than
                // `!=`, so the test is (features and 1) != 0.
                if (features and 1 != 0) hasPressed = (data and 0x01) != 0
                if (features and 2 != 0) hasMotion = (data and 0x02) != 0
                if (features and 4 != 0) hasMagnet = (data and 0x04) != 0
                if (features and 8 != 0) hasFall = (data and 0x08) != 0
                // The value is signed hundredths: raw 2345 gives 23.45, and raw -150 gives -1.5.
                if (mn == 5 || mn == 7) temperature = Utils.read16LE(msd, 5) / 100.0f
                if (mn == 5) humidity = Utils.readU16LE(msd, 7)
                user = Utils.readU16LE(msd, 9)
            }
        }

        override fun toString(): String {
            // Only the first axis sample is printed, and each optional value appears only once it
            // has been decoded, with booleans shown as 1 or 0.
            val sb = StringJoiner(", ", "Ingics [", "]")
                .add("ad=$address, rs=$rssi, m=$model, bv=$batteryVoltage")
            x1?.let { sb.add("x1=$it, y1=$y1, z1=$z1") }
            temperature?.let { sb.add("t=$it") }
            humidity?.let { sb.add("h=$it") }
            hasPressed?.let { sb.add("b=${if (it) "1" else "0"}") }
            hasMotion?.let { sb.add("m=${if (it) "1" else "0"}") }
            hasMagnet?.let { sb.add("g=${if (it) "1" else "0"}") }
            hasFall?.let { sb.add("f=${if (it) "1" else "0"}") }
            user?.let { sb.add("u=$it") }
            return sb.toString()
        }
    }

    /**
     * Returns false only when both mismatch checks report true.
     */
    override fun process(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord): Boolean {
        val msd = scanRecord.getManufacturerSpecificData(89)
        if (mismatch(msd, 12, prefixAt12) && mismatch(msd, 22, prefixAt22)) return false
        processData(btDevice, rssi, msd!!)
        return true
    }

    override fun addFilterCriteria(sfb: ScanFilter.Builder) {
        // Android compares only the bits set in the mask. Byte 0 needs high nibble 8 and byte 1
        // must be 0xBC, so both the 0x80 and 0x81 headers pass and process makes the finer split.
        sfb.setManufacturerData(89, filterData, filterMask)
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
        private val prefixAt12 = byteArrayOf(0x80.toByte(), 0xBC.toByte())
        private val prefixAt22 = byteArrayOf(0x81.toByte(), 0xBC.toByte())

        private val modelTable = mapOf(
            Pair(3, Pair("iBS01", 1)), // pressed
            Pair(4, Pair("iBS01H", 5)), // pressed, magnet
            Pair(5, Pair("iBS01T", 1)), // pressed
            Pair(6, Pair("iBS01G", 11)), // pressed, motion, fall
            Pair(7, Pair("iBS01T", 1)) // pressed
        )
    }
}

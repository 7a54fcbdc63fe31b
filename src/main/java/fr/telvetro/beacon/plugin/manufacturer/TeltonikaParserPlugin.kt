/*
 * Decodes sensor fields from the manufacturer-specific data under ID 0x089A into a map of short
 * keys to strings. The first byte must be 1 and the second is a flag mask. Each set flag adds a
 * field whose bytes follow in flag order, read through the cursor i, which advances past each
 * field it consumes.
 */
package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.le.ScanRecord
import fr.telvetro.beacon.plugin.APlugin
import fr.telvetro.beacon.plugin.IParserPlugin

class TeltonikaParserPlugin : APlugin(), IParserPlugin {

    /**
     * Returns null when mismatch rejects the data; otherwise returns a map, which is empty when no
     * flag is set.
     */
    override fun parse(scanRecord: ScanRecord): Map<String, String>? {
        val data = scanRecord.getManufacturerSpecificData(0x089A)
        if (mismatch(data, 2, headerPrefix)) {
            return null
        }

        val flags = data!![1].toInt() and 0xFF
        val result = HashMap<String, String>()
        var i = 2
        val size = data.size
        // Temperature is in hundredths. Bytes 0x09, 0xC4 give 2500, stored as 25.0; bytes 0xFF,
        // 0x38 give -256 + 56 = -200, stored as -2.0.
        if (flags and 1 != 0 && size - i >= 2) {
            // Signed high byte
            result["tc"] = (((data[i].toInt() shl 8) + (data[i + 1].toInt() and 0xFF)) / 100.0f).toString()
            i += 2
        }
        if (flags and 2 != 0 && size - i >= 1) {
            result["hp"] = (data[i].toInt() and 0xFF).toString()
            i++
        }
        // Bit 4 only marks that bit 8 holds a state, and it consumes no bytes.
        if (flags and 4 != 0) {
            result["gs"] = if (flags and 8 != 0) "1" else "0"
        }
        if (flags and 0x10 != 0 && size - i >= 2) {
            result["ms"] = if (data[i].toInt() and 0x80 != 0) "1" else "0"
            // The top bit of the first byte is the state and the remaining 15 bits are the count:
            // bytes 0x81, 0x02 give ms 1 and mc 258.
            result["mc"] = ((data[i].toInt() and 0x7F shl 8) + (data[i + 1].toInt() and 0xFF)).toString()
            i += 2
        }
        if (flags and 0x20 != 0 && size - i >= 3) {
            result["ap"] = data[i].toString()
            result["ar"] = ((data[i + 1].toInt() shl 8) + (data[i + 2].toInt() and 0xFF)).toString()
            i += 3
        }
        if (flags and 0x40 != 0) {
            result["bl"] = "1"
        }
        if (flags and 0x80 != 0 && size - i >= 1) {
            // Each unit adds 10 to a base of 2000, so byte 100 gives 3000.
            result["bv"] = ((data[i].toInt() and 0xFF) * 10 + 2000).toString()
        }

        return result
    }

    companion object {

        private val headerPrefix = byteArrayOf(1)
    }
}

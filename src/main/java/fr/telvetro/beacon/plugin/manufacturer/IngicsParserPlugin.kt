/*
 * Extracts battery voltage, model, button state and an id from Ingics manufacturer data, trying
 * manufacturer id 13 first and then 2092 when the first payload fails the marker check. The result
 * is a small string map keyed by short codes, or null when neither payload passes.
 */
package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.le.ScanRecord

import fr.telvetro.beacon.plugin.APlugin
import fr.telvetro.beacon.plugin.IParserPlugin

import java.util.HashMap

class IngicsParserPlugin : APlugin(), IParserPlugin {
    override fun parse(scanRecord: ScanRecord): Map<String, String>? {
        var msd = scanRecord.getManufacturerSpecificData(13)
        if (mismatch(msd, 12, markerAt12)) {
            msd = scanRecord.getManufacturerSpecificData(2092)
            if (mismatch(msd, 12, markerAt12)) {
                return null
            }
        }

        val retMap = HashMap<String, String>()
        // Bytes 2 and 3 read low-first and unsigned, times 10; e.g. bytes 0x2C, 0x01 give 300, so
        // "3000".
        val battery = (((msd!![3].toInt() and 0xFF) shl 8) + (msd[2].toInt() and 0xFF)) * 10
        retMap["bv"] = battery.toString()
        val hw = msd[11].toInt() and 0xFF
        // Only these two model bytes get a button entry, taken from bit 0 of byte 4.
        if (hw.let { it == 0x18 || it == 0x35 }) {
            retMap["b"] = if (msd[4].toInt() and 1 == 0) "0" else "1"
        }
        // The id is bytes 9 and 10 little-endian, unsigned.
        val id = ((msd[10].toInt() and 0xFF) shl 8) + (msd[9].toInt() and 0xFF)
        retMap["u"] = id.toString()
        retMap["m"] = when (hw) {
            0x18 -> "iBS04i"
            0x35 -> "iBS05i"
            0x36 -> "iBS06i"
            else -> hw.toUInt().toString()
        }
        return retMap
    }

    companion object {
        private val markerAt12 = byteArrayOf(0x83.toByte(), 0xBC.toByte())
    }
}

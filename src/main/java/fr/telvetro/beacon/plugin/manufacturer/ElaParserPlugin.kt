/*
 * Turns manufacturer data under ID 1879 into a battery entry keyed "bp", or returns null when the
 * mismatch check rejects it.
 */
package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.le.ScanRecord
import fr.telvetro.beacon.plugin.APlugin
import fr.telvetro.beacon.plugin.IParserPlugin

class ElaParserPlugin : APlugin(), IParserPlugin {
    companion object {
        private val manufacturerPrefix = byteArrayOf(0xf1.toByte())
    }

    override fun parse(scanRecord: ScanRecord): Map<String, String>? {
        val msd = scanRecord.getManufacturerSpecificData(1879)
        if (mismatch(msd, 2, manufacturerPrefix)) {
            return null
        }
        // Byte 1 is read as unsigned through the 0xff mask, so 0x64 gives 100.
        return hashMapOf(
            "bp" to (msd!![1].toInt() and 0xff).toString()
        )
    }
}

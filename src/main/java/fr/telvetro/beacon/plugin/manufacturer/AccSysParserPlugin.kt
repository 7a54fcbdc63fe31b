/*
 * Turns manufacturer data under ID 76 into a battery entry keyed "bp", or returns null when the
 * mismatch check rejects it.
 */
package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.le.ScanRecord
import fr.telvetro.beacon.plugin.APlugin
import fr.telvetro.beacon.plugin.IParserPlugin

class AccSysParserPlugin : APlugin(), IParserPlugin {
    companion object {
        private val manufacturerPrefix = byteArrayOf(0x02, 0x15)
    }

    override fun parse(scanRecord: ScanRecord): Map<String, String>? {
        val msd = scanRecord.getManufacturerSpecificData(76)
        if (mismatch(msd, 24, manufacturerPrefix)) {
            return null
        }
        // Masking with 0xff reads byte 23 as unsigned, so 0xC8 gives 200.
        return hashMapOf(
            "bp" to (msd!![23].toInt() and 0xff).toString()
        )
    }
}

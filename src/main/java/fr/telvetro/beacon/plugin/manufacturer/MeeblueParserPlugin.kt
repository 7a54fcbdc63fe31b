/*
 * Reads the battery voltage from service data under the 0x5000 UUID. Eight-byte payloads keep the
 * voltage at offsets 6 and 7; others keep it at the start. The result is a one-entry map under
 * "bv", or null when the check fails.
 */
package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid

import fr.telvetro.beacon.plugin.APlugin
import fr.telvetro.beacon.plugin.IParserPlugin

import java.util.HashMap

class MeeblueParserPlugin : APlugin(), IParserPlugin {
    override fun parse(scanRecord: ScanRecord): Map<String, String>? {
        val data = scanRecord.getServiceData(serviceUuid)
        if (mismatch(data, 2, emptyPattern)) {
            return null
        }

        val retMap = HashMap<String, String>()
        // Example: an 8-byte payload with bytes 6 and 7 of 0xE8, 0x0B gives 0x0BE8, so "3048".
        val offset = (if (data!!.size == 8) 6 else 0)
        val battery = ((data[offset + 1].toInt() and 0xFF) shl 8) + (data[offset].toInt() and 0xFF)
        retMap["bv"] = battery.toString()
        return retMap
    }

    companion object {
        private val serviceUuid = ParcelUuid.fromString("00005000-0000-1000-8000-00805f9b34fb")
        private val emptyPattern = byteArrayOf()
    }
}

/*
 * Parses an iBeacon advertisement payload into UUID, major, minor and calibrated power, and
 * supplies that power as the distance reference. The payload needs at least 23 bytes.
 */
package fr.telvetro.beacon.device

import android.bluetooth.BluetoothDevice
import java.nio.ByteBuffer
import java.util.UUID

class BeaconDevice(
    btDevice: BluetoothDevice,
    rssi: Int,
    data: ByteArray
) : ACoreDevice(btDevice, rssi) {

    val proximityUUID: UUID
    val major: Int
    val minor: Int
    val txPower: Int

    override val txPowerAt1m: Int
        get() = txPower

    init {
        // Bytes 2–17 are read big-endian as the two halves of the UUID.
        val buf = ByteBuffer.wrap(data, 2, 16)
        proximityUUID = UUID(buf.getLong(), buf.getLong())
        // Major and minor are unsigned 16-bit big-endian values, so bytes 0x01 and 0x02 give 258.
        major = (data.get(18).toInt() and 0xFF shl 8) + (data.get(19).toInt() and 0xFF)
        minor = (data.get(20).toInt() and 0xFF shl 8) + (data.get(21).toInt() and 0xFF)
        // The power byte is kept signed, so 0xFF reads as -1. It serves directly as the 1 m
        // reference.
        txPower = data.get(22).toInt()
    }

    override fun toString(): String {
        val extras = extrasAsString()
        return "iBeacon [" +
                "ad=$address" +
                ", rs=$rssi" +
                ", 1m=$txPower" +
                ", d=$distance" +
                ", Mm=$major.$minor" +
                ", n=$name" + (if (extras == null) "" else ", ex=$extras") +
                "]"
    }
}

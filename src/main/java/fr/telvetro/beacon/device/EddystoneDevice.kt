/*
 * Parses an Eddystone payload into namespace and instance identifiers plus the advertised power.
 * It converts that power to a 1 m reference for the shared distance calculation.
 */
package fr.telvetro.beacon.device

import android.bluetooth.BluetoothDevice
import quavatix.Hex

class EddystoneDevice(
    btDevice: BluetoothDevice,
    rssi: Int,
    data: ByteArray
) : ACoreDevice(btDevice, rssi) {

    val namespace: String
    val instance: String
    val txPower: Int

    // Eddystone advertises the power at 0 m; 41 dB is the loss over the first metre
    override val txPowerAt1m: Int
        get() = txPower - 41

    init {
        namespace = Hex.toHexString(data, 2, 10)
        instance = Hex.toHexString(data, 12, 6)
        // Byte 1 is the signed power. For example, -20 gives a 1 m reference of -61.
        txPower = data[1].toInt()
    }

    companion object {
        internal val buffer = StringBuilder()
    }

    override fun toString(): String {
        val extras = extrasAsString()
        return "Eddystone [" +
                "ad=$address" +
                ", rs=$rssi" +
                ", 0m=$txPower" +
                ", d=$distance" +
                ", id=$namespace.$instance" +
                ", n=$name" + (if (extras == null) "" else ", ex=$extras") +
                "]"
    }
}

/*
 * Holds the state shared by the iBeacon and Eddystone device types. Each scan result calls
 * `update`, which turns the current RSSI into a rounded distance using the subclass's
 * `txPowerAt1m` and merges any extras into a private map. Callers only ever get the extras through
 * a copy or through a string form, so the map is never exposed.
 */
package fr.telvetro.beacon.device

import android.bluetooth.BluetoothDevice
import fr.telvetro.beacon.rssi.IRssiCalculator
import java.util.StringJoiner
import kotlin.math.roundToInt

abstract class ACoreDevice(btDevice: BluetoothDevice, rssi: Int) : ADevice(btDevice, rssi) {
    private val extrasMap = HashMap<String, String>()
    var distance = 0
        private set

    abstract val txPowerAt1m: Int

    /**
     * The RSSI can first be passed through the optional calculator, keyed by this device's address
     * hash. The ratio to the 1 m reference then picks one of two curves. Example with reference
     * -59: an RSSI of -50 gives 0.847^10 ≈ 0.19, which rounds to 0. An RSSI of -70 gives
     * 0.89976·1.186^7.7095 + 0.111 ≈ 3.46, which rounds to 3.
     */
    internal fun update(rssiCalculator: IRssiCalculator?, extras: Map<String, String>?) {
        var rssiRef: Int = txPowerAt1m
        var rssiActual = rssi

        if (rssiCalculator != null) {
            rssiActual = rssiCalculator.calculateRssi(this.hashCode(), rssiActual)
        }

        val distanceRatioLinear = rssiActual * 1.0 / rssiRef
        val distance = if (distanceRatioLinear < 1.0) {
            Math.pow(distanceRatioLinear, 10.0)
        } else {
            // curve fit: coefficient * ratio^exponent + offset
            0.89976 * Math.pow(distanceRatioLinear, 7.7095) + 0.111
        }

        this.distance = distance.roundToInt()

        // New extras overwrite entries with the same keys, and keys from earlier updates are kept.
        if (extras != null) {
            this.extrasMap.putAll(extras)
        }
    }

    val extras: Map<String, String>
        get() = extrasMap.toMap()

    /**
     * Returns null, not "{}", when no extras were ever merged, so `toString` callers can leave out
     * the field.
     */
    fun extrasAsString(): String? {
        if (extrasMap.isEmpty()) {
            return null
        } else {
            val bld = StringJoiner(", ", "{", "}")
            for ((key, value) in extrasMap) {
                bld.add("$key=$value")
            }
            return bld.toString()
        }
    }
}

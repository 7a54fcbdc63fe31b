/*
 * Base for scanned Bluetooth devices: it captures the address, the readable name and the current
 * RSSI. Identity for hashing comes only from the address, and the last-seen and reminder
 * timestamps both start at construction time.
 */
package fr.telvetro.beacon.device

import android.bluetooth.BluetoothDevice
import fr.telvetro.beacon.log.Logger

abstract class ADevice(btDevice: BluetoothDevice, var rssi: Int) {
    val address: String = btDevice.address
    val name: String?
    private val hash: Int

    internal var lastSeenTimestamp: Long = System.currentTimeMillis()
    internal var lastReminded: Long = lastSeenTimestamp

    init {

        // Reading the name can throw SecurityException when the permission is missing. In that
        // case the name is null instead of construction failing.
        name = try {
            btDevice.name
        } catch (e: SecurityException) {
            Logger.w(TAG, "Not allowed to read the device name", e)
            null
        }

        // The hash code is computed once from the address string, so any two objects for the same
        // address hash alike, matching `getHashCode`.
        hash = getHashCode(btDevice)
    }

    override fun hashCode(): Int {
        return hash
    }

    override fun equals(other: Any?): Boolean {
        Logger.w(TAG, "Unimplemented equals() function")
        return super.equals(other)
    }

    companion object {
        private val TAG: String = ADevice::class.java.simpleName

        internal fun getHashCode(btDevice: BluetoothDevice) = btDevice.address.hashCode()
    }
}

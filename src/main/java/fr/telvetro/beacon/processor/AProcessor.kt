/*
 * Tracks BLE devices grouped into spaces and turns scan results and timeouts into listener events.
 * processData gathers extras from the plugins, then either creates a device, asks the subclass for
 * its space and stores it, or refreshes a known one. dismissLostDevices removes devices not seen
 * within the timeout and drops emptied spaces. devicesBySpace, lostTimes and lastEventTimes are
 * shared by both paths, and callbacks are posted to the main thread in call order. setScanContext
 * must run before either method, since both dereference the context with !!.
 */
package fr.telvetro.beacon.processor

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.os.Handler
import android.os.Looper
import android.util.SparseLongArray
import fr.telvetro.beacon.configuration.DeviceFilter
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.device.ADevice
import fr.telvetro.beacon.manager.listeners.IDeviceListener
import fr.telvetro.beacon.manager.listeners.ISpaceListener
import fr.telvetro.beacon.plugin.IExplorerPlugin
import fr.telvetro.beacon.plugin.IParserPlugin
import fr.telvetro.beacon.rssi.IRssiCalculator
import quavatix.LicenseChecker
import java.util.Arrays
import java.util.Collections

abstract class AProcessor<D : ADevice, S>(
    private val deviceListener: IDeviceListener<D, S>?,
    private val spaceListener: ISpaceListener<S>?
) {

    /**
     * Listener callbacks are posted through this main-looper handler, so they run on the main
     * thread after the scan-side state has already changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    // map: space -> (map: device hash code -> device)
    protected val devicesBySpace = HashMap<S, HashMap<Int, D>>()
    /**
     * Maps a space's hash code, or 0 for a null space, to the time onUpdated last fired for it.
     */
    protected val lastEventTimes = SparseLongArray()
    /**
     * Maps a device hash code to the time it was dismissed as lost; such a device is not
     * rediscovered until processData deletes the entry or the purge drops it.
     */
    private val lostTimes = SparseLongArray()
    /**
     * Filled lazily by getScanFilters through buildScanFilters and addScanFilter, and emptied to
     * force a rebuild.
     */
    private val scanFilters: MutableList<ScanFilter> = ArrayList()
    /**
     * Limits the purge of lostTimes to once per 60 seconds.
     */
    private var lastDismissTimeMillis: Long = 0
    private var scanContext: ScanContext? = null

    var deviceFilters: MutableCollection<DeviceFilter>? = null
        private set

    init {
        // Throws if both listeners are null, because the processor would then have nothing to
        // notify.
        if (deviceListener == null && spaceListener == null) {
            throw RuntimeException("A processor must have at least a listener")
        }
        LicenseChecker.checkLicense()
    }

    fun setScanContext(scanContext: ScanContext) {
        this.scanContext = scanContext
    }

    abstract fun buildScanFilters()

    abstract fun createDevice(
        btDevice: BluetoothDevice,
        rssi: Int, data: ByteArray
    ): D

    abstract fun updateDevice(
        device: D,
        rssiCalculator: IRssiCalculator?, extras: Map<String, String>?
    )

    abstract fun inferSpace(device: D): S?

    fun getScanFilters(): Collection<ScanFilter> {
        // An empty list is the signal to rebuild, so a subclass whose buildScanFilters adds
        // nothing rebuilds on every call.
        if (scanFilters.isEmpty()) {
            buildScanFilters()
        }
        return Collections.unmodifiableList(scanFilters)
    }

    fun dismissLostDevices(currentTimeMillis: Long) {
        // At most once a minute, entries lost more than 900000 ms (15 minutes) ago are dropped, so
        // those devices can be rediscovered normally.
        if (currentTimeMillis - lastDismissTimeMillis > 60000) {
            // Purge old lost times
            var i = 0
            while (i < lostTimes.size()) {
                if (currentTimeMillis - lostTimes.valueAt(i) > 900000) {
                    // The loop does not increment after removeAt, because the next entry shifts
                    // into index i.
                    lostTimes.removeAt(i)
                } else {
                    i++
                }
            }
            lastDismissTimeMillis = currentTimeMillis
        }

        // A device last seen before this threshold is lost. With a 10000 ms timeout at time
        // 100000, a device last seen at 89000 is dropped and one last seen at 91000 is kept.
        val timeoutThreshold = currentTimeMillis - scanContext!!.lossSettings.timeoutMillis
        val rssiCalculator = scanContext!!.rssiCalculator
        val it = devicesBySpace.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            val space = entry.key
            val devices = entry.value
            val dit = devices.entries.iterator()
            while (dit.hasNext()) {
                val dentry = dit.next()
                val hashCode = dentry.key
                val device = dentry.value
                if (device.lastSeenTimestamp < timeoutThreshold) {
                    // Signal lost
                    deviceListener?.let { dl -> handler.post { dl.onLost(device, space) } }
                    // Clean RSSI values
                    rssiCalculator?.clear(device.hashCode())
                    // Removing through the iterator avoids a ConcurrentModificationException; the
                    // lost time is recorded under the map key.
                    dit.remove()
                    lostTimes.put(hashCode, currentTimeMillis)
                }
            }
            // A space left empty, whether now or on an earlier pass, is removed and reported as
            // exited.
            if (devices.isEmpty()) {
                spaceListener?.let { sl -> handler.post { sl.onExited(space) } }
                it.remove()
            }
        }
    }

    /**
     * Replaces the contents but keeps the same collection instance; the scan filters are built
     * anew.
     */
    fun setDeviceFilters(filters: List<DeviceFilter>) {
        // Clearing scanFilters makes the next getScanFilters call rebuild them.
        scanFilters.clear()
        if (deviceFilters == null) {
            deviceFilters = ArrayList()
        } else {
            deviceFilters!!.clear()
        }
        deviceFilters!!.addAll(filters)
    }

    /**
     * Resets tracked devices, event times, lost times and scan filters without posting any
     * listener callback; deviceFilters and lastDismissTimeMillis are kept.
     */
    fun clear() {
        scanFilters.clear()
        devicesBySpace.clear()
        lastEventTimes.clear()
        lostTimes.clear()
    }

    fun addScanFilter(scanFilter: ScanFilter) {
        scanFilters.add(scanFilter)
    }

    /**
     * Returns true for null data, for data shorter than minLength, or for any differing prefix
     * byte. minLength must be at least prefix.size, or short data throws. For data A1 08 50 with
     * minLength 3 and prefix A1 08, the result is false.
     */
    fun mismatch(data: ByteArray?, minLength: Int, prefix: ByteArray): Boolean {
        if (data == null || data.size < minLength) {
            return true
        }
        for (i in prefix.indices) {
            if (data[i] != prefix[i]) {
                return true
            }
        }
        return false
    }

    fun processData(
        btDevice: BluetoothDevice,
        rssi: Int,
        data: ByteArray,
        scanRecord: ScanRecord,
        explorerPlugins: List<IExplorerPlugin>?,
        parserPlugins: List<IParserPlugin>?
    ) {
        // Extras come first from the first explorer plugin that returns a map, copied so the
        // parser merge does not alter it. They are then merged with the first parser result that
        // is non-null, and parser keys overwrite explorer keys. return@run stops each scan at its
        // first hit, and an empty map from a parser still stops it.
        var extras: HashMap<String, String>? = null
        run {
            explorerPlugins?.forEach { explorerPlugin ->
                val pExtras: Map<String, String>? = explorerPlugin.provideExtras(btDevice)
                if (pExtras != null) {
                    extras = HashMap(pExtras)
                    return@run
                }
            }
        }
        run {
            parserPlugins?.forEach { parserPlugin ->
                val pExtras: Map<String, String>? = parserPlugin.parse(scanRecord)
                if (pExtras != null) {
                    if (extras == null) {
                        extras = HashMap()
                    }
                    extras!!.putAll(pExtras)
                    return@run
                }
            }
        }

        val hash = ADevice.getHashCode(btDevice)
        // Searches every space linearly for the device hash; a null result means the device is not
        // tracked.
        val contextPair = devicesBySpace.entries.find { spaceEntry ->
            spaceEntry.value.containsKey(hash)
        }
        if (contextPair == null) {
            val hasLost = lostTimes.indexOfKey(hash) >= 0
            // A lost hash code may be detected again after a while, remove it directly if rssi is good
            if (hasLost && rssi > -80) {
                lostTimes.delete(hash)
            }

            // Device still marked as lost, only refresh its lost time
            if (lostTimes.indexOfKey(hash) >= 0) {
                // Each weak sighting pushes the lost time forward, so a device that stays in range
                // but weak remains suppressed beyond the 15-minute purge.
                lostTimes.put(hash, System.currentTimeMillis())
            } else {
                val device: D = createDevice(btDevice, rssi, data)
                // A device with no inferred space is discarded without being stored or reported.
                val space = inferSpace(device) ?: return
                updateDevice(device, scanContext!!.rssiCalculator, extras)
                var devices = devicesBySpace[space]
                if (devices == null) {
                    devices = HashMap()
                    devicesBySpace[space] = devices
                    // A new space is posted as entered before its first device is posted as
                    // discovered.
                    spaceListener?.let { sl -> handler.post { sl.onEntered(space) } }
                }
                devices[device.hashCode()] = device
                deviceListener?.let { dl -> handler.post { dl.onDiscovered(device, space) } }
            }
        } else { // Known device
            val space = contextPair.key
            val devices = contextPair.value
            // The !! holds because contextPair was found by this same key.
            val device = devices[hash]!!
            device.lastSeenTimestamp = System.currentTimeMillis()
            device.rssi = rssi
            updateDevice(device, scanContext!!.rssiCalculator, extras)

            deviceListener?.let { dl ->
                if (scanContext!!.verbose) {
                    handler.post { dl.onKnown(device, space) }
                }

                val reminderIntervalMs = scanContext!!.reminderIntervalSeconds * 1000L
                // A reminder fires once more than the interval has passed since the last one. A
                // 30-second setting gives 30000 ms, and a setting of 0 or less disables reminders.
                if (reminderIntervalMs > 0 && device.lastSeenTimestamp - device.lastReminded > reminderIntervalMs) {
                    handler.post { dl.onKnownReminder(device, space) }
                    device.lastReminded = device.lastSeenTimestamp
                }
            }

            val currentTimeMillis = System.currentTimeMillis()
            // Throttled per space. A missing key reads as 0, so the first update fires. The list is
            // copied here, on the scan thread, so later map changes do not reach the listener.
            if (currentTimeMillis - lastEventTimes.get(space?.hashCode() ?: 0) > scanContext!!.devicesUpdateEventSlowdownMs) {
                lastEventTimes.put(space?.hashCode() ?: 0, currentTimeMillis)
                deviceListener?.let { dl ->
                    val updated = devices.values.toCollection(ArrayList())
                    handler.post { dl.onUpdated(updated, space) }
                }
            }
        }

    }


    protected companion object {

        /**
         * Copies all of src into dest at destPos and returns false. For a null src, it zero-fills
         * length bytes at destPos and returns true, so true means the data was absent.
         */
        fun fillData(
            src: ByteArray?, dest: ByteArray, destPos: Int,
            length: Int
        ): Boolean {
            if (src != null) {
                System.arraycopy(src, 0, dest, destPos, src.size)
                return false
            } else {
                Arrays.fill(dest, destPos, destPos + length, 0.toByte())
                return true
            }
        }
    }
}

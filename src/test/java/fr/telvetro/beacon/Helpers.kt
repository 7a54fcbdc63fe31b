package fr.telvetro.beacon

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.SparseLongArray
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.device.ADevice
import fr.telvetro.beacon.error.ScanError
import fr.telvetro.beacon.error.ScannerError
import fr.telvetro.beacon.manager.listeners.AScanStatusListener
import fr.telvetro.beacon.manager.listeners.IDeviceListener
import fr.telvetro.beacon.manager.listeners.ISpaceListener
import fr.telvetro.beacon.plugin.IPluginDeviceListener
import fr.telvetro.beacon.service.IScannerCallback
import fr.telvetro.beacon.service.ProximityService
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Test helpers: advertisements built from AD structures, and listeners that record what they get. */

fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/** Manufacturer specific data AD structure: company id little-endian, then the data. */
fun msd(companyId: Int, data: ByteArray) =
    bytes(data.size + 3, 0xFF, companyId and 0xFF, companyId shr 8) + data

/** Service data AD structure of a 16-bit service UUID. */
fun serviceData(uuid16: Int, data: ByteArray) =
    bytes(data.size + 3, 0x16, uuid16 and 0xFF, uuid16 shr 8) + data

/** iBeacon manufacturer data: prefix, proximity UUID, major, minor, then -59 dBm at 1 m. */
fun ibeaconData(uuid: ByteArray, major: Int, minor: Int) =
    bytes(0x02, 0x15) + uuid + bytes(major shr 8, major and 0xFF, minor shr 8, minor and 0xFF, 0xC5)

val beaconUuid: UUID = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e")
val beaconUuidBytes: ByteArray = java.nio.ByteBuffer.allocate(16).putLong(beaconUuid.mostSignificantBits)
    .putLong(beaconUuid.leastSignificantBits).array()

fun record(vararg structures: ByteArray): ScanRecord =
    ScanRecord.parseFromBytes(structures.fold(ByteArray(0)) { all, s -> all + s })

val adapter get() = (RuntimeEnvironment.getApplication()
    .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

fun device(address: String = "AA:BB:CC:DD:EE:01") = adapter.getRemoteDevice(address)

fun result(record: ScanRecord, address: String = "AA:BB:CC:DD:EE:01", rssi: Int = -60) =
    ScanResult(device(address), record, rssi, 0L)

/** Starts the scan, anew while the Controller's unlicensed skip leaves it unregistered. */
fun ProximityService.registeredScan(scanContext: ScanContext): ScanCallback {
    val leScanner = shadowOf(adapter.bluetoothLeScanner)
    repeat(30) { if (leScanner.scanCallbacks.isEmpty()) startScan(scanContext, null, null) }
    return leScanner.scanCallbacks.single()
}

/** Runs the main looper until the condition holds, while other threads work. */
fun awaitMain(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * Begins behind the licence: creates the instance without running its constructor, whose licence
 * check refuses here, and sets by name every field that the constructor sets.
 */
fun <T> behindLicence(type: Class<T>, vararg fields: Pair<String, Any?>): T {
    val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    val instance = type.cast((unsafe as sun.misc.Unsafe).allocateInstance(type))
    for ((name, value) in fields) {
        generateSequence<Class<*>>(type) { it.superclass }.firstNotNullOf { c -> c.declaredFields.find { it.name == name } }
            .apply { isAccessible = true }.set(instance, value)
    }
    return instance
}

/** The fields that AProcessor's constructor sets, for one listener of devices and spaces. */
fun processorFields(listener: Any) = arrayOf("deviceListener" to listener, "spaceListener" to listener,
    "handler" to Handler(Looper.getMainLooper()), "devicesBySpace" to HashMap<Any, Any>(),
    "lastEventTimes" to SparseLongArray(), "lostTimes" to SparseLongArray(), "scanFilters" to ArrayList<Any>())

class Events {
    val all: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    fun add(event: String) { all.add(event) }
    override fun toString() = all.toString()
}

class StatusRecorder(val events: Events = Events()) : AScanStatusListener() {
    override fun onScanStart() = events.add("onScanStart")
    override fun onScanStop() = events.add("onScanStop")
    override fun onScanFailed(errorCode: Int, errorReason: String) = events.add("onScanFailed $errorCode $errorReason")
    override fun onScanError(scanError: ScanError) = events.add("onScanError $scanError")
    override fun onCycleResume() = events.add("onCycleResume")
    override fun onCyclePause() = events.add("onCyclePause")
}

class ScannerRecorder(val events: Events = Events()) : IScannerCallback {
    override fun onStarted() = events.add("onStarted")
    override fun onStopped() = events.add("onStopped")
    override fun onError(error: ScannerError) = events.add("onError $error")
}

class PluginRecorder<D : ADevice>(val events: Events = Events()) : IPluginDeviceListener<D> {
    val devices = ArrayList<D>()
    override fun onDiscovered(device: D) { devices.add(device); events.add("onDiscovered ${device.address}") }
    override fun onUpdated(device: D) = events.add("onUpdated ${device.address}")
    override fun onLost(device: D) = events.add("onLost ${device.address}")
}

class SpaceRecorder<D : ADevice, S>(val events: Events = Events()) : IDeviceListener<D, S>, ISpaceListener<S> {
    val devices = ArrayList<D>()
    override fun onDiscovered(device: D, space: S) { devices.add(device); events.add("onDiscovered ${device.address} $space") }
    override fun onKnown(device: D, space: S) = events.add("onKnown ${device.address}")
    override fun onKnownReminder(device: D, space: S) = events.add("onKnownReminder ${device.address}")
    override fun onUpdated(devices: List<D>, space: S) = events.add("onUpdated ${devices.map { it.address }} $space")
    override fun onLost(device: D, space: S) = events.add("onLost ${device.address} $space")
    override fun onEntered(space: S) = events.add("onEntered $space")
    override fun onExited(space: S) = events.add("onExited $space")
}

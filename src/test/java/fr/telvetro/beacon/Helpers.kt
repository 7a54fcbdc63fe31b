package fr.telvetro.beacon

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import fr.telvetro.beacon.device.ADevice
import fr.telvetro.beacon.error.ScanError
import fr.telvetro.beacon.error.ScannerError
import fr.telvetro.beacon.manager.listeners.AScanStatusListener
import fr.telvetro.beacon.plugin.IPluginDeviceListener
import fr.telvetro.beacon.service.IScannerCallback
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: advertisements built from AD structures, and listeners that record what they get. */

fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/** Manufacturer specific data AD structure: company id little-endian, then the data. */
fun msd(companyId: Int, data: ByteArray) =
    bytes(data.size + 3, 0xFF, companyId and 0xFF, companyId shr 8) + data

/** Service data AD structure of a 16-bit service UUID. */
fun serviceData(uuid16: Int, data: ByteArray) =
    bytes(data.size + 3, 0x16, uuid16 and 0xFF, uuid16 shr 8) + data

fun record(vararg structures: ByteArray): ScanRecord =
    ScanRecord.parseFromBytes(structures.fold(ByteArray(0)) { all, s -> all + s })

val adapter get() = (RuntimeEnvironment.getApplication()
    .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

fun device(address: String = "AA:BB:CC:DD:EE:01") = adapter.getRemoteDevice(address)

fun result(record: ScanRecord, address: String = "AA:BB:CC:DD:EE:01", rssi: Int = -60) =
    ScanResult(device(address), record, rssi, 0L)

/** Runs the main looper until the condition holds, while other threads work. */
fun awaitMain(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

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

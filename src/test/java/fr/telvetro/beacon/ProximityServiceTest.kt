/*
 * Tests that ProximityService starts and stops the Bluetooth LE scan on Robolectric's adapter,
 * scanner and power manager, and reports each outcome to a status recorder. Each test builds a
 * scan context with low-latency mode, doze prevention, given loss settings and an Invirtus
 * processor plugin. It then calls startScan or stopScan and reads events after the main looper
 * runs. Two shadows placed at the end of the file replace the scanner's start and the adapter's
 * scanner getter for the failure cases. Monitoring cycles and loss ticks follow the looper clock,
 * which advance moves forward.
 */
package fr.telvetro.beacon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import fr.telvetro.beacon.configuration.LossSettings
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.configuration.ScanFrequency
import fr.telvetro.beacon.configuration.ScanMode
import fr.telvetro.beacon.plugin.manufacturer.InvirtusProcessorPlugin
import fr.telvetro.beacon.service.ProximityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

/** The scan as ProximityService starts it, behind the licence: the service is started directly. */
@RunWith(RobolectricTestRunner::class)
class ProximityServiceTest {

    private val service = Robolectric.buildService(ProximityService::class.java).create().get()
    /**
     * Verbose is on, so cycle pause and resume events are recorded too.
     */
    private val status = StatusRecorder().also { it.verbose = true }
    private val scanner = ScannerRecorder(status.events)
    /**
     * The plugin's device events go to the same list as the status events.
     */
    private val devices = PluginRecorder<InvirtusProcessorPlugin.Device>(status.events)
    private val plugin = InvirtusProcessorPlugin(devices)

    /**
     * Loss settings default unless a test passes shorter timeouts. A null frequency is passed
     * through to the builder unchanged.
     */
    private fun context(frequency: ScanFrequency?, loss: LossSettings = LossSettings.DEFAULT) =
        ScanContext.Builder().apply {
            scanFrequency(frequency)
            scanMode(ScanMode.LOW_LATENCY)
            preventDoze(true)
            lossSettings(loss)
            registerProcessorPlugin(plugin)
        }.build()

    /**
     * Runs main-looper tasks due within the given number of simulated seconds, without real
     * waiting.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun startRegistersFiltersAndModeAndReportsStarted() {
        val scanContext = context(ScanFrequency.RANGING)
        service.startScan(scanContext, status, scanner)
        awaitMain("onScanStart") { "onScanStart" in status.events.all }
        assertEquals(listOf("onStarted", "onScanStart"), status.events.all)
        service.registeredScan(scanContext)
        // Exactly one active scan, carrying the context's gathered filters and the low-latency
        // mode.
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.single()
        assertEquals(scanContext.scanFilters, scan.scanFilters())
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings()!!.scanMode)
    }

    @Test
    fun startWithoutAdapterOrScannerReportsTheCause() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        service.startScan(context(ScanFrequency.MONITORING), status, scanner)
        shadowOf(Looper.getMainLooper()).idle()
        // A missing adapter is reported twice, as a scan error and as an error.
        assertEquals(listOf("onScanError NO_BT_ADAPTER", "onError NO_BT_ADAPTER"), status.events.all)
        // No scan runs: the wake lock is released, and a stop finds the scan already stopped.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        service.stopScan(scanner)
        assertEquals("onError ALREADY_STOPPED", status.events.all.last())
    }

    @Test
    fun startWithBluetoothOffReportsNotOnThenNotRunning() {
        // With BLE scanning not always available and Bluetooth disabled, the scan cannot run. The
        // order of the asserted events shows the not-running error is sent before the
        // Bluetooth-off error.
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        shadowOf(adapter).setEnabled(false)
        service.startScan(context(ScanFrequency.RANGING), status, scanner)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onError UNEXPECTEDLY_STILL_NOT_RUNNING", "onScanError BT_NOT_ON"), status.events.all)
    }

    @Test
    @Config(shadows = [NoLeScannerAdapter::class])
    fun startWithBluetoothOnButNoLeScannerReportsNoLeScanner() {
        shadowOf(adapter).setEnabled(true)
        service.startScan(context(ScanFrequency.RANGING), status, scanner)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onError UNEXPECTEDLY_STILL_NOT_RUNNING", "onScanError NO_BT_LE_SCANNER"), status.events.all)
    }

    @Test
    @Config(shadows = [DeniedScanner::class])
    fun startWithoutPermissionReportsMissingPermission() {
        // The random unlicensed skip calls no scanner at all: start anew until the scanner refuses.
        repeat(30) {
            if ("onScanError MISSING_PERMISSION" !in status.events.all) {
                service.startScan(context(ScanFrequency.RANGING), status, scanner)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        // Only the last two events are compared, because earlier attempts leave their own events.
        assertEquals(listOf("onError UNEXPECTEDLY_STILL_NOT_RUNNING", "onScanError MISSING_PERMISSION"),
            status.events.all.takeLast(2))
    }

    @Test
    fun stopFlushesReportsStoppedAndReleasesTheWakeLock() {
        service.startScan(context(ScanFrequency.MONITORING), status, scanner)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        // preventDoze made the start acquire a wake lock, and stopScan must release it.
        assertTrue(wakeLock.isHeld)
        service.stopScan(scanner)
        awaitMain("onStopped") { "onStopped" in status.events.all }
        assertTrue("onScanStop" in status.events.all)
        assertFalse(wakeLock.isHeld)
        // No scan callback remains registered with the scanner after the stop.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun monitoringPausesAndResumesOnItsPeriods() {
        service.startScan(context(ScanFrequency.MONITORING), status, scanner)
        awaitMain("first resume") { "onCycleResume" in status.events.all }
        // Within 21 simulated seconds the monitoring cycle pauses, and while paused no callback is
        // registered with the scanner.
        advance(21)
        awaitMain("pause") { "onCyclePause" in status.events.all }
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        // Within a further 60 seconds it resumes a second time.
        advance(60)
        awaitMain("resume") { status.events.all.count { it == "onCycleResume" } == 2 }
    }

    @Test
    fun rangingAndQuietListenersGetNoCycleReports() {
        // With verbose off, this listener records no cycle events even though the monitoring cycle
        // runs.
        status.verbose = false
        service.startScan(context(ScanFrequency.MONITORING), status, scanner)
        val ranging = StatusRecorder().also { it.verbose = true }
        // A second service scans in ranging mode with no scanner recorder, so its list has no
        // onStarted. Ranging adds no cycle events even with verbose on.
        Robolectric.buildService(ProximityService::class.java).create().get()
            .startScan(context(ScanFrequency.RANGING), ranging, null)
        advance(100)
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep between idles gives work done off the main looper time to post back before the
        // final idle.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onStarted", "onScanStart"), status.events.all)
        assertEquals(listOf("onScanStart"), ranging.events.all)
    }

    @Test
    fun lostTickReportsDevicesUnseenForTheTimeout() {
        // Ticks follow the looper clock; devices are stamped with the wall clock.
        plugin.process(device(), -60, record(msd(6146, bytes(0x03, 1, 2, 80))))
        service.startScan(context(ScanFrequency.RANGING, LossSettings(1000, 1000, 1000)), status, scanner)
        // After two simulated seconds and 100 real milliseconds, the device is about 100 ms old on
        // the wall clock, under the 1000 ms timeout, so loss ticks have fired without losing it.
        advance(2)
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("onLost AA:BB:CC:DD:EE:01" in status.events.all)
        // After a further real second the device is past 1000 ms old, and one more simulated
        // second brings the tick that reports it lost.
        Thread.sleep(1000)
        advance(1)
        awaitMain("onLost") { "onLost AA:BB:CC:DD:EE:01" in status.events.all }
    }

    @Test
    fun locationReceiverIsRegisteredAndReleasedOnce() {
        val events = Events()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = events.add(intent.action!!)
        }
        service.registerLocationStateReceiver(receiver)
        // The broadcast is limited to this package, and reaches the receiver once the main looper
        // runs.
        service.sendBroadcast(Intent("android.location.MODE_CHANGED").setPackage(service.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("android.location.MODE_CHANGED"), events.all)
        service.unregisterLocationStateReceiver()
        // A second unregister must not throw, and the receiver ends up unregistered either way.
        service.unregisterLocationStateReceiver()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(app.registeredReceivers.none { it.broadcastReceiver === receiver })
    }
}

/** A scanner whose start is refused for lack of the Bluetooth scan permission. */
@Implements(BluetoothLeScanner::class)
class DeniedScanner : ShadowBluetoothLeScanner() {
    @Implementation
    override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback?) {
        // The service reports this refusal as the missing-permission scan error.
        throw SecurityException("Need android.permission.BLUETOOTH_SCAN")
    }
}

/** An adapter that is on but gives no LE scanner. */
@Implements(BluetoothAdapter::class)
class NoLeScannerAdapter : ShadowBluetoothAdapter() {
    @Implementation
    fun getBluetoothLeScanner(): BluetoothLeScanner? = null
}

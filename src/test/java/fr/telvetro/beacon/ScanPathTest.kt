/*
 * Tests the path from the platform scan callback to processors and plugins, with MyScanCallback,
 * Dispatcher, Scheduler and Controller joined over one scan context. Results given to the callback
 * are posted to the scheduler's own looper. There the dispatcher offers each record first to the
 * processor, then to processor plugins and explorer plugins, stopping at the first that accepts.
 * Listener reports then reach the main looper, so both loopers are idled before checking. Other
 * tests cover dropping frames once stopping begins, failure-code names, verbose hex logging,
 * lost-device dismissal and the builder's gathered settings.
 */
package fr.telvetro.beacon

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.os.Handler
import android.os.Looper
import android.util.Log
import fr.telvetro.beacon.configuration.DeviceFilter
import fr.telvetro.beacon.configuration.LossSettings
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.configuration.ScanFrequency
import fr.telvetro.beacon.configuration.ScanMode
import fr.telvetro.beacon.plugin.IExplorerPlugin
import fr.telvetro.beacon.plugin.IParserPlugin
import fr.telvetro.beacon.plugin.manufacturer.InvirtusProcessorPlugin
import fr.telvetro.beacon.plugin.manufacturer.MinewExplorerPlugin
import fr.telvetro.beacon.processor.IProcessor
import fr.telvetro.beacon.rssi.CappedAverageRssiCalculator
import fr.telvetro.beacon.service.Controller
import fr.telvetro.beacon.service.Dispatcher
import fr.telvetro.beacon.service.MyScanCallback
import fr.telvetro.beacon.service.Scheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Frames through MyScanCallback and Dispatcher, joined as ProximityService joins them. */
@RunWith(RobolectricTestRunner::class)
class ScanPathTest {

    private val status = StatusRecorder()
    private val processor = RecordingProcessor()
    private val devices = PluginRecorder<InvirtusProcessorPlugin.Device>()
    private val invirtus = InvirtusProcessorPlugin(devices)
    private val minew = MinewExplorerPlugin()
    private val scanContext = ScanContext.Builder().apply {
        registerProcessor(processor)
        registerProcessorPlugin(invirtus)
        registerExplorerPlugin(minew)
    }.build()
    private val dispatcher = Dispatcher(scanContext)
    /**
     * The callback, dispatcher and controller share one status recorder and scan context.
     */
    private val callback = MyScanCallback(status, dispatcher)
    private val scheduler = Scheduler(
        scanContext,
        Controller(scanContext, adapter, callback, Handler(Looper.getMainLooper()), status, dispatcher)
    ).also {
        // initialize runs before the handler is read. The callback gets that handler, so results
        // it receives are processed on the scheduler thread, not the caller's.
        it.initialize()
        callback.setHandler(it.getHandler())
    }

    /**
     * A manufacturer structure that the Invirtus plugin accepts.
     */
    private val invirtusFrame = msd(6146, bytes(0x03, 1, 2, 80))
    /**
     * A service-data structure that the Minew explorer reads; its last byte, 100, becomes the
     * extras value asserted below.
     */
    private val minewFrame = serviceData(0xFFE1, bytes(0xA1, 0x08, 100))

    /**
     * Processing happens on the scheduler looper and listener reports on the main looper, so both
     * are idled, in that order.
     */
    private fun runScheduler() {
        shadowOf(scheduler.getHandler().looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun framesReachTheDispatcherOnTheSchedulerThreadInChainOrder() {
        // An accepting processor ends the chain, so the plugin sees nothing.
        processor.accept = true
        callback.onScanResult(ScanSettingsCallbackType, result(record(invirtusFrame)))
        runScheduler()
        // The processor records the name of the thread that called it, which is the scheduler's
        // thread.
        assertEquals("ble-sdk-scheduler", processor.threads.single())
        assertEquals(emptyList<String>(), devices.events.all)

        // Refused by the processor: the first plugin that accepts ends the chain.
        processor.accept = false
        // A batch is split into its results, so the processor is called twice more, for three
        // calls in total.
        callback.onBatchScanResults(mutableListOf(
            result(record(invirtusFrame, minewFrame), "AA:BB:CC:DD:EE:01"),
            result(record(minewFrame), "AA:BB:CC:DD:EE:02")
        ))
        runScheduler()
        assertEquals(listOf("onDiscovered AA:BB:CC:DD:EE:01"), devices.events.all)
        // The first result's Invirtus frame is accepted by the processor plugin, so the chain ends
        // before the explorer sees its Minew frame.
        assertNull(minew.provideExtras(device("AA:BB:CC:DD:EE:01")))
        // The second result has only a Minew frame, so the explorer records extras for that
        // address.
        assertEquals(mapOf("bp" to "100"), minew.provideExtras(device("AA:BB:CC:DD:EE:02")))
        assertEquals(3, processor.threads.size)
        // Builds a context and hands it to each registered processor; here it is the same
        // instance.
        assertSame(scanContext, processor.givenContext)
    }

    @Test
    fun framesAfterWillStopAreDropped() {
        // Once the scheduler is told it will stop, both single and batch results are dropped
        // before reaching any processor or plugin.
        scheduler.willStop()
        callback.onScanResult(ScanSettingsCallbackType, result(record(invirtusFrame)))
        callback.onBatchScanResults(mutableListOf(result(record(invirtusFrame))))
        runScheduler()
        assertTrue(processor.threads.isEmpty())
        assertTrue(devices.events.all.isEmpty())
    }

    @Test
    fun scanFailureNamesThePlatformCode() {
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        callback.onScanFailed(ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY)
        callback.onScanFailed(42)
        // Known codes are named after the number. An unknown code such as 42 is named by its own
        // number.
        assertEquals(listOf("onScanFailed 3 INTERNAL_ERROR", "onScanFailed 6 SCANNING_TOO_FREQUENTLY", "onScanFailed 42 42"),
            status.events.all)
    }

    @Test
    fun verboseLoggingHexDumpsTheFrame() {
        callback.processResult(result(record(invirtusFrame)))
        // Nothing is logged while the shared tag is below verbose.
        assertTrue(ShadowLog.getLogsForTag("MyScanCallback").isEmpty())
        ShadowLog.setLoggable("Libbeacon", Log.VERBOSE)
        callback.processResult(result(record(invirtusFrame)))
        // The dump is the record's bytes in hex: length 07 (type, two id bytes and four data
        // bytes), type FF, the id, then 03 01 02 and 80 written as 50.
        assertEquals("BLE frame, ad=AA:BB:CC:DD:EE:01, r=-60\n07 FF 02 18 03 01 02 50 ",
            ShadowLog.getLogsForTag("MyScanCallback").single().msg)
    }

    @Test
    fun lostDevicesAreDismissedByEveryProcessorAndPlugin() {
        invirtus.process(device(), -60, record(invirtusFrame))
        minew.explore(device(), -60, record(minewFrame))
        // The pause puts both sightings strictly before the dismissal time, which a timeout of
        // zero needs.
        Thread.sleep(5)
        // With a timeout of 0 ms, every device seen before now is lost.
        val lossy = ScanContext.Builder().apply {
            lossSettings(LossSettings(0, 0, 0))
            registerProcessor(processor)
            registerProcessorPlugin(invirtus)
            registerExplorerPlugin(minew)
        }.build()
        // A new dispatcher over the lossy context reaches the same processor and plugin instances,
        // so their state from before is dismissed.
        Dispatcher(lossy).dismissLostDevices()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, processor.dismissals)
        assertEquals(listOf("onDiscovered AA:BB:CC:DD:EE:01", "onLost AA:BB:CC:DD:EE:01"), devices.events.all)
        // The explorer forgets the extras of a lost device.
        assertNull(minew.provideExtras(device()))
    }

    @Test
    fun builderSettingsReachTheContextAndFiltersGatherInOrder() {
        val rssi = CappedAverageRssiCalculator(3)
        val loss = LossSettings(1, 2, 3)
        val builder = ScanContext.Builder()
        builder.preventDoze(true).verbose(true).scanFrequency(ScanFrequency.MONITORING).scanMode(ScanMode.LOW_POWER)
            .lossSettings(loss).rssiCalculator(rssi).reminderInterval(30).devicesUpdateEventSlowdown(500)
        builder.registerExplorerPlugin(minew).registerProcessorPlugin(invirtus).registerProcessor(processor)
        val built = builder.build()
        assertEquals(listOf(true, true, ScanFrequency.MONITORING, ScanMode.LOW_POWER, loss, rssi, 30L, 500L),
            listOf(built.preventDoze, built.verbose, built.scanFrequency, built.scanMode, built.lossSettings,
                built.rssiCalculator, built.reminderIntervalSeconds, built.devicesUpdateEventSlowdownMs))
        // Filters are gathered as processors, then processor plugins, then explorer plugins,
        // whatever order they were registered in.
        assertEquals(processor.getScanFilters() + invirtus.getScanFilters() + minew.getScanFilters(), built.scanFilters)
        // With no parser plugin registered, the list is null, not empty.
        assertNull(ScanContext.Builder().build().parserPlugins)
    }
}

/**
 * The callback type given for single results; the callback under test receives it along with each
 * one.
 */
private const val ScanSettingsCallbackType = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES

/** A processor that records where and what it was given, and accepts frames when told to. */
class RecordingProcessor : IProcessor {
    /**
     * The value returned from process: true ends the dispatcher's chain, false passes the frame on
     * to the plugins.
     */
    var accept = false
    /**
     * Synchronized because process runs on the scheduler thread while the test reads the list on
     * its own thread.
     */
    val threads: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    var givenContext: ScanContext? = null
    var dismissals = 0
    /**
     * A single name filter, so the builder test can find it first in the gathered filters.
     */
    private val filters = listOf(ScanFilter.Builder().setDeviceName("processor").build())

    override fun getScanFilters() = filters
    override fun setScanContext(scanContext: ScanContext) { givenContext = scanContext }
    override fun setDeviceFilters(filters: List<DeviceFilter>) {}
    override fun clear() {}
    /**
     * Only counts calls; no devices are tracked.
     */
    override fun dismissLostDevices(currentTimeMillis: Long) { dismissals++ }
    override fun process(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord,
                         explorers: List<IExplorerPlugin>?, parsers: List<IParserPlugin>?): Boolean {
        threads.add(Thread.currentThread().name)
        return accept
    }
}

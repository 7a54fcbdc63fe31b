package fr.telvetro.beacon.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import fr.telvetro.beacon.configuration.ScanContext

/**
 * The class responsible for dispatching the stream of received BLE frames to dedicated
 * {@link IProcessor}s and plugins.
 * <p/>
 * It iterates over all the processors and plugins, calling them successively until one (if any)
 * accepts the given frame, <em>i.e.</em> indicating so by returning {@code true}. It also forwards
 * the {@link IProcessor#dismissLostDevices(long)} calls.
 */
class Dispatcher(private val scanContext: ScanContext) {

    /**
     * These lists are read once from the context at construction.
     */
    private val processors = scanContext.processors
    private val processorPlugins = scanContext.processorPlugins
    private val explorerPlugins = scanContext.explorerPlugins
    private val parserPlugins = scanContext.parserPlugins

    init {
        // Processors get the context once, here, before any frame. Plugins instead receive it on
        // every dismissLostDevices call.
        processors?.forEach { it.setScanContext(scanContext) }
    }

    /**
     * Processes the given data and call the dispatcher logic to update the {@link IProcessor}s.
     *
     * @param btDevice the device that emitted the frame
     * @param rssi the received raw signal strength of the given packet
     * @param scanRecord the advertised data and related information
     */
    fun process(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord) {
        // pass received frames to ad hoc processors (accept on first best attempt)
        if (processors != null) {
            // Order matters: the first processor returning true ends the chain, so later
            // processors and all plugins never see that frame.
            for (processor in processors) {
                if (processor.process(btDevice, rssi, scanRecord, explorerPlugins, parserPlugins)) {
                    return // accepted and processed, stop now
                }
            }
        }
        // pass received frames to plugins (accept on first best attempt)
        if (processorPlugins != null) {
            for (processorPlugin in processorPlugins) {
                if (processorPlugin.process(btDevice, rssi, scanRecord)) {
                    return // accepted and processed, stop now
                }
            }
        }
        // pass received frames to explorer plugins (accept on first best attempt)
        if (explorerPlugins != null) {
            for (explorerPlugin in explorerPlugins) {
                // Explorer plugins run last and only on frames nothing else accepted. If none
                // accepts either, the frame is dropped without any report.
                if (explorerPlugin.explore(btDevice, rssi, scanRecord)) {
                    return // accepted and processed, stop now
                }
            }
        }
    }

    /**
     * Dispatches the "purge old devices" command to all the processors and plugins.
     */
    fun dismissLostDevices() {
        // same timestamp for all plugins
        val now = System.currentTimeMillis()
        // let the devices-per-context decide at their level
        if (processors != null) {
            // Unlike process, every processor and plugin is called here whatever the others do.
            for (processor in processors) {
                processor.dismissLostDevices(now)
            }
        }
        // purge old devices also in plugins
        if (processorPlugins != null) {
            for (processorPlugin in processorPlugins) {
                // pass the ScanContext along
                processorPlugin.dismissLostDevices(scanContext, now)
            }
        }
        // purge old devices also in plugins
        if (explorerPlugins != null) {
            for (explorerPlugin in explorerPlugins) {
                // pass the ScanContext along
                explorerPlugin.dismissLostDevices(scanContext, now)
            }
        }
    }
}

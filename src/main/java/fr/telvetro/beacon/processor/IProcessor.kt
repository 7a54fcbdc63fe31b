package fr.telvetro.beacon.processor

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord

import fr.telvetro.beacon.configuration.DeviceFilter
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.plugin.IExplorerPlugin
import fr.telvetro.beacon.plugin.IParserPlugin

/**
 * Process raw scan data and infer device and space the scan occurred on.
 *
 * The main role is to build scan filters and gather partial data before notifying the device and space listeners
 * about what happened.
 *
 * The pattern for this is quite simple:
 *
 * * 1) implement the buildScanFilters() so that the scan filters provide filtered regions for actual filtering
 * * 2) implement the createDevice to create a new device and the updateDevice so that it updates local data when it gets updated
 * * 3) implement the inferSpace method so that it infers what space the scan occurred on
 *
 * This is quite raw as far as scan data is concerned. For a basic protocol implementation an
 * inherited version of [IProcessor] can remove a big part of the complexity (see [BeaconProcessor])
 */
interface IProcessor {

    /**
     * @return scan filters that will be used as a set for the scan
     */
    fun getScanFilters(): Collection<ScanFilter>

    /**
     * Sets the scan parameters.
     */
    fun setScanContext(scanContext: ScanContext)

    /**
     * Filter devices from the scan
     */
    fun setDeviceFilters(filters: List<DeviceFilter>)

    /**
     * Clears all scan filters and empty the partial device buffer
     */
    fun clear()

    /**
     * Processes received raw data and converts them to useful data (i.e. devices and spaces).
     * @param btDevice the bluetooth device detected by the scanner
     * @param rssi the rssi measurement at the time of the scan
     * @param scanRecord the raw data of the scan
     * @param explorers the explorers that will analyze the synchronized peripheral
     * @param parsers the parsers that will extract and the data broadcasted during this scan
     * @return true if the scan was processed, false otherwise
     */
    fun process(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord,
                explorers: List<IExplorerPlugin>?, parsers: List<IParserPlugin>?): Boolean

    /**
     * Removes devices that are no longer detected
     * @param currentTimeMillis the current timestamp (in millis) used to verify if devices are still alive
     */
    fun dismissLostDevices(currentTimeMillis: Long)

}

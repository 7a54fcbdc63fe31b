/*
 * Turns manufacturer-specific scan data under id 0x4c into BeaconDevice objects and matches each
 * one against a set of BeaconRegion values. The caller fills regions through the setters, then
 * buildScanFilters turns either the device filters or each region into a ScanFilter. Later,
 * process screens every scan record and hands accepted data to processData in the base class,
 * which relies on createDevice, updateDevice and inferSpace. Because buildScanFilters adds
 * EVERYWHERE to an empty regions set, calling it also changes what inferSpace matches afterwards.
 */
package fr.telvetro.beacon.processor

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord

import fr.telvetro.beacon.device.BeaconDevice
import fr.telvetro.beacon.device.BeaconRegion
import fr.telvetro.beacon.manager.listeners.IDeviceListener
import fr.telvetro.beacon.manager.listeners.ISpaceListener
import fr.telvetro.beacon.plugin.IExplorerPlugin
import fr.telvetro.beacon.plugin.IParserPlugin
import fr.telvetro.beacon.rssi.IRssiCalculator

/**
 * Processor for beacon broadcasted data
 * @param deviceListener the device listener
 * @param spaceListener the space listener
 */
class BeaconProcessor(
        deviceListener: IDeviceListener<BeaconDevice, BeaconRegion>,
        spaceListener: ISpaceListener<BeaconRegion>)
    : AProcessor<BeaconDevice, BeaconRegion>(deviceListener, spaceListener), IProcessor {

    companion object {
        /**
         * The iBeacon prefix for raw scan data
         */
        @JvmField
        val iBeaconPrefix = byteArrayOf(0x02.toByte(), 0x15.toByte()) /* corresponds to iBeacon in hexa */
    }

    /**
     * Shared by buildScanFilters and inferSpace; being a HashSet, equal regions collapse into one
     * and iteration order, which decides the region inferSpace returns, does not follow insertion
     * order.
     */
    @JvmField
    val regions = HashSet<BeaconRegion>()

    /**
     * Sets the corresponding region for the scan.
     * An empty region will scan the whole manufacturer specific data with matching prefix
     */
    fun setBeaconRegion(region: BeaconRegion) {
        // Replaces rather than adds, so any earlier region, including an EVERYWHERE added by
        // buildScanFilters, is dropped.
        regions.clear()
        regions.add(region)
    }

    /**
     * Sets the corresponding regions for scan.
     * An empty region will scan the whole manufacturer specific data with matching prefix
     */
    fun setBeaconRegions(regions: Collection<BeaconRegion>) {
        this.regions.clear()
        this.regions.addAll(regions)
    }

    override fun process(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord,
                         explorers: List<IExplorerPlugin>?, parsers: List<IParserPlugin>?): Boolean {
        // getManufacturerSpecificData returns null when the record has no entry for id 0x4c; the
        // check below must turn that case away or the non-null assertion further down throws.
        val data = scanRecord.getManufacturerSpecificData(0x4c) // 0x4c is hex for Apple

        // 23 is the expected data length passed along with the prefix; a rejected record returns
        // false before any device is created or listener reached.
        if (mismatch(data, 23, iBeaconPrefix)) {
            return false
        }

        processData(btDevice, rssi, data!!, scanRecord, explorers, parsers)
        return true
    }

    override fun buildScanFilters() {
        // An empty set becomes EVERYWHERE, so one filter is still built and inferSpace then
        // accepts every device.
        if (regions.isEmpty()) {
            regions.add(BeaconRegion.EVERYWHERE)
        }

        val deviceFilters = deviceFilters
        // Device filters take priority: regions yield no filters, and each device filter only
        // requires the two-byte prefix under id 0x4c.
        if (deviceFilters != null) {
            for (deviceFilter in deviceFilters) {
                val scanFilter = ScanFilter.Builder()
                        .setDeviceAddress(deviceFilter.deviceAddress)
                        .setDeviceName(deviceFilter.deviceName)
                        .setManufacturerData(0x4c, iBeaconPrefix)
                        .build()
                addScanFilter(scanFilter)
            }
        } else {
            for (region in regions) {
                var mask = false
                val len = region.filterAdditionalDataLen
                // copyOf pads with zeros to 2 + len bytes; for len 20 that is 22 bytes, with the
                // prefix at 0..1, proximity at 2..17, major at 18..19 and minor at 20..21, while
                // fields past len stay out of the filter.
                val filterData = iBeaconPrefix.copyOf(2 + len) /* 23 is iBeacon manufacturer data len */
                var offset = 2

                if (len >= 16) {
                    // mask can only become true once len is at least 16, so the mask array built
                    // below is always long enough for its fill up to index 18.
                    mask = fillData(region.proximityBytes, filterData, offset, 16)
                    offset += 16
                }

                if (len >= 18) {
                    mask = fillData(region.majorBytes, filterData, offset, 2) || mask
                    offset += 2
                }

                if (len >= 20) {
                    mask = fillData(region.minorBytes, filterData, offset, 2) || mask
                    offset += 2
                }

                val scanFilterBuilder = ScanFilter.Builder()
                // In onlyKnownData a 0 byte lets that position hold any value and 0xff requires it
                // to equal filterData; a region with a proximity, ANY_MAJOR and a fixed minor at
                // len 20 gives 0xff for 0..17, 0 for 18..19 and 0xff for 20..21.
                if (mask) {
                    val onlyKnownData = ByteArray(filterData.size)
                    onlyKnownData.fill(0xff.toByte(), 0, 2)
                    onlyKnownData.fill((if (region.proximity == null) 0 else 0xff).toByte(), 2, 18)
                    if (len >= 18) {
                        // ANY_MAJOR and ANY_MINOR are wildcards, so their bytes are left out of the
                        // match.
                        onlyKnownData.fill((if (region.major == BeaconRegion.ANY_MAJOR) 0 else 0xff).toByte(), 18, 20)
                    }
                    if (len >= 20) {
                        onlyKnownData.fill((if (region.minor == BeaconRegion.ANY_MINOR) 0 else 0xff).toByte(), 20, 22)
                    }
                    scanFilterBuilder.setManufacturerData(0x4c, filterData, onlyKnownData)
                } else {
                    // Without a mask every byte of filterData must match as given.
                    scanFilterBuilder.setManufacturerData(0x4c, filterData)
                }

                addScanFilter(scanFilterBuilder.build())
            }
        }
    }

    override fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray): BeaconDevice {
        return BeaconDevice(btDevice, rssi, data)
    }

    override fun updateDevice(device: BeaconDevice, rssiCalculator: IRssiCalculator?, extras: Map<String, String>?) {
        device.update(rssiCalculator, extras)
    }

    override fun inferSpace(device: BeaconDevice): BeaconRegion? {
        // match the data observed with one of the requested regions
        for (region in regions) {
            // Returns the first region in HashSet order that fits: EVERYWHERE is tested by
            // identity, while a null proximity and the ANY_ values act as wildcards; null means
            // the device fits no region.
            if (region === BeaconRegion.EVERYWHERE ||
                    (region.proximity == null || device.proximityUUID == region.proximity) &&
                    (region.major == BeaconRegion.ANY_MAJOR || device.major == region.major) &&
                    (region.minor == BeaconRegion.ANY_MINOR || device.minor == region.minor)) {
                return region
            }
        }
        return null
    }
}

/*
 * Reads service data under the UUID in eddystoneServiceUuid, accepts frames starting with frame
 * type 0x00, and matches the resulting EddystoneDevice objects against a set of EddystoneNamespace
 * values. The setters fill namespaces, buildScanFilters turns device filters or namespaces into
 * ScanFilter objects, and process screens each record before passing it to processData in the base
 * class, which uses createDevice, updateDevice and inferSpace. buildScanFilters adds EVERYWHERE
 * when namespaces is empty, which widens what inferSpace accepts from then on.
 */
package fr.telvetro.beacon.processor

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid

import fr.telvetro.beacon.device.EddystoneDevice
import fr.telvetro.beacon.device.EddystoneNamespace
import fr.telvetro.beacon.manager.listeners.IDeviceListener
import fr.telvetro.beacon.manager.listeners.ISpaceListener
import fr.telvetro.beacon.plugin.IExplorerPlugin
import fr.telvetro.beacon.plugin.IParserPlugin
import fr.telvetro.beacon.rssi.IRssiCalculator

/**
 * Processor for eddystone broadcasted data
 * @param deviceListener the device listener
 * @param spaceListener the space listener
 */
class EddystoneProcessor(
        deviceListener: IDeviceListener<EddystoneDevice, EddystoneNamespace>,
        spaceListener: ISpaceListener<EddystoneNamespace>)
    : AProcessor<EddystoneDevice, EddystoneNamespace>(deviceListener, spaceListener), IProcessor {

    companion object {
        /**
         * Service uuid for eddystone protocol
         */
        @JvmField
        val eddystoneServiceUuid = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb") /* corresponds to eddystone service */

        /**
         * Frame type for basic eddystone protocol implementation
         */
        @JvmField
        val uidFrameType = byteArrayOf(0x00)
    }

    /**
     * Shared by buildScanFilters and inferSpace; a HashSet, so equal namespaces collapse and
     * iteration order does not follow insertion order.
     */
    @JvmField
    val namespaces = HashSet<EddystoneNamespace>()

    /**
     * Sets the corresponding namespace for the scan.
     */
    fun setEddystoneNamespace(namespace: EddystoneNamespace) {
        // Replaces the whole set, dropping any EVERYWHERE that buildScanFilters added earlier.
        namespaces.clear()
        namespaces.add(namespace)
    }

    /**
     * Sets the corresponding namespaces for the scan.
     */
    fun setEddystoneNamespaces(namespaces: Collection<EddystoneNamespace>) {
        this.namespaces.clear()
        this.namespaces.addAll(namespaces)
    }

    override fun process(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord,
                         explorers: List<IExplorerPlugin>?, parsers: List<IParserPlugin>?): Boolean {
        // getServiceData returns null when the record carries no data for that UUID; the check
        // below must turn it away or the non-null assertion on data throws.
        val data = scanRecord.getServiceData(eddystoneServiceUuid)

        // 18 is the expected length passed with the frame type prefix; a rejected record returns
        // false before any device is created.
        if (mismatch(data, 18, uidFrameType)) {
            return false
        }

        processData(btDevice, rssi, data!!, scanRecord, explorers, parsers)
        return true
    }

    override fun buildScanFilters() {
        // An empty set becomes EVERYWHERE so one filter is still built and every device matches in
        // inferSpace.
        if (namespaces.isEmpty()) {
            namespaces.add(EddystoneNamespace.EVERYWHERE)
        }

        val deviceFilters = deviceFilters
        // With device filters set, namespaces yield no filters; each device filter requires only
        // the frame type byte in the service data.
        if (deviceFilters != null) {
            for (deviceFilter in deviceFilters) {
                val scanFilter = ScanFilter.Builder()
                        .setDeviceAddress(deviceFilter.deviceAddress)
                        .setDeviceName(deviceFilter.deviceName)
                        .setServiceData(eddystoneServiceUuid, uidFrameType)
                        .build()
                addScanFilter(scanFilter)
            }
        } else {
            for (namespace in namespaces) {
                var mask = false
                val len = namespace.filterAdditionalDataLen
                // Zero-padded to 1 + len bytes, keeping the frame type at index 0.
                val filterData = uidFrameType.copyOf(uidFrameType.size + len)
                var offset = uidFrameType.size

                // Any positive len turns masking on whatever fillData returns; offset++ writes 0
                // at index 1 and moves the namespace start to index 2, where 10 bytes go.
                if (len > 0) {
                    mask = true
                    filterData[offset++] = 0
                    fillData(namespace.namespaceBytes, filterData, offset, 10)
                }

                val scanFilterBuilder = ScanFilter.Builder()
                if (mask) {
                    // 0xff means the byte must match and 0 means any value: with len 11 the
                    // 12-byte mask is 0xff at index 0, 0 at index 1 and 0xff for indices 2..11, so
                    // only the frame type and the 10 namespace bytes are compared.
                    val onlyKnownData = ByteArray(filterData.size)
                    onlyKnownData.fill(0xff.toByte(), 0, uidFrameType.size)
                    onlyKnownData[uidFrameType.size] = 0
                    onlyKnownData.fill(0xff.toByte(), uidFrameType.size + 1, uidFrameType.size + 11)
                    scanFilterBuilder.setServiceData(eddystoneServiceUuid, filterData, onlyKnownData)
                } else {
                    // With len 0 this filters on the single frame type byte.
                    scanFilterBuilder.setServiceData(eddystoneServiceUuid, filterData)
                }

                addScanFilter(scanFilterBuilder.build())
            }
        }
    }

    override fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray): EddystoneDevice {
        return EddystoneDevice(btDevice, rssi, data)
    }

    override fun updateDevice(device: EddystoneDevice, rssiCalculator: IRssiCalculator?, extras: Map<String, String>?) {
        device.update(rssiCalculator, extras)
    }

    override fun inferSpace(device: EddystoneDevice): EddystoneNamespace? {
        // match the data observed with one of the requested namespaces
        for (namespace in namespaces) {
            // Returns the first namespace in HashSet order that is EVERYWHERE by identity or whose
            // namespace equals the device's; null when none fits.
            if (namespace === EddystoneNamespace.EVERYWHERE ||
                    device.namespace == namespace.namespace) {
                return namespace
            }
        }
        return null
    }

}

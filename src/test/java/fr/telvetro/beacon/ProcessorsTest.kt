/*
 * Tests that the beacon and Eddystone processors turn their regions or namespaces into masked scan
 * filters and report matching frames to a recorder as space events. Each processor is built with
 * named field values, including an empty region or namespace set. It is then either registered in
 * a scan context whose callback the service returns, or given frames directly through process.
 * After frames arrive, the test waits on the main looper until the expected number of events is
 * recorded, then compares the events as strings. Dismissal uses a time one minute ahead, so every
 * device seen so far counts as lost.
 */
package fr.telvetro.beacon

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import fr.telvetro.beacon.configuration.DeviceFilter
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.device.BeaconDevice
import fr.telvetro.beacon.device.BeaconRegion
import fr.telvetro.beacon.device.EddystoneDevice
import fr.telvetro.beacon.device.EddystoneNamespace
import fr.telvetro.beacon.plugin.manufacturer.ElaParserPlugin
import fr.telvetro.beacon.processor.BeaconProcessor
import fr.telvetro.beacon.processor.EddystoneProcessor
import fr.telvetro.beacon.service.ProximityService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * BeaconProcessor and EddystoneProcessor, begun behind the licence, registered in the scan context
 * and given frames through the scan callback that ProximityService registered with the scanner.
 */
@RunWith(RobolectricTestRunner::class)
class ProcessorsTest {

    private val service = Robolectric.buildService(ProximityService::class.java).create().get()
    /**
     * Sixteen bytes of 0x11 differ from beaconUuidBytes, so only a region that ignores the UUID
     * can match a frame carrying them.
     */
    private val otherUuidBytes = ByteArray(16) { 0x11 }

    /**
     * Wraps the structures in one record for the given address and delivers it as an all-matches
     * result, the way the scanner would.
     */
    private fun ScanCallback.frame(address: String, vararg structures: ByteArray) =
        onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(record(*structures), address))

    /**
     * Reduces each filter to its manufacturer data, or its service data when there is none, paired
     * with the matching mask. Lists compare by content where byte arrays would not, and the set
     * makes filter order irrelevant. A filter with neither kind of data fails on the non-null
     * assertion.
     */
    private fun filters(filters: Collection<ScanFilter>) = filters.map {
        (it.manufacturerData ?: it.serviceData)!!.toList() to (it.manufacturerDataMask ?: it.serviceDataMask)?.toList()
    }.toSet()

    private fun ibeacon(uuid: ByteArray, major: Int, minor: Int) =
        msd(0x4C, ibeaconData(uuid, major, minor))

    @Test
    fun beaconProcessorFiltersRegionsAndReportsTheirBeacons() {
        val listener = SpaceRecorder<BeaconDevice, BeaconRegion>()
        val processor = behindLicence(BeaconProcessor::class.java, *processorFields(listener), "regions" to HashSet<BeaconRegion>())
        // Any major with a given minor; and a region without proximity, which matches any UUID.
        val desk = BeaconRegion.Builder().name("desk").proximity(beaconUuid).minor(258).build()
        // Has no proximity UUID and no minor, so only major 9 is checked.
        val anyUuid = BeaconRegion.Builder().name("any").major(9).build()
        processor.setBeaconRegions(listOf(desk, anyUuid))
        // -1 is 0xFF as a signed byte, so ff(n) is a mask that compares n bytes exactly.
        val ff = { n: Int -> ByteArray(n) { -1 } }
        // Desk's mask compares the 2 prefix bytes and 16 UUID bytes (18 × 0xFF), skips the major
        // (0, 0), and compares the minor 258 = 0x0102, written as 1, 2. The any region's data
        // holds a zero UUID, and its mask zeroes those 16 bytes, so only the prefix and major 9
        // are compared.
        assertEquals(setOf(
            (bytes(0x02, 0x15) + beaconUuidBytes + bytes(0, 0, 1, 2)).toList() to (ff(18) + bytes(0, 0) + ff(2)).toList(),
            (bytes(0x02, 0x15) + ByteArray(16) + bytes(0, 9)).toList() to (ff(2) + ByteArray(16) + ff(2)).toList()
        ), filters(processor.getScanFilters()))

        val callback = service.registeredScan(ScanContext.Builder().apply {
            registerProcessor(processor)
            registerParserPlugin(ElaParserPlugin())
        }.build())
        // Major 1 and minor 1 match neither desk's minor 258 nor the any region's major 9, so this
        // frame produces no event.
        callback.frame("AA:BB:CC:DD:EE:03", ibeacon(beaconUuidBytes, 1, 1))
        // Matches desk. The extra manufacturer structure is what the registered parser plugin
        // turns into the extras entry asserted below, with 66 as the value.
        callback.frame("AA:BB:CC:DD:EE:01", ibeacon(beaconUuidBytes, 5, 258), msd(1879, bytes(0xF1, 66)))
        // The foreign UUID is ignored by the any region, and major 9 matches it.
        callback.frame("AA:BB:CC:DD:EE:02", ibeacon(otherUuidBytes, 9, 1))
        // A second frame from a known device gives onUpdated instead of another onDiscovered.
        callback.frame("AA:BB:CC:DD:EE:01", ibeacon(beaconUuidBytes, 5, 258))
        awaitMain("onUpdated") { listener.events.all.size == 5 }
        assertEquals(listOf("onEntered $desk", "onDiscovered AA:BB:CC:DD:EE:01 $desk", "onEntered $anyUuid",
            "onDiscovered AA:BB:CC:DD:EE:02 $anyUuid", "onUpdated [AA:BB:CC:DD:EE:01] $desk"), listener.events.all)
        // The first recorded device is the desk beacon, with the major, minor and parsed extras
        // from its frame.
        val beacon = listener.devices.first()
        assertEquals(listOf<Any>(beaconUuid, 5, 258, -59, mapOf("bp" to "66")),
            listOf(beacon.proximityUUID, beacon.major, beacon.minor, beacon.txPower, beacon.extras))

        // One minute ahead of now is past every device's last sighting, so both are lost and both
        // regions are exited.
        processor.dismissLostDevices(System.currentTimeMillis() + 60_000)
        awaitMain("onExited") { listener.events.all.size == 9 }
        // Compared as a set, so the order of events across the two regions is not pinned.
        assertEquals(setOf("onLost AA:BB:CC:DD:EE:01 $desk", "onExited $desk", "onLost AA:BB:CC:DD:EE:02 $anyUuid",
            "onExited $anyUuid"), listener.events.all.drop(5).toSet())

        // Cleared, the processor builds the filters of its new regions.
        val hall = BeaconRegion.Builder().name("hall").proximity(beaconUuid).major(1).minor(2).build()
        processor.setBeaconRegions(listOf(hall))
        // clear runs after the new regions are set, and the filters read afterwards come from hall
        // alone.
        processor.clear()
        // Hall fixes the UUID, major 1 (0, 1) and minor 2 (0, 2), so the whole payload is compared
        // and no mask is needed.
        assertEquals(setOf((bytes(0x02, 0x15) + beaconUuidBytes + bytes(0, 1, 0, 2)).toList() to null),
            filters(processor.getScanFilters()))
        // New device filters give new scan filters.
        processor.setDeviceFilters(listOf(DeviceFilter().setDeviceAddress("AA:BB:CC:DD:EE:07")))
        // The device filter's address replaces the region filters as the only scan filter.
        assertEquals(listOf("AA:BB:CC:DD:EE:07"), processor.getScanFilters().map { it.deviceAddress })
    }

    @Test
    fun beaconProcessorUpdatesWithTheDevicesOfTheirTime() {
        val listener = SpaceRecorder<BeaconDevice, BeaconRegion>()
        val processor = behindLicence(BeaconProcessor::class.java, *processorFields(listener), "regions" to HashSet<BeaconRegion>())
        // The context is given directly, so no scan callback is involved and frames go straight to
        // process.
        processor.setScanContext(ScanContext.Builder().apply { registerProcessor(processor) }.build())
        // Before the main looper runs: a beacon seen again, so its space is updated, then another one.
        for (address in listOf("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02")) {
            // Null explorer and parser lists mean only the processor's own parsing applies to this
            // frame.
            processor.process(device(address), -60, record(ibeacon(beaconUuidBytes, 1, 2)), null, null)
        }
        awaitMain("onDiscovered") { listener.events.all.size == 4 }
        // With no regions, events fall in the everywhere region. Event index 2 lists only the
        // first device, because the second was not yet discovered when the update was made.
        assertEquals("onUpdated [AA:BB:CC:DD:EE:01] ${BeaconRegion.EVERYWHERE}", listener.events.all[2])
    }

    @Test
    fun eddystoneProcessorFiltersNamespacesAndReportsUidFrames() {
        val listener = SpaceRecorder<EddystoneDevice, EddystoneNamespace>()
        val processor = behindLicence(EddystoneProcessor::class.java, *processorFields(listener),
            "namespaces" to HashSet<EddystoneNamespace>())
        // The namespace string is 20 hex digits, which is the 10 bytes written out below.
        val office = EddystoneNamespace.Builder().name("office").namespace("0A0B0C0D0E0F101112AB").build()
        processor.setEddystoneNamespace(office)
        val namespace = bytes(0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0xAB)
        // The mask compares the first byte, which must be 0x00, skips the tx-power byte, and
        // compares all 10 namespace bytes.
        assertEquals(setOf((bytes(0, 0) + namespace).toList() to (bytes(0xFF, 0) + ByteArray(10) { -1 }).toList()),
            filters(processor.getScanFilters()))

        val callback = service.registeredScan(ScanContext.Builder().apply { registerProcessor(processor) }.build())
        val instance = bytes(1, 2, 3, 4, 5, 6)
        // Frame type 0x00 but an all-zero namespace, so the namespace bytes fail the filter.
        callback.frame("AA:BB:CC:DD:EE:02", serviceData(0xFEAA, bytes(0x00, 0xEE) + ByteArray(10) + instance))
        // The right namespace, but the first byte 0x10 fails the masked 0x00, so no event follows.
        callback.frame("AA:BB:CC:DD:EE:03", serviceData(0xFEAA, bytes(0x10, 0xEE) + namespace + instance))
        callback.frame("AA:BB:CC:DD:EE:01", serviceData(0xFEAA, bytes(0x00, 0xEE) + namespace + instance))
        awaitMain("onDiscovered") { listener.events.all.size == 2 }
        assertEquals(listOf("onEntered $office", "onDiscovered AA:BB:CC:DD:EE:01 $office"), listener.events.all)
        val eddystone = listener.devices.single()
        // The instance bytes 1 to 6 read back as hex, and 0xEE (238) taken as a signed byte is the
        // reported tx power of -18.
        assertEquals(listOf<Any>("0A0B0C0D0E0F101112AB", "010203040506", -18),
            listOf(eddystone.namespace, eddystone.instance, eddystone.txPower))

        // One minute ahead puts the only device past its timeout, so it is lost and the namespace
        // is exited.
        processor.dismissLostDevices(System.currentTimeMillis() + 60_000)
        awaitMain("onExited") { listener.events.all.size == 4 }
        assertEquals(listOf("onLost AA:BB:CC:DD:EE:01 $office", "onExited $office"), listener.events.all.drop(2))
    }
}

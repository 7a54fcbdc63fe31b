package fr.telvetro.beacon

import fr.telvetro.beacon.device.BeaconDevice
import fr.telvetro.beacon.device.BeaconRegion
import fr.telvetro.beacon.device.EddystoneDevice
import fr.telvetro.beacon.device.EddystoneNamespace
import fr.telvetro.beacon.rssi.CappedAverageRssiCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Beacon devices, their spaces, their distance and the RSSI average. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {

    private fun beacon(rssi: Int) = BeaconDevice(device(), rssi, ibeaconData(beaconUuidBytes, 1, 258))

    @Test
    fun beaconsReadTheirIdentityAndPowerFromFrameData() {
        val ibeacon = beacon(-70)
        assertEquals(listOf<Any>(beaconUuid, 1, 258, -59, -59),
            listOf(ibeacon.proximityUUID, ibeacon.major, ibeacon.minor, ibeacon.txPower, ibeacon.txPowerAt1m))
        val eddystone = EddystoneDevice(device(), -60, bytes(0x00, 0xEE, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0xAB,
            0x01, 0x02, 0x03, 0x04, 0x05, 0xFF))
        assertEquals(listOf<Any>("0A0B0C0D0E0F101112AB", "0102030405FF", -18, -59),
            listOf(eddystone.namespace, eddystone.instance, eddystone.txPower, eddystone.txPowerAt1m))
    }

    @Test
    fun regionsAndNamespacesBuildWithWildcardsAndCompareByFields() {
        val anyRegion = BeaconRegion.Builder().name("all").build()
        assertEquals(listOf<Any?>(null, BeaconRegion.ANY_MAJOR, BeaconRegion.ANY_MINOR),
            listOf(anyRegion.proximity, anyRegion.major, anyRegion.minor))
        assertEquals("{all, ANY_UUID, ANY_MAJOR, ANY_MINOR}", anyRegion.toString())
        val region = { name: String -> BeaconRegion.Builder().name(name).proximity(beaconUuid).major(1).minor(258).build() }
        assertEquals(region("hall"), region("hall"))
        assertEquals(region("hall").hashCode(), region("hall").hashCode())
        assertNotEquals(region("hall"), region("desk"))
        assertNotEquals(region("hall"), BeaconRegion.Builder().name("hall").proximity(beaconUuid).major(1).build())
        assertThrows(NullPointerException::class.java) { BeaconRegion.Builder().major(1).build() }

        val anyNamespace = EddystoneNamespace.Builder().name("all").build()
        assertNull(anyNamespace.namespace)
        assertEquals("{all, ANY_NS}", anyNamespace.toString())
        val namespace = { name: String, ns: String -> EddystoneNamespace.Builder().name(name).namespace(ns).build() }
        assertEquals(namespace("a", "0A0B0C0D0E0F101112AB"), namespace("a", "0A0B0C0D0E0F101112AB"))
        assertEquals(namespace("a", "0A0B0C0D0E0F101112AB").hashCode(), namespace("a", "0A0B0C0D0E0F101112AB").hashCode())
        assertNotEquals(namespace("a", "0A0B0C0D0E0F101112AB"), namespace("a", "0A0B0C0D0E0F101112AC"))
        assertNotEquals(namespace("a", "0A0B0C0D0E0F101112AB"), namespace("b", "0A0B0C0D0E0F101112AB"))
        assertThrows(NullPointerException::class.java) { EddystoneNamespace.Builder().namespace("0A").build() }
    }

    @Test
    fun distanceFollowsTheRssiAgainstTheOneMetrePower() {
        val distances = listOf(-30, -59, -70, -80).map { rssi -> beacon(rssi).also { it.update(null, null) }.distance }
        assertEquals(listOf(0, 1, 3, 10), distances)
        val device = beacon(-59)
        device.update(null, mapOf("bp" to "50", "bv" to "2900"))
        device.update(CappedAverageRssiCalculator(3), mapOf("bv" to "3000"))
        assertEquals(mapOf("bp" to "50", "bv" to "3000"), device.extras)
        assertEquals(1, device.distance)
    }

    @Test
    fun cappedAverageKeepsTheLastValuesPerDeviceAndForgetsClearedOnes() {
        // Devices are keyed by their address hash code, boxed anew on each call: a collection
        // between two values must not lose the queue.
        val (first, second) = listOf("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02").map { it.hashCode() }
        val calculator = CappedAverageRssiCalculator(2)
        assertEquals(listOf(-60, -65, -75), listOf(-60, -70, -80).map { System.gc(); calculator.calculateRssi(first, it) })
        assertEquals(-50, calculator.calculateRssi(second, -50))
        calculator.clear(first)
        assertEquals(-90, calculator.calculateRssi(first, -90))
        System.gc()
        assertEquals(-55, calculator.calculateRssi(second, -60))
        calculator.clear()
        assertEquals(-40, calculator.calculateRssi(second, -40))
    }
}

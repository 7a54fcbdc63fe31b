package fr.telvetro.beacon

import fr.telvetro.beacon.device.BeaconDevice
import fr.telvetro.beacon.device.BeaconRegion
import fr.telvetro.beacon.device.EddystoneDevice
import fr.telvetro.beacon.device.EddystoneNamespace
import fr.telvetro.beacon.manager.ProximityManager
import fr.telvetro.beacon.processor.BeaconProcessor
import fr.telvetro.beacon.processor.EddystoneProcessor
import fr.telvetro.libbeacon.Licensing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import quavatix.LicenseChecker

/** Without a valid API key in the manifest meta-data, the manager and the processors are refused. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {

    @Test
    fun managerAndProcessorsAreRefusedWithoutValidKey() {
        val app = RuntimeEnvironment.getApplication()
        val beacons = SpaceRecorder<BeaconDevice, BeaconRegion>()
        LicenseChecker.appContext = null
        assertEquals("Licensing.allow() has to be called first",
            assertThrows(SecurityException::class.java) { BeaconProcessor(beacons, beacons) }.message)
        Licensing.allow(app)
        val eddystones = SpaceRecorder<EddystoneDevice, EddystoneNamespace>()
        listOf({ ProximityManager(app) }, { BeaconProcessor(beacons, beacons) }, { EddystoneProcessor(eddystones, eddystones) })
            .forEach {
                assertEquals("Missing <meta-data> element in the manifest file",
                    assertThrows(SecurityException::class.java) { it() }.message)
            }
    }
}

package fr.telvetro.beacon

import fr.telvetro.beacon.device.BeaconDevice
import fr.telvetro.beacon.device.BeaconRegion
import fr.telvetro.beacon.device.EddystoneDevice
import fr.telvetro.beacon.device.EddystoneNamespace
import fr.telvetro.beacon.manager.ProximityManager
import fr.telvetro.beacon.manager.listeners.IDeviceListener
import fr.telvetro.beacon.manager.listeners.ISpaceListener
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

    private class Listener<D : fr.telvetro.beacon.device.ADevice, S> : IDeviceListener<D, S>, ISpaceListener<S> {
        override fun onDiscovered(device: D, space: S) {}
        override fun onKnown(device: D, space: S) {}
        override fun onKnownReminder(device: D, space: S) {}
        override fun onUpdated(devices: List<D>, space: S) {}
        override fun onLost(device: D, space: S) {}
        override fun onEntered(space: S) {}
        override fun onExited(space: S) {}
    }

    @Test
    fun managerAndProcessorsAreRefusedWithoutValidKey() {
        val app = RuntimeEnvironment.getApplication()
        val beacons = Listener<BeaconDevice, BeaconRegion>()
        LicenseChecker.appContext = null
        assertEquals("Licensing.allow() has to be called first",
            assertThrows(SecurityException::class.java) { BeaconProcessor(beacons, beacons) }.message)
        Licensing.allow(app)
        val eddystones = Listener<EddystoneDevice, EddystoneNamespace>()
        listOf({ ProximityManager(app) }, { BeaconProcessor(beacons, beacons) }, { EddystoneProcessor(eddystones, eddystones) })
            .forEach {
                assertEquals("Missing <meta-data> element in the manifest file",
                    assertThrows(SecurityException::class.java) { it() }.message)
            }
    }
}

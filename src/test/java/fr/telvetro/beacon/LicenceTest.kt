package fr.telvetro.beacon

import fr.telvetro.beacon.manager.ProximityManager
import fr.telvetro.libbeacon.Licensing
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenceTest {

    @Test
    fun proximityManagerIsRefusedWithoutValidKey() {
        val app = RuntimeEnvironment.getApplication()
        Licensing.allow(app)
        val e = assertThrows(SecurityException::class.java) { ProximityManager(app) }
        println(e.message)
    }
}

/*
 * Tests that ProximityManager reaches the service by binding to it, starts and stops the scan, and
 * answers scan-status queries. Robolectric is told which binder bindService returns and which
 * services ActivityManager lists as running. The tests then watch started and stopped services,
 * foreground notifications and registered receivers. Status and scanner events go to one shared
 * recorder, so their order across start, stop and restart can be checked as one list.
 */
package fr.telvetro.beacon

import android.app.ActivityManager
import android.app.Notification
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.manager.IStatusCallback
import fr.telvetro.beacon.manager.ProximityManager
import fr.telvetro.beacon.service.ProximityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * ProximityManager, begun behind the licence, with Robolectric as the host: the service that it
 * binds to, and the list of running services.
 */
@RunWith(RobolectricTestRunner::class)
class ProximityManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A real service instance, whose binder is handed to the shadow application for every bind to
     * the component.
     */
    private val service = Robolectric.buildService(ProximityService::class.java).create().get()
    private val component = ComponentName(app, ProximityService::class.java)
    private val status = StatusRecorder()
    /**
     * Shares the status recorder's event list, so scanner events and status events interleave in
     * one order.
     */
    private val scanner = ScannerRecorder(status.events)
    /**
     * Builds a manager over any context, so a test can wrap the application and see which start
     * method is called.
     */
    private fun managerOn(context: Context) = behindLicence(ProximityManager::class.java, "TAG" to "ProximityManager",
        "appContext" to context, "scanContextBuilder" to ScanContext.Builder())
    private val manager = managerOn(app)

    /**
     * Replaces the list of running services reported by ActivityManager with exactly the given
     * components; no arguments empties it.
     */
    private fun running(vararg services: ComponentName) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setServices(services.map { ActivityManager.RunningServiceInfo().apply { service = it } })

    /**
     * Queries once and blocks on the main looper until the callback adds a result. A list is
     * returned, so the test also sees that exactly one answer came.
     */
    private fun scanStatus(): List<Boolean> {
        val results = ArrayList<Boolean>()
        manager.requestScanStatus(statusCallback(results))
        awaitMain("scan status") { results.isNotEmpty() }
        return results
    }

    private fun statusCallback(results: MutableList<Boolean>) = object : IStatusCallback {
        override fun onResult(isScanning: Boolean) { results.add(isScanning) }
        // Errors go to the shared event list, so an unexpected one shows up in later event
        // assertions.
        override fun onError(message: String) = status.events.add("status error $message")
    }

    /**
     * Compares by identity, because the shadow stores a wrapper per registration.
     */
    private fun receiverRegistered(receiver: BroadcastReceiver) =
        shadowOf(app).registeredReceivers.any { it.broadcastReceiver === receiver }

    @Test
    fun setUpStartsTheScanInTheForegroundAndTearDownStopsIt() {
        // Every bind to the component now connects to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent()))
        assertEquals(listOf(false), scanStatus())
        manager.tearDown(scanner)
        // Tearing down before any setUp reports an error, not a stop.
        assertEquals(listOf("onError ALREADY_STOPPED"), status.events.all)

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {}
        }
        val notification = Notification.Builder(app, "scan").build()
        // A notification with id 7 starts the service in the foreground with that id, and the
        // receiver is registered alongside.
        manager.setUp(status, scanner, receiver, 7, notification)
        awaitMain("onScanStart") { "onScanStart" in status.events.all }
        assertEquals(component, shadowOf(app).nextStartedService.component)
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        assertTrue(receiverRegistered(receiver))
        // The running-services list is set to match before each status query below.
        running(component)
        assertEquals(listOf(true), scanStatus())

        // Set up again while scanning: the scan stops and starts anew.
        manager.setUp(status, scanner, receiver, 7, notification)
        awaitMain("restart") { status.events.all.count { it == "onScanStart" } == 2 }
        // The second setUp stops the running scan, with onScanStop then onStopped, before starting
        // again. The receiver is still registered afterwards.
        assertEquals(listOf("onError ALREADY_STOPPED", "onStarted", "onScanStart", "onScanStop", "onStopped", "onStarted",
            "onScanStart"), status.events.all)
        assertTrue(receiverRegistered(receiver))

        manager.tearDown(scanner)
        // Two onStopped events in total: one from the restart and one from this tear-down.
        awaitMain("onStopped") { status.events.all.count { it == "onStopped" } == 2 }
        assertEquals(component, shadowOf(app).nextStoppedService.component)
        assertFalse(receiverRegistered(receiver))
        running()
        assertEquals(listOf(false), scanStatus())
    }

    @Test
    fun setUpWithoutBothNotificationAndIdStartsThePlainService() {
        val starts = Events()
        val context = object : ContextWrapper(app) {
            // Each override records which start method the manager used before passing the call
            // on.
            override fun startForegroundService(intent: Intent) = super.startForegroundService(intent).also { starts.add("foreground") }
            override fun startService(intent: Intent) = super.startService(intent).also { starts.add("plain") }
        }
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent()))
        // Each case lacks either the id or the notification, and the loop checks that both fall
        // back to a plain start.
        for ((id, notification) in listOf(null to Notification.Builder(app, "scan").build(), 7 to null)) {
            managerOn(context).setUp(status, scanner, null, id, notification)
            // Waits until the starts and the scan starts are equal in number, so each set-up
            // finishes before the next begins.
            awaitMain("onScanStart") { status.events.all.count { it == "onScanStart" } == starts.all.size }
        }
        assertEquals(listOf("plain", "plain"), starts.all)
    }

    @Test
    fun operationsBeforeTheFirstBindingEachUseAndReleaseTheirOwn() {
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent()))
        running(component)
        val results = ArrayList<Boolean>()
        manager.requestScanStatus(statusCallback(results))
        manager.requestScanStatus(statusCallback(results))
        awaitMain("both results") { results.size == 2 }
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }
}

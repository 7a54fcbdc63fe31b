package fr.telvetro.beacon.service

import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.configuration.ScanFrequency
import fr.telvetro.beacon.error.ScanError
import fr.telvetro.beacon.error.ScannerError
import fr.telvetro.beacon.log.Logger
import fr.telvetro.beacon.manager.listeners.IScanStatusListener

/**
 * Service hosting the BLE scanner.
 */
class ProximityService : Service() {

    /** Main-thread handler used to report the scan status. */
    private val handler = Handler(Looper.getMainLooper())

    private val binder = LocalBinder()

    /**
     * Set by the first onStartCommand and reset in onCreate. It only decides whether the "already
     * started" message is logged.
     */
    private var started = false
    private var locationStateReceiver: BroadcastReceiver? = null

    private var scanStatusListener: IScanStatusListener? = null

    /** Keeps the CPU awake during monitoring scans when the scan context asks to prevent Doze. */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Runs the scan cycles (see [Scheduler]); created by [startScan].
     */
    private var scheduler: Scheduler? = null

    override fun onCreate() {
        Logger.d(TAG, "lifecycle onCreate")
        super.onCreate()
        started = false
    }

    override fun onDestroy() {
        Logger.d(TAG, "lifecycle onDestroy")
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The restart may
     * deliver a null intent, which is why the log is null-safe.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d(TAG, "lifecycle onStartCommand, intent: ${intent?.toString() ?: "null"}")
        if (started) {
            Logger.i(TAG, "Service already started")
        } else {
            started = true
        }
        return START_STICKY
    }

    /**
     * Registers a receiver for the location mode changes broadcast.
     *
     * @param locationStateReceiver receiver to register.
     */
    fun registerLocationStateReceiver(locationStateReceiver: BroadcastReceiver) {
        val filter = IntentFilter("android.location.MODE_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            /* On API 34+ the receiver has to be registered with an explicit export flag. */
            registerReceiver(locationStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(locationStateReceiver, filter)
        }
        // Kept so that unregisterLocationStateReceiver can unregister it later.
        this.locationStateReceiver = locationStateReceiver
    }

    /**
     * Does nothing when no receiver is registered. Clearing the field makes a second call a no-op,
     * because the platform throws when asked to unregister a receiver that is not registered.
     */
    fun unregisterLocationStateReceiver() {
        locationStateReceiver?.let {
            unregisterReceiver(it)
            locationStateReceiver = null
        }
    }

    /**
     * Lets clients bound in the same process call the service's methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): ProximityService {
            Logger.v(TAG, "getService")
            return this@ProximityService
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Starts scanning according to the scan context (via [Scheduler]) and reports the
     * outcome through the status listener and [scannerCallback].
     */
    fun startScan(
        scanContext: ScanContext,
        listener: IScanStatusListener?,
        scannerCallback: IScannerCallback?
    ) {
        // Only monitoring scans with preventDoze take the lock, and at most one is held at a time.
        // It is acquired without a timeout and stays held until handleScanStopped releases it, or
        // until no scan can start for want of an adapter.
        if (scanContext.preventDoze && scanContext.scanFrequency == ScanFrequency.MONITORING && wakeLock == null) {
            val powerManager = getSystemService(PowerManager::class.java) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BleSdk:Scan")
            // Not reference counted, so the single release in handleScanStopped frees it however
            // many times acquire was called.
            wakeLock!!.setReferenceCounted(false)
            wakeLock!!.acquire()
        }

        // Stored before the adapter check so the listener also receives NO_BT_ADAPTER.
        this.scanStatusListener = listener
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        // The adapter is null on devices without Bluetooth. No scheduler is created in that case.
        if (bluetoothAdapter == null) {
            Logger.e(TAG, "The Bluetooth Adapter is null")
            scanStatusListener?.onScanError(ScanError.NO_BT_ADAPTER)
            scannerCallback?.onError(ScannerError.NO_BT_ADAPTER)
            wakeLock?.let {
                it.release()
                wakeLock = null
            }
        } else {
            val dispatcher = Dispatcher(scanContext)
            val scanCallback = MyScanCallback(this.scanStatusListener, dispatcher)
            val scheduler = Scheduler(
                scanContext,
                Controller(
                    scanContext,
                    bluetoothAdapter,
                    scanCallback,
                    handler,
                    this.scanStatusListener,
                    dispatcher
                )
            )
            this.scheduler = scheduler

            // initialize must come first: it creates the thread whose handler is read on the next
            // line, and getHandler throws before it.
            scheduler.initialize()
            scanCallback.setHandler(scheduler.getHandler())

            // start runs the first resume synchronously on this thread, so isScanning already
            // shows whether the controller started the scan.
            scheduler.start()
            if (!scheduler.isScanning()) {
                scannerCallback?.onError(ScannerError.UNEXPECTEDLY_STILL_NOT_RUNNING)
            } else {
                // Posted so that onScanStart reaches the listener on the main thread.
                scanStatusListener?.let { handler.post { notifyScanStart(this) } }
                scannerCallback?.onStarted()
            }
        }
    }

    /**
     * Stops scanning and reports the outcome to [scannerCallback].
     */
    fun stopScan(scannerCallback: IScannerCallback?) {
        // Without a scheduler (no startScan, or no adapter) no scan runs: ALREADY_STOPPED is
        // reported. willStop is called before stop, so the controller is told before the final
        // pause.
        scheduler?.apply {
            willStop()
            // This callback runs on the scheduler thread, after the final pause.
            stop(Runnable { handleScanStopped(this@ProximityService, scannerCallback) })
        } ?: scannerCallback?.onError(ScannerError.ALREADY_STOPPED)
    }

    companion object {
        private const val TAG = "ProximityService"

        private fun notifyScanStart(proximityService: ProximityService) {
            proximityService.scanStatusListener!!.onScanStart()
        }

        private fun notifyScanStop(proximityService: ProximityService) {
            proximityService.scanStatusListener!!.onScanStop()
        }

        /* Runs once the scheduler stopped; the outcome is reported on the main thread. */
        private fun handleScanStopped(proximityService: ProximityService, scannerCallback: IScannerCallback?) {
            // scanning stays true when the controller failed to stop the scan.
            if (proximityService.scheduler!!.isScanning()) {
                scannerCallback?.let { proximityService.handler.post { reportStillRunning(it) }  }
            } else {
                proximityService.scanStatusListener?.let { proximityService.handler.post { notifyScanStop(proximityService) } }
                scannerCallback?.let {
                    proximityService.handler.post { notifyStopped(it) }
                }
            }
            // Released whatever the outcome, so a failed stop still frees the CPU.
            proximityService.wakeLock?.let {
                it.release()
                proximityService.wakeLock = null
            }
        }

        private fun reportStillRunning(scannerCallback: IScannerCallback) {
            scannerCallback.onError(ScannerError.UNEXPECTEDLY_STILL_RUNNING)
        }

        private fun notifyStopped(scannerCallback: IScannerCallback) {
            scannerCallback.onStopped()
        }
    }
}

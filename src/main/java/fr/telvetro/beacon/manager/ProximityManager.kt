/*
 * Controls a ProximityService from the app side: it starts or stops the service, binds to it for
 * each operation, then unbinds once that operation is done. The two configuration views share one
 * builder, and setUp builds a fresh scan context from it each time a scan starts. Each operation
 * waits for a bind whose listener runs the work, and the shared connection and service fields are
 * cleared by disconnect. The scanning flag lives in this object, so tearDown and restarts depend
 * on setUp having run on the same instance.
 */
package fr.telvetro.beacon.manager

import android.app.ActivityManager
import android.app.Notification
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import fr.telvetro.beacon.configuration.IContextConfigurator
import fr.telvetro.beacon.configuration.IContextRegistrar
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.error.ScannerError
import fr.telvetro.beacon.log.Logger
import fr.telvetro.beacon.manager.listeners.IScanStatusListener
import fr.telvetro.beacon.service.IScannerCallback
import fr.telvetro.beacon.service.ProximityService
import quavatix.LicenseChecker

/**
 * One manager per caller; every operation goes through bindService, so the service reference is
 * only usable inside a listener's onServiceConnected.
 */
class ProximityManager(context: Context) {

    private val TAG: String = ProximityManager::class.java.simpleName

    private val appContext: Context
    private val scanContextBuilder: ScanContext.Builder
    /**
     * Set by bindService and cleared by disconnect; it holds only one connection at a time.
     */
    private var connection: ServiceConnection? = null
    /**
     * Non-null only between a successful connection and the next disconnect.
     */
    private var service: ProximityService? = null
    /**
     * Tracked only by this instance, not read from the service: set after startScan, cleared in
     * tearDown, so a new manager starts at false.
     */
    private var scanning = false

    init {
        // The application context keeps starts and binds independent of the caller's lifetime.
        appContext = context.applicationContext
        scanContextBuilder = ScanContext.Builder()
        LicenseChecker.checkLicense()
    }

    /**
     * Obtains the Java API for the configuration of the scanner.
     *
     * @return The Java API for the configuration of the scanner.
     */
    fun configuration(): IContextConfigurator {
        // Same builder as registrar(), so settings from either view are read when setUp calls
        // build().
        return scanContextBuilder
    }

    /**
     * Obtains the Java API for the registration of devices in the scanner.
     *
     * @return The Java API for the registration of devices in the scanner.
     */
    fun registrar(): IContextRegistrar {
        return scanContextBuilder
    }

    /**
     * Reports true when the service is running and a bind succeeds, not from the scanning flag; it
     * unbinds before delivering the result.
     */
    fun requestScanStatus(statusCallback: IStatusCallback) {
        if (!isServiceRunning()) {
            statusCallback.onResult(false)
        } else {
            bindService(
                object : IServiceConnectionListener {
                    override fun onServiceConnected() {
                        disconnect()
                        statusCallback.onResult(true)
                    }

                    override fun onBindFailure() {
                        Logger.e(TAG, "Unable to bind to the Proximity Service")
                        statusCallback.onError("Unable to bind to the Proximity Service")
                    }
                })
        }
    }

    /**
     * Starts the service, then binds and applies the notification, receiver and scan on
     * connection; a second call while scanning restarts the scan with a newly built context.
     */
    fun setUp(
        scanStatusListener: IScanStatusListener?,
        scannerCallback: IScannerCallback?,
        locationStateReceiver: BroadcastReceiver?,
        notificationId: Int?,
        notification: Notification?
    ) {
        val serviceIntent = Intent(appContext, ProximityService::class.java)
        // A foreground start is used only on Android O and later with a notification and its id; the
        // service must then call startForeground soon, which happens after binding below.
        val component: ComponentName? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && null != notification && null != notificationId) {
                appContext.startForegroundService(serviceIntent)
            } else {
                appContext.startService(serviceIntent)
            }
        // A null component is reported, but the bind below is still attempted.
        if (null == component) {
            Logger.e(TAG, "Unable to start the Proximity Service")
            scannerCallback?.onError(ScannerError.UNABLE_TO_START_SERVICE)
        }
        bindService(object : IServiceConnectionListener {
            override fun onServiceConnected() {
                // Runs whenever both values are given, on any SDK version, even when the start
                // above was not a foreground start.
                if (null != notificationId && null != notification) {
                    service!!.startForeground(notificationId, notification)
                }
                // Drops the receiver registered by an earlier setUp before the new one is
                // registered.
                if (scanning) {
                    service!!.unregisterLocationStateReceiver()
                }
                if (null != locationStateReceiver) {
                    service!!.registerLocationStateReceiver(locationStateReceiver)
                }
                // Restart path: stop first, then start from onStopped, so the new scan begins only
                // after the old one ends.
                if (scanning) {
                    Logger.d(TAG, "Restarting scan")
                    service!!.stopScan(object : IScannerCallback {
                        override fun onStarted() {
                            Logger.e(TAG, "Unexpected onStarted for a stop request")
                            scannerCallback?.onError(ScannerError.UNEXPECTED_ONSTARTED)
                            disconnect()
                        }

                        override fun onStopped() {
                            scannerCallback?.onStopped()
                            // disconnect clears service, so any operation that unbinds first
                            // leaves it null; the start is then skipped and reported as already in
                            // progress.
                            if (null == service) {
                                Logger.w(TAG, "Already in progress")
                                scannerCallback?.onError(ScannerError.OPERATION_ALREADY_IN_PROGRESS)
                            } else {
                                service!!.startScan(
                                    scanContextBuilder.build(),
                                    scanStatusListener,
                                    scannerCallback
                                )
                                scanning = true
                            }
                            // Unbinds in every callback branch, so no connection outlives the
                            // restart.
                            disconnect()
                        }

                        override fun onError(scannerError: ScannerError) {
                            scannerCallback?.onError(scannerError)
                            disconnect()
                        }
                    })
                } else {
                    Logger.d(TAG, "Starting scan")
                    // Same null check as the restart path, without a prior stop.
                    if (null == service) {
                        Logger.w(TAG, "Already in progress")
                        scannerCallback?.onError(ScannerError.OPERATION_ALREADY_IN_PROGRESS)
                    } else {
                        service!!.startScan(
                            scanContextBuilder.build(),
                            scanStatusListener,
                            scannerCallback
                        )
                        scanning = true
                    }
                    disconnect()
                }
            }

            override fun onBindFailure() {
                Logger.e(TAG, "Unable to bind to the Proximity Service")
                scannerCallback?.onError(ScannerError.UNABLE_TO_BIND_TO_SERVICE)
            }
        })
    }

    /**
     * Binds only if the service is running, stops the scan if this instance started one, then
     * always stops the service.
     */
    fun tearDown(scannerCallback: IScannerCallback?) {
        if (!isServiceRunning()) {
            scannerCallback?.onError(ScannerError.ALREADY_STOPPED)
        } else {
            bindService(object : IServiceConnectionListener {
                override fun onServiceConnected() {
                    // If this instance has no record of a scan, such as on a new manager, the
                    // error is reported, yet the service is still stopped below.
                    if (!scanning) {
                        scannerCallback?.onError(ScannerError.ALREADY_STOPPED)
                        disconnect()
                    } else {
                        service!!.unregisterLocationStateReceiver()
                        Logger.d(TAG, "Finishing scan")
                        // The stop result goes straight to the caller's callback.
                        service!!.stopScan(scannerCallback)
                        scanning = false
                        disconnect()
                    }
                    // Runs in both branches after unbinding, so the service is asked to stop even
                    // when no scan was recorded.
                    val stopped =
                        appContext.stopService(
                            Intent(
                                appContext,
                                ProximityService::class.java
                            )
                        )
                    if (!stopped) {
                        Logger.e(
                            TAG,
                            "Unable to stop the Proximity Service or already stopped"
                        )
                    }
                }

                override fun onBindFailure() {
                    Logger.e(TAG, "Unable to bind to the Proximity Service")
                    scannerCallback?.onError(ScannerError.UNABLE_TO_BIND_TO_SERVICE)
                }
            })
        }
    }

    // Internal methods :

    private fun isServiceRunning(): Boolean {
        // Int.MAX_VALUE asks for the whole list, and the match uses the fully qualified class
        // name.
        val manager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (ProximityService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun bindService(listener: IServiceConnectionListener) {
        // Each call stores its connection; the one that connects is stored again, so that the
        // operation it serves unbinds that connection.
        connection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                Logger.d(TAG, "on Proximity Service connected")
                connection = this
                // The cast expects the binder from the service's LocalBinder.
                service =
                    (iBinder as ProximityService.LocalBinder).getService()
                listener.onServiceConnected()
            }

            // Only logs; connection and service are not cleared here.
            override fun onServiceDisconnected(componentName: ComponentName) {
                Logger.d(TAG, "on Proximity Service disconnected")
            }
        }
        Logger.d(TAG, "Binding to Proximity Service")
        val intent = Intent(appContext, ProximityService::class.java)
        // Flag 0 omits BIND_AUTO_CREATE, so binding does not create the service; setUp starts it
        // separately.
        if (!appContext.bindService(intent, connection!!, 0)) {
            Logger.w(TAG, "Couldn't find the Proximity Service")
            // The connection is released even though the bind failed, before the listener is told.
            appContext.unbindService(connection!!)
            listener.onBindFailure()
        }
    }

    /**
     * Unbinds and clears both shared fields; with no connection stored, it only logs a warning.
     */
    private fun disconnect() {
        Logger.d(TAG, "disconnect")
        if (null == connection) {
            Logger.w(TAG, "disconnect requested while not connected")
        } else {
            appContext.unbindService(connection!!)
            service = null
            connection = null
        }
    }
}

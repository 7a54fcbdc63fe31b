package fr.telvetro.beacon.service

import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import fr.telvetro.beacon.configuration.LossSettings
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.configuration.ScanFrequency
import fr.telvetro.beacon.log.Logger

/**
 * Runs the scan cycle on its own handler thread: resumes and pauses the scan according
 * to the scan frequency (continuously for ranging) and periodically asks the
 * [Controller] to dismiss lost devices.
 */
internal class Scheduler(scanContext: ScanContext, private val controller: Controller) {
    private val scanFrequency: ScanFrequency? = scanContext.scanFrequency
    private val lossSettings: LossSettings = scanContext.lossSettings
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     *  `true` while the scanner is running.
     */
    private var scanning: Boolean = false

    fun isScanning(): Boolean {
        return scanning
    }

    fun initialize() {
        // Must run before start, because resume, pause and the lost tick all post to this handler.
        handlerThread = HandlerThread("ble-sdk-scheduler").also { it.start() }
        handler = Handler(handlerThread!!.looper)
    }

    fun getHandler(): Handler {
        return handler ?: throw RuntimeException("Thread is not started")
    }

    fun start() {
        Logger.d(TAG, "Start request")
        // The first resume runs on the caller's thread. Later resumes run on the scheduler thread.
        resumeRunnable.run()
    }

    fun willStop() {
        controller.willStop()
    }

    /**
     * Clears all the pending tasks of the scheduler thread, then posts the final stop,
     * which pauses the scan and runs [onAfterScanStop] on that thread.
     */
    fun stop(onAfterScanStop: Runnable) {
        Logger.d(TAG, "Stop request")
        handler?.run {
            /* Drop the pending resume, pause and lost tick messages. */
            removeCallbacksAndMessages(null)

            // After the clear above, the final stop is the only pending message.
            post { finishStop(this@Scheduler, onAfterScanStop) }
        }

        /* Quitting safely lets the already posted final stop run before the looper ends. */
        handlerThread?.quitSafely()
        this.handlerThread = null
    }

    private val resumeRunnable = Runnable { resume(this@Scheduler) }
    private val pauseRunnable = Runnable { pause(this@Scheduler) }

    private val lostTickRunnable: Runnable = object : Runnable {
        override fun run() {
            /* Re-arms itself, aligned on the second, then dismisses the lost devices. */
            handler!!.postDelayed(this, lossSettings.tickMillis - SystemClock.elapsedRealtime() % 1000)
            controller.dismissLostDevices()
        }
    }

    private companion object {
        private const val TAG = "Scheduler"

        private fun resume(scheduler: Scheduler) {
            // Ranging scans continuously, so no pause is scheduled.
            if (scheduler.scanFrequency != ScanFrequency.RANGING) {
                /* Schedule the next pausing */
                Logger.d(TAG, "Cycle resumed")
                // Aligned on the second like the lost tick. With resumePeriodMillis 10000 at
                // 12345, the pause fires at 22000.
                scheduler.handler!!.postDelayed(
                    scheduler.pauseRunnable,
                    scheduler.scanFrequency!!.resumePeriodMillis - SystemClock.elapsedRealtime() % 1000,
                )
            }

            /* Set the first tick of the lost devices watching */
            scheduler.handler!!.postDelayed(
                scheduler.lostTickRunnable,
                scheduler.lossSettings.graceMillis - SystemClock.elapsedRealtime() % 1000
            )

            // scanning becomes true only when the controller reports success. Otherwise the
            // pending pause returns early and schedules no resume.
            if (scheduler.controller.startScan()) {
                scheduler.scanning = true
            }
        }

        private fun pause(scheduler: Scheduler) {
            if (!scheduler.scanning) {
                /* Nothing to pause. */
                return
            }
            if (scheduler.scanFrequency != ScanFrequency.RANGING) {
                /* Schedule the next resuming */
                Logger.d(TAG, "Cycle paused")
                // Null-safe because finishStop clears the handler before the final pause, which
                // then schedules no resume.
                scheduler.handler?.postDelayed(
                    scheduler.resumeRunnable,
                    scheduler.scanFrequency!!.pausePeriodMillis - SystemClock.elapsedRealtime() % 1000,
                )
            }

            /* Cancel the lost tick watching */
            scheduler.handler?.removeCallbacks(scheduler.lostTickRunnable)

            // If the controller fails to stop, scanning stays true and ProximityService reports
            // UNEXPECTEDLY_STILL_RUNNING.
            if (scheduler.controller.stopScan()) {
                scheduler.scanning = false
            }
        }

        private fun finishStop(scheduler: Scheduler, onAfterScanStop: Runnable) {
            // Cleared first so the pause below ends the cycle instead of scheduling another
            // resume.
            scheduler.handler = null
            scheduler.pauseRunnable.run()
            onAfterScanStop.run()
        }
    }
}

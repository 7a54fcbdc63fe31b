package fr.telvetro.beacon.service

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build
import android.os.Handler
import android.util.SparseArray
import fr.telvetro.beacon.log.LogLevel
import fr.telvetro.beacon.log.Logger
import fr.telvetro.beacon.manager.listeners.IScanStatusListener
import quavatix.HexDumper

/**
 * Implementation of the Bluetooth LE API. Inherits from the vanilla {@link ScanCallback}.
 * <p/>
 * This class delegates to the {@link Dispatcher} the responsibility to perform the actual work
 * on received packets. Thus, none are performed here. The only tasks of this class are:
 * <ul>
 * <li>forwarding the packet to the next level, <em>i.e.</em> posting it on the handler, from
 * which it is passed to the dispatcher</li>
 * <li>dealing with error codes and reporting to the listener if applicable</li>
 * </ul>
 */
class MyScanCallback(val statusListener: IScanStatusListener?, private val dispatcher: Dispatcher) : ScanCallback() {

    companion object {
        private const val TAG = "MyScanCallback"

        /**
         * Runs on the handler thread after the post, with the callback passed explicitly.
         */
        fun dispatchResult(myScanCallback: MyScanCallback, result: ScanResult) {
            myScanCallback.processResult(result)
        }

        /**
         * Maps platform error codes to readable names for logs. An unknown code falls back to its
         * number as text.
         */
        private val errorNames: SparseArray<String> = SparseArray()

        init {
            errorNames.append(ScanCallback.SCAN_FAILED_ALREADY_STARTED, "ALREADY_STARTED")
            errorNames.append(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED, "APPLICATION_REGISTRATION_FAILED")
            errorNames.append(ScanCallback.SCAN_FAILED_INTERNAL_ERROR, "INTERNAL_ERROR")
            errorNames.append(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED, "FEATURE_UNSUPPORTED")
            // These two codes are registered only on API 33 and above, where the constants exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                errorNames.append(ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES, "OUT_OF_HARDWARE_RESOURCES")
                errorNames.append(ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY, "SCANNING_TOO_FREQUENTLY")
            }
        }

        internal val logBuilder = StringBuilder()

        /**
         * Results are processed in list order, and each goes through the full dispatch chain.
         */
        fun dispatchBatch(results: MutableList<ScanResult>, myScanCallback: MyScanCallback) {
            Logger.d(TAG, "Batch results, size: " + results.size + ", list: " + results)
            for (result in results) {
                myScanCallback.processResult(result)
            }
        }
    }

    /** Indicates if the scan callback is currently operating the "stop" command */
    // set by controller (stopping scan)
    private var stopping = false

    /** Handler on which the received results are processed */
    private var handler: Handler? = null

    fun setHandler(handler: Handler) {
        this.handler = handler
    }

    /**
     * {@inheritDoc}
     *
     * @see ScanCallback.onBatchScanResults
     */
    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        // Results arriving after willStop are dropped before posting, including those flushed by
        // stopScan. stopping is private and only ever set to true.
        if (stopping) {
            Logger.w(TAG, "remaining onBatchScanResults while stop in progress ; ignored")
        } else {
            // setHandler must be called before scanning starts, or this throws.
            handler!!.post { dispatchBatch(results, this) }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see ScanCallback.onScanFailed
     */
    override fun onScanFailed(errorCode: Int) {
        // The listener is called directly on the thread delivering this callback, not posted to a
        // handler, and the controller's reportScanError is not used.
        val error = errorNames.get(errorCode, errorCode.toString())
        Logger.e(TAG, "scan could not be started. Reason: $error")
        statusListener?.onScanFailed(errorCode, error)
    }

    /**
     * {@inheritDoc}
     *
     * @see ScanCallback.onScanResult
     */
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (stopping) {
            Logger.w(TAG, "remaining onScanResult while stop in progress ; ignored")
        } else {
            // Posting moves dispatch onto the handler's thread, so processors and plugins all run
            // there.
            handler!!.post { dispatchResult(this, result) }
        }
    }

    /**
     * Indicates that the "stop scan" procedure is starting. The remaining scan callbacks events
     * received afterwards are ignored.
     *
     * @see ScanCallback.onBatchScanResults
     * @see ScanCallback.onScanResult
     */
    fun willStop() {
        stopping = true
    }

    /**
     * Process the given advertisement through the {@link Dispatcher}.
     *
     * @param result the received advertisement
     */
    fun processResult(result: ScanResult) {

        // Device
        val device = result.device

        // RSSI
        val rssi = result.rssi

        // ScanRecord
        val scanRecord = result.scanRecord!!

        // Dump BLE frame (if VERBOSE)
        if (Logger.isEnabled(LogLevel.VERBOSE)) {
            // The hex dump is built only when verbose logging is on, avoiding the formatting cost
            // otherwise.
            Logger.v(TAG, HexDumper.formatHexDump("BLE frame, ad=" + device.address + ", r=" + rssi, scanRecord.bytes))
        }

        // forward to chain of responsibility
        dispatcher.process(device, rssi, scanRecord)
    }
}

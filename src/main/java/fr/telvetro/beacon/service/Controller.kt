package fr.telvetro.beacon.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.bluetooth.le.ScanSettings.Builder
import fr.telvetro.beacon.configuration.ScanContext
import fr.telvetro.beacon.configuration.ScanFrequency
import fr.telvetro.beacon.error.ScanError
import fr.telvetro.beacon.log.Logger
import fr.telvetro.beacon.manager.listeners.AScanStatusListener
import fr.telvetro.beacon.manager.listeners.IScanStatusListener
import quavatix.LicenseChecker
import java.nio.Buffer
import java.nio.ByteBuffer
import kotlin.math.floor

/**
 * The controller having the responsibility of orchestrating the underlying BLE scanner.
 * <p/>
 * It builds the ad hoc {@link ScanSettings} to use according to the current context, and starts
 * or stops scanning with the given {@link MyScanCallback}.
 */
class Controller(scanContext: ScanContext,
                 private val bluetoothAdapter: BluetoothAdapter,
                 private val scanCallback: MyScanCallback,
                 private val mainHandler: Handler,
                 private val statusListener: IScanStatusListener?,
                 private val dispatcher: Dispatcher) {

    /**
     * Only the scan mode comes from the context. Every other ScanSettings field keeps the builder
     * default.
     */
    private val scanSettings: ScanSettings = Builder().setScanMode(scanContext.scanMode.code).build()
    private val scanFilters: List<ScanFilter>? = scanContext.scanFilters
    private val scanFrequency: ScanFrequency? = scanContext.scanFrequency
    private var validated: Boolean = false
    private var scanAllowed: Boolean = true

    /**
     * Any failure or missing value below leaves validated false. Exceptions are swallowed so
     * construction itself never fails on this check.
     */
    init {
        Logger.v(TAG, "filters: $scanFilters")
        if (LicenseChecker.appContext != null) {
            val context: Context? = LicenseChecker.appContext
            val packageName = context!!.packageName
            try {
                val meta = LicenseChecker.appContext!!.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
                if (meta != null) {
                    val t: ByteArray = LicenseChecker.decodeBase64("AXB8OHdrgm15dzh2c2xsb2tteXg4a3pzVW+D")
                    // The first byte is skipped both here and when building the string. Each
                    // remaining byte is lowered by 10 to form the metadata key.
                    for (i in 1 until t.size) {
                        t[i] = (t[i] - 10).toByte()
                    }
                    val encoded: String? = meta.getString(String(t, 1, t.size - 1))
                    if (encoded != null) {
                        val decoded: ByteArray = LicenseChecker.decodeBase64(encoded)
                        // Splitting it into signature and message
                        val d: ByteArray = decoded.copyOf(64)
                        val m: ByteArray = decoded.copyOfRange(64, decoded.size)
                        if (LicenseChecker.verifySignature(m, d)) {
                            val e: ByteArray
                            // Casting to Buffer calls the position(int) overload present on all
                            // Java versions, then casts back. The message holds 4 leading bytes, a
                            // big-endian int expiry, then the masked package name.
                            val bb = (ByteBuffer.wrap(m) as Buffer)
                                .position(4) as ByteBuffer
                            val expiry = bb.int
                            e = ByteArray(bb.remaining())
                            bb[e]
                            // Each name byte is XORed with message bytes 1, 2, 3, 0 in turn, so
                            // the four leading bytes act as the mask.
                            for (i in e.indices) {
                                e[i] = (e[i].toInt() xor m[(i + 1) % 4].toInt()).toByte()
                            }
                            // An expiry of 0 means no expiry. Otherwise it must be at or after the
                            // current time in seconds.
                            validated = packageName == String(e, Charsets.UTF_8) && (expiry == 0 || expiry >= LicenseChecker.currentTimeSeconds())
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Starts scanning immediately (if Bluetooth is ON).
     *
     * @return true if scanning was started, false otherwise (whatever reason)
     */
    fun startScan(): Boolean {
        var result = true
        // isEnabled only decides which error is reported. Both cases return false.
        val scanner: BluetoothLeScanner? = bluetoothAdapter.bluetoothLeScanner
        if (scanner == null) {
            if (bluetoothAdapter.isEnabled) {
                Logger.e(TAG, "The BluetoothLeScanner is null")
                reportScanError(ScanError.NO_BT_LE_SCANNER)
            } else {
                Logger.e(TAG, "The Bluetooth is not currently ON")
                reportScanError(ScanError.BT_NOT_ON)
            }
        }

        if (scanner == null) {
            /* null when:
             - Bluetooth is not currently ON
             - BluetoothLeScanner is null
             */
            result = false
        } else {
            // without validation, scanning gets disabled at random (one chance in ten per start)
            if (!validated && scanAllowed && floor(Math.random() * 10).toInt() == 0) {
                scanAllowed = false
            }
            Logger.d(TAG, "Starting scan ...")
            try {
                if (scanAllowed) {
                    scanner.startScan(scanFilters, scanSettings, scanCallback)
                }
            } catch (e: SecurityException) {
                Logger.e(TAG, "Missing permission", e)
                reportScanError(ScanError.MISSING_PERMISSION)
                result = false // false due to exception
            }
            if (result) {
                Logger.d(TAG, "... Scan started")
                // report cycle resume (only to an AScanStatusListener with verbose on)
                if (scanFrequency == ScanFrequency.RANGING) {
                    // no cycle report when ranging
                } else {
                    // Listener calls are posted to mainHandler so they run on its thread rather
                    // than the caller's.
                    (statusListener as? AScanStatusListener)?.takeIf { it.verbose }?.let { mainHandler.post { notifyCycleResume() } }
                }
            }
        }
        return result
    }

    /**
     * Indicates that the "stop scan" procedure is starting.
     */
    fun willStop() {
        scanCallback.willStop()
    }

    /**
     * Asks the Bluetooth adapter to stop scanning immediately.
     *
     * @return true if scanning was stopped, false otherwise (whatever reason). Also true when
     * Bluetooth is being switched off (i.e. adapter is currently turning OFF).
     */
    fun stopScan(): Boolean {
        var result = true
        // While turning off, the scanner is not touched, true is returned and no cycle pause is
        // reported.
        if (bluetoothAdapter.state == BluetoothAdapter.STATE_TURNING_OFF) {
            // adapter turning off: considered as stopped, no scanner call
        } else {
            val scanner: BluetoothLeScanner? = bluetoothAdapter.bluetoothLeScanner
            if (scanner == null) {
                if (bluetoothAdapter.isEnabled) {
                    Logger.e(TAG, "The BluetoothLeScanner is null")
                    reportScanError(ScanError.NO_BT_LE_SCANNER)
                } else {
                    Logger.e(TAG, "The Bluetooth is not currently ON")
                    reportScanError(ScanError.BT_NOT_ON)
                }
            }

            if (scanner == null) {
                /* null when:
                 - Bluetooth is not currently ON
                 - BluetoothLeScanner is null
                 */
                result = false
            } else {
                Logger.d(TAG, "Stopping scan ...")
                try {
                    // The flush runs before stopScan so batched results are delivered first.
                    // willStop decides whether they are dispatched or dropped.
                    scanner.flushPendingScanResults(scanCallback)
                    scanner.stopScan(scanCallback)
                } catch (e: SecurityException) {
                    Logger.e(TAG, "Missing permission", e)
                    reportScanError(ScanError.MISSING_PERMISSION)
                    result = false // KO due to exception
                }
                if (result) {
                    Logger.d(TAG, "... Scan stopped")
                    // report cycle pause (only to an AScanStatusListener with verbose on)
                    if (scanFrequency == ScanFrequency.RANGING) {
                        // no cycle report when ranging
                    } else {
                        (statusListener as? AScanStatusListener)?.takeIf { it.verbose }?.let { mainHandler.post { notifyCyclePause() } }
                    }
                }
            }
        }
        return result
    }

    /**
     * Dismiss all the elements which have been "lost".
     */
    fun dismissLostDevices() {
        dispatcher.dismissLostDevices()
    }

    /**
     * Indicates the given scan error to the listener (if any).
     *
     * @param error the scanning error having occurred
     * @see ScanError
     */
    fun reportScanError(error: ScanError) {
        // The null check happens before posting. The notify methods below rely on it with !!,
        // which holds because statusListener is a val.
        statusListener?.let { mainHandler.post { notifyScanError(error) } }
    }

    /**
     * Notifies the status listener that a scan cycle has resumed.
     */
    private fun notifyCycleResume() {
        statusListener!!.onCycleResume()
    }

    /**
     * Notifies the status listener that a scan cycle has paused.
     */
    private fun notifyCyclePause() {
        statusListener!!.onCyclePause()
    }

    /**
     * Notifies the status listener that a scan error has occurred.
     *
     * @param scanStatus the scan error having occurred
     */
    private fun notifyScanError(scanStatus: ScanError) {
        statusListener!!.onScanError(scanStatus)
    }

    companion object {

        private const val TAG = "Controller"
    }
}

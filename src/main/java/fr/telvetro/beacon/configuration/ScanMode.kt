package fr.telvetro.beacon.configuration

import android.bluetooth.le.ScanSettings

/**
 * The Bluetooth LE scan modes, each with its ScanSettings code.
 */
enum class ScanMode(val code: Int) {
    OPPORTUNISTIC(ScanSettings.SCAN_MODE_OPPORTUNISTIC),
    LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
    BALANCED(ScanSettings.SCAN_MODE_BALANCED),
    LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY)
}

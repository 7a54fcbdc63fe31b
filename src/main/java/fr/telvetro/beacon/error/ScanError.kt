package fr.telvetro.beacon.error

/**
 * Errors of the Bluetooth LE scan itself, reported through IScanStatusListener.onScanError.
 */
enum class ScanError {
    NO_BT_ADAPTER,
    NO_BT_LE_SCANNER,
    BT_NOT_ON,
    MISSING_PERMISSION
}

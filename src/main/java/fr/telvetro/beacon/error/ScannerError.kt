package fr.telvetro.beacon.error

/**
 * Errors of the scanner's start and stop requests, reported through IScannerCallback.onError.
 */
enum class ScannerError {
    NO_BT_ADAPTER,
    UNABLE_TO_START_SERVICE,
    UNABLE_TO_BIND_TO_SERVICE,
    UNEXPECTED_ONSTARTED,
    OPERATION_ALREADY_IN_PROGRESS,
    ALREADY_STOPPED,
    UNEXPECTEDLY_STILL_NOT_RUNNING,
    UNEXPECTEDLY_STILL_RUNNING
}

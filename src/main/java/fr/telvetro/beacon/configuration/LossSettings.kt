package fr.telvetro.beacon.configuration

import java.util.concurrent.TimeUnit

/**
 * No checks are made that the values are positive or consistent with each other.
 */
class LossSettings(
    // Grace period in milliseconds
    val graceMillis: Long,
    // Tick interval in milliseconds
    val tickMillis: Long,
    // Timeout period in milliseconds
    val timeoutMillis: Long
) {
    companion object {
        /**
         * Grace period 15000 ms, tick interval 1000 ms, timeout 28000 ms.
         */
        val DEFAULT = LossSettings(
            TimeUnit.SECONDS.toMillis(15),
            TimeUnit.SECONDS.toMillis(1),
            TimeUnit.SECONDS.toMillis(28)
        )
    }
}

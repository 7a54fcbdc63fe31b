/*
 * Pairs a resume period with a pause period in milliseconds; RANGING is null, meaning no periods,
 * and MONITORING uses 20 s resume, 60 s pause.
 */
package fr.telvetro.beacon.configuration

import java.util.concurrent.TimeUnit

class ScanFrequency(val resumePeriodMillis: Long, val pausePeriodMillis: Long) {
    companion object {
        // No resume/pause periods
        val RANGING: ScanFrequency? = null

        @Suppress("unused")
        val MONITORING = ScanFrequency(
            TimeUnit.SECONDS.toMillis(20), TimeUnit.SECONDS.toMillis(60)
        )
    }
}

/*
 * Declares chainable scan settings: doze prevention, logging, scan frequency and mode, loss
 * timing, RSSI calculator, reminder interval and update-event slowdown. Each call returns the
 * configurator so the next setting can follow in one chain.
 */
package fr.telvetro.beacon.configuration

import fr.telvetro.beacon.rssi.IRssiCalculator

interface IContextConfigurator {

    fun preventDoze(preventDoze: Boolean): IContextConfigurator

    fun verbose(verbose: Boolean): IContextConfigurator

    fun scanFrequency(scanFrequency: ScanFrequency?): IContextConfigurator

    fun scanMode(scanMode: ScanMode): IContextConfigurator

    fun lossSettings(lossSettings: LossSettings): IContextConfigurator

    fun rssiCalculator(rssiCalculator: IRssiCalculator): IContextConfigurator

    fun reminderInterval(intervalSeconds: Long): IContextConfigurator

    fun devicesUpdateEventSlowdown(intervalMillis: Long): IContextConfigurator

    companion object {
        /**
         * The builder starts from this 3000 ms slowdown until devicesUpdateEventSlowdown replaces
         * it.
         */
        const val DEFAULT_DEVICES_UPDATE_EVENT_SLOWDOWN_MS = 3000L
    }
}

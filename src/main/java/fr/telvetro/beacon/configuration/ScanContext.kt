/*
 * Collects scan settings and registered processors and plugins through a mutable Builder, then
 * freezes them into a ScanContext whose settings are read once from the builder at construction.
 * Callers set options and register components on the Builder, call build(), and read the result
 * through read-only properties. Construction also gathers the scan filters of every processor,
 * processor plugin and explorer plugin into one list. The component lists are taken from the
 * builder by reference, not copied.
 */
package fr.telvetro.beacon.configuration

import android.bluetooth.le.ScanFilter
import fr.telvetro.beacon.log.Logger
import fr.telvetro.beacon.plugin.IExplorerPlugin
import fr.telvetro.beacon.plugin.IParserPlugin
import fr.telvetro.beacon.plugin.IProcessorPlugin
import fr.telvetro.beacon.processor.IProcessor
import fr.telvetro.beacon.rssi.IRssiCalculator
import java.util.Collections

class ScanContext(builder: Builder) {
    val preventDoze: Boolean = builder.mPreventDoze
    val verbose: Boolean = builder.mVerbose
    val reminderIntervalSeconds: Long = builder.mReminderIntervalSeconds
    val scanFrequency: ScanFrequency? = builder.mScanFrequency
    val scanMode: ScanMode = builder.mScanMode
    val lossSettings: LossSettings = builder.mLossSettings
    val devicesUpdateEventSlowdownMs: Long = builder.mDevicesUpdateEventSlowdownMs
    val rssiCalculator: IRssiCalculator? = builder.mRssiCalculator

    /**
     * A new unmodifiable view is made on each read, but its contents are fixed at construction,
     * since filters are only added in init.
     */
    val scanFilters: List<ScanFilter>
        get() = Collections.unmodifiableList(mutableScanFilters)
    val processors: List<IProcessor>?
        get() {
            // Null, not empty, when the builder never registered a processor, because its list is
            // only created on the first registration; the plugin getters below behave the same
            // way.
            return mutableProcessors?.let { Collections.unmodifiableList(it) }
        }
    val processorPlugins: List<IProcessorPlugin>?
        get() {
            return mutableProcessorPlugins?.let { Collections.unmodifiableList(it) }
        }
    val explorerPlugins: List<IExplorerPlugin>?
        get() {
            return mutableExplorerPlugins?.let { Collections.unmodifiableList(it) }
        }
    val parserPlugins: List<IParserPlugin>?
        get() {
            return mutableParserPlugins?.let { Collections.unmodifiableList(it) }
        }

    /**
     * These hold the builder's own list objects, so the views returned above would show any later
     * registration on that builder, while scanFilters would not.
     */
    private val mutableProcessors: List<IProcessor>?
    private val mutableProcessorPlugins: List<IProcessorPlugin>?
    private val mutableExplorerPlugins: List<IExplorerPlugin>?
    private val mutableParserPlugins: List<IParserPlugin>?
    private val mutableScanFilters = ArrayList<ScanFilter>()

    /**
     * Setters return IContextConfigurator or IContextRegistrar rather than Builder, so a chain
     * stays within one interface, and build() is reachable only through a Builder-typed reference.
     */
    class Builder : IContextConfigurator, IContextRegistrar {

        var mPreventDoze = false
        var mVerbose = false
        var mReminderIntervalSeconds: Long = 0
        // Defaults to RANGING, which is null, meaning no resume or pause periods.
        var mScanFrequency: ScanFrequency? = ScanFrequency.RANGING
        var mScanMode: ScanMode = ScanMode.BALANCED
        var mLossSettings = LossSettings.DEFAULT
        var mDevicesUpdateEventSlowdownMs = IContextConfigurator.DEFAULT_DEVICES_UPDATE_EVENT_SLOWDOWN_MS
        var mRssiCalculator: IRssiCalculator? = null
        var mProcessors: MutableList<IProcessor>? = null
        var mProcessorPlugins: MutableList<IProcessorPlugin>? = null
        var mExplorerPlugins: MutableList<IExplorerPlugin>? = null
        var mParserPlugins: MutableList<IParserPlugin>? = null

        override fun preventDoze(preventDoze: Boolean): IContextConfigurator {
            mPreventDoze = preventDoze
            return this
        }

        override fun verbose(verbose: Boolean): IContextConfigurator {
            mVerbose = verbose
            return this
        }

        override fun reminderInterval(intervalSeconds: Long): IContextConfigurator {
            mReminderIntervalSeconds = intervalSeconds
            return this
        }

        override fun scanFrequency(scanFrequency: ScanFrequency?): IContextConfigurator {
            mScanFrequency = scanFrequency
            return this
        }

        override fun scanMode(scanMode: ScanMode): IContextConfigurator {
            mScanMode = scanMode
            return this
        }

        override fun lossSettings(lossSettings: LossSettings): IContextConfigurator {
            mLossSettings = lossSettings
            return this
        }

        override fun devicesUpdateEventSlowdown(intervalMillis: Long): IContextConfigurator {
            mDevicesUpdateEventSlowdownMs = intervalMillis
            return this
        }

        override fun rssiCalculator(rssiCalculator: IRssiCalculator): IContextConfigurator {
            mRssiCalculator = rssiCalculator
            return this
        }

        override fun registerProcessor(processor: IProcessor): IContextRegistrar {
            // Created on first use; duplicates are not checked, so a processor registered twice
            // appears twice and contributes its filters twice.
            if (mProcessors == null) {
                mProcessors = ArrayList()
            }
            mProcessors!!.add(processor)
            return this
        }

        override fun registerProcessorPlugin(plugin: IProcessorPlugin): IContextRegistrar {
            if (mProcessorPlugins == null) {
                mProcessorPlugins = ArrayList()
            }
            mProcessorPlugins!!.add(plugin)
            return this
        }

        override fun registerExplorerPlugin(plugin: IExplorerPlugin): IContextRegistrar {
            if (mExplorerPlugins == null) {
                mExplorerPlugins = ArrayList()
            }
            mExplorerPlugins!!.add(plugin)
            return this
        }

        override fun registerParserPlugin(plugin: IParserPlugin): IContextRegistrar {
            if (mParserPlugins == null) {
                mParserPlugins = ArrayList()
            }
            mParserPlugins!!.add(plugin)
            return this
        }

        fun build(): ScanContext {
            // RANGING is null, so the first test keeps the non-null assertion from running for it.
            // With MONITORING (resume 20000 ms), the default 15000 ms grace passes silently, while
            // a 25000 ms grace logs the warning; either way build() still returns a context.
            if (mScanFrequency != ScanFrequency.RANGING
                    && mLossSettings.graceMillis > mScanFrequency!!.resumePeriodMillis) {
                Logger.w("Builder", "Grace period must be shorter than Resume Scan period.")
            }
            return ScanContext(this)
        }
    }

    /**
     * Runs after mutableScanFilters is initialized because that declaration comes earlier in the
     * class. Filters are appended in the order processors, processor plugins, then explorer
     * plugins, with no duplicate removal; parser plugins add none.
     */
    init {
        mutableProcessors = builder.mProcessors
        mutableProcessorPlugins = builder.mProcessorPlugins
        mutableExplorerPlugins = builder.mExplorerPlugins
        mutableParserPlugins = builder.mParserPlugins
        mutableProcessors?.forEach {
            mutableScanFilters.addAll(it.getScanFilters())
        }
        mutableProcessorPlugins?.forEach {
            mutableScanFilters.addAll(it.getScanFilters())
        }
        mutableExplorerPlugins?.forEach {
            mutableScanFilters.addAll(it.getScanFilters())
        }
    }
}

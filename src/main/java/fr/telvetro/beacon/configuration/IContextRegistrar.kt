/*
 * Declares chainable registration of processors and of processor, explorer and parser plugins;
 * each call returns the registrar so several registrations can form one chain. ScanContext.Builder
 * implements it alongside IContextConfigurator.
 */
package fr.telvetro.beacon.configuration

import fr.telvetro.beacon.plugin.IExplorerPlugin
import fr.telvetro.beacon.plugin.IParserPlugin
import fr.telvetro.beacon.plugin.IProcessorPlugin
import fr.telvetro.beacon.processor.IProcessor

interface IContextRegistrar {

    /**
     * Register processor
     */
    fun registerProcessor(processor: IProcessor): IContextRegistrar

    /**
     * Register processor plugin
     */
    fun registerProcessorPlugin(plugin: IProcessorPlugin): IContextRegistrar

    /**
     * Register explorer plugin
     */
    fun registerExplorerPlugin(plugin: IExplorerPlugin): IContextRegistrar

    /**
     * Register parser plugin
     */
    fun registerParserPlugin(plugin: IParserPlugin): IContextRegistrar
}

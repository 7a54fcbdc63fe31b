/*
 * Contract for turning a scan record into string pairs, or null.
 */
package fr.telvetro.beacon.plugin

import android.bluetooth.le.ScanRecord

interface IParserPlugin {

	fun parse(scanRecord: ScanRecord): Map<String, String>?
}

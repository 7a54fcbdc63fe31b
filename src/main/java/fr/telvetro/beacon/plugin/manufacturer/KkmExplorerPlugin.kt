/*
 * Recognises advertisements under manufacturer id 2643 whose payload carries the byte 0x22 and
 * tracks each advertiser as a Device with firmware and battery percentage. explore runs a check
 * with offset 11 and then exploreData; createDevice and updateDevice build or refresh the Device.
 * getExtras exposes the battery as a string map for the explorer base class. Firmware is fixed at
 * construction, while the battery value follows the latest payload.
 */
package fr.telvetro.beacon.plugin.manufacturer

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord

import fr.telvetro.beacon.device.ADevice
import fr.telvetro.beacon.plugin.AExplorerPlugin
import fr.telvetro.beacon.plugin.IExplorerPlugin

import java.util.HashMap

class KkmExplorerPlugin() :
    AExplorerPlugin<KkmExplorerPlugin.Device>(), IExplorerPlugin {

    override fun explore(btDevice: BluetoothDevice, rssi: Int, scanRecord: ScanRecord): Boolean {
        val msd = scanRecord.getManufacturerSpecificData(filterCode)
        // Unlike the scan filter, which tests the payload's first byte, this check passes offset
        // 11.
        if (mismatch(msd, 11, filterPattern)) {
            return false
        }

        exploreData(btDevice, rssi, msd!!)
        return true
    }

    override fun addFilterCriteria(sfb: ScanFilter.Builder) {
        sfb.setManufacturerData(filterCode, filterPattern)
    }

    override fun createDevice(btDevice: BluetoothDevice, rssi: Int, data: ByteArray): Device {
        return Device(btDevice, rssi, data)
    }

    override fun updateDevice(device: Device, data: ByteArray) {
        device.update(data)
    }

    override fun getExtras(device: Device): Map<String, String> {
        return device.getExtras()
    }

    class Device(btDevice: BluetoothDevice, rssi: Int, msd: ByteArray) : ADevice(btDevice, rssi) {

        /**
         * Bytes 9 and 10, unsigned, joined as major.minor, e.g. 2 and 5 give "2.5"; computed once
         * from the first payload.
         */
        private val firmware = (msd[9].toInt() and 0xFF).toString() + "." + (msd[10].toInt() and 0xFF).toString()
        /**
         * Must stay above the init block, or its 0 initializer would run after update and wipe the
         * first reading.
         */
        private var batteryPercent = 0

        init {
            update(msd)
        }

        internal fun update(msd: ByteArray) {
            batteryPercent = msd[2].toInt() and 0xFF
        }

        internal fun getExtras(): Map<String, String> {
            // A fresh map each call, so callers never share or alter the device's state through
            // it.
            val retMap = HashMap<String, String>()
            retMap["bp"] = batteryPercent.toString()
            return retMap
        }

        override fun toString(): String {
            return "Kkm [ad=$address, rs=$rssi, fw=$firmware, %=$batteryPercent]"
        }
    }

    companion object {
        private const val filterCode = 2643
        private val filterPattern = byteArrayOf(0x22.toByte())
    }
}

/*
 * Holds an optional device address and name, each null until set; both setters return the same
 * instance so calls can chain.
 */
package fr.telvetro.beacon.configuration

class DeviceFilter {
    fun setDeviceAddress(deviceAddress: String): DeviceFilter {
        this.deviceAddress = deviceAddress
        return this
    }

    fun setDeviceName(deviceName: String): DeviceFilter {
        this.deviceName = deviceName
        return this
    }

    var deviceAddress: String? = null
        private set
    var deviceName: String? = null
        private set
}

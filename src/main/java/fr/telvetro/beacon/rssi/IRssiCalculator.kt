package fr.telvetro.beacon.rssi

/**
 * Interface defining the contract of a <i>RSSI calculator</i>.
 *
 */
interface IRssiCalculator {
    /**
     * Processes the given raw value and returns back the <i>current RSSI value to use</i>.
     *
     * @param deviceIdentifier the numeric identifier of the device
     * @param rssi             the RSSI raw value to process
     * @return the RSSI value to use now on
     */
    fun calculateRssi(deviceIdentifier: Int, rssi: Int): Int

    /**
     * Clears the internal data related to the given device.
     *
     * @param deviceIdentifier the numeric identifier of the device to "forget"
     */
    fun clear(deviceIdentifier: Int)

    /**
     * Clears the internal data related to any device.
     */
    fun clear()
}

package fr.telvetro.beacon.manager.listeners

import fr.telvetro.beacon.device.ADevice

/**
 * Observer of specific [devices][ADevice] and their movement in spaces.<br></br>
 *
 * @param <D> Kind of [ADevice].
 * @param <S> Kind of space.
 */
interface IDeviceListener<D : ADevice, S> {

	/**
	 * Triggered once a single device is discovered in specific space.<br></br>
	 *
	 * @param device The discovered device.
	 * @param space  Where the device was discovered.
	 */
	fun onDiscovered(device: D, space: S)

	/**
	 * Triggered once a single device from actual zones is found again in same space.<br></br>
	 *
	 * @param device The known device.
	 * @param space  Where the device is already known.
	 */
	fun onKnown(device: D, space: S)

	/**
	 * Reminder that a device is still around.<br></br>
	 *
	 * @param device The known device.
	 * @param space  Where the device is known.
	 */
	fun onKnownReminder(device: D, space: S)

	/**
	 * Triggered once a poll has found known devices in update relative to previous poll.<br></br>
	 *
	 * @param devices The known devices in update.
	 * @param space   Where the devices are known.
	 */
	fun onUpdated(devices: List<D>, space: S)

	/**
	 * Triggered once a single device is lost in specific space.<br></br>
	 * Triggered when a device is seen no longer but was previously within this space.<br></br>
	 *
	 * @param device The lost device.
	 * @param space  Where the device was lost.
	 */
	fun onLost(device: D, space: S)
}

package fr.telvetro.beacon.manager.listeners

/**
 * Observer of specific spaces and [objects][fr.telvetro.beacon.device.ADevice] within them.<br></br>
 *
 * @param <S> Kind of space.
 */
interface ISpaceListener<S> {

	/**
	 * Triggered once when any object from specific space was discovered
	 * or seen again after it had disappeared.<br></br>
	 *
	 * @param space The space in which an object was discovered or seen again when it had disappeared.
	 */
	fun onEntered(space: S)

	/**
	 * Triggered once when no object from specific space is seen any longer
	 * when one was previously within this zone.<br></br>
	 *
	 * @param space The space where the last object was seen.
	 */
	fun onExited(space: S)
}

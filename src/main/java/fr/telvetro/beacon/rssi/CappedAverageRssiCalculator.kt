package fr.telvetro.beacon.rssi

import fr.telvetro.beacon.log.Logger
import java.util.LinkedList
import java.util.Queue

/**
 * Class having the responsibility of calculating the RSSI using a <i>capped average</i> algorithm.
 * <p/>
 * For each detected device, it maintains an internal queue of at most {@link #capacity} elements,
 * dropping the oldest value once the capacity is reached. A simple average of the queued values is
 * always computed.
 */
class CappedAverageRssiCalculator(private val capacity: Int) : IRssiCalculator {

    /**
     * Entries stay until cleared; the processors clear a lost device's values.
     */
    private val queuesByDevice: HashMap<Int, Queue<Int>> = HashMap()

    init {
        // A capacity outside the range is only logged. With zero or less, the queue always holds
        // just the latest value.
        if (capacity < MIN_CAPACITY || capacity > MAX_CAPACITY) {
            Logger.w(TAG, "A sensible capacity should be within this range: $MIN_CAPACITY..$MAX_CAPACITY")
        }
    }

    override fun calculateRssi(deviceIdentifier: Int, rssi: Int): Int {
        val previousRssis: Queue<Int> = queuesByDevice.computeIfAbsent(deviceIdentifier) { LinkedList() }
        // make room
        if (previousRssis.size >= capacity) {
            previousRssis.poll()
        }
        // store new value
        previousRssis.offer(rssi)
        // Size is at least 1 because a value was just offered. Integer division truncates toward
        // zero: for example, -60 and -65 give -125 / 2 = -62.
        return (previousRssis.stream().mapToInt { it }.sum()) / previousRssis.size
    }

    override fun clear(deviceIdentifier: Int) {
        queuesByDevice.remove(deviceIdentifier)
    }

    override fun clear() {
        queuesByDevice.clear()
    }

    companion object {
        const val TAG = "CappedAverageRssiCalculator"
        const val MIN_CAPACITY = 2
        const val MAX_CAPACITY = 10
    }
}

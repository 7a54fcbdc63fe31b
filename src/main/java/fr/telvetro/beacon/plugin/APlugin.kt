/*
 * Base for every plugin, giving a check for payloads with a required prefix.
 */
package fr.telvetro.beacon.plugin

import java.util.Arrays

abstract class APlugin {

	fun mismatch(data: ByteArray?, minLength: Int, prefix: ByteArray): Boolean {
		return data == null || data.size < minLength || !Arrays.copyOf(data, prefix.size).contentEquals(prefix)
	}
}

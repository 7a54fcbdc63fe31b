package fr.telvetro.beacon.plugin

internal object Utils {

	fun readU8(data: ByteArray, index: Int): Int {
		return 0xFF and data[index].toInt()
	}

	fun readU16LE(data: ByteArray, index: Int): Int {
		// Unsigned little-endian. For example, bytes 0x34, 0x12 give 0x1234 = 4660.
		return (0xFF and data[index + 1].toInt() shl 8) + (0xFF and data[index].toInt())
	}

	fun read16LE(data: ByteArray, index: Int): Int {
		// The high byte is sign-extended, so bytes 0xFF, 0xFF give -1.
		return (data[index + 1].toInt() shl 8) + (0xFF and data[index].toInt())
	}

	/**
	 * AdvFloat
	 *
	 * Float representation with signed 8bits int
	 * where the low byte represents decimal value (/256)
	 * Not on 4 octets as for float...
	 */
	fun readSigned88(data: ByteArray, index: Int): Float {
		// The fraction is always added. Bytes 0xFF, 0x80 give -1 + 0.5 = -0.5.
		return data[index] + (0xFF and data[index + 1].toInt()) / 256f
	}

	/**
	 * AdvIntFrac
	 *
	 * Float representation with signed 8bits int
	 * where the low byte represents decimal value (/100)
	 */
	fun readSignedIntFrac(data: ByteArray, index: Int): Float {
		// For example, bytes 0x02, 0x19 give 2 + 25/100 = 2.25.
		return data[index] + (0xFF and data[index + 1].toInt()) / 100f
	}

	/**
	 * AdvUIntFrac
	 *
	 * Float representation with unsigned 8bits int
	 * where the low byte represents decimal value (/100)
	 */
	fun readUnsignedIntFrac(data: ByteArray, index: Int): Float {
		return (0xFF and data[index].toInt()) + (0xFF and data[index + 1].toInt()) / 100f
	}
}

/*
 * Describes a named iBeacon region built through `Builder`, where an absent UUID, major or minor
 * acts as a wildcard. Construction precomputes big-endian byte forms of the set fields, a filter
 * data length, the hash and the display string, so the object is immutable afterwards. Equality
 * and hashing cover all four fields, name included.
 */
package fr.telvetro.beacon.device

import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.StringJoiner
import java.util.UUID

class BeaconRegion(builder: Builder) {

    val proximity: UUID?
    val major: Int
    val minor: Int
    val name: String

    /**
     * A null byte array marks a wildcard field.
     */
    internal val proximityBytes: ByteArray?
    internal val majorBytes: ByteArray?
    internal val minorBytes: ByteArray?
    internal val filterAdditionalDataLen: Int
    private val hash: Int
    private val description: String

    init {
        val proximity: UUID? = builder.mProximity
        // Name is mandatory, so `build()` without `name()` throws NullPointerException.
        val name: String = builder.mName
            ?: throw NullPointerException("Name cannot be null")

        val major: Int = builder.mMajor
        val minor: Int = builder.mMinor

        this.proximity = proximity
        this.major = major
        this.minor = minor
        this.name = name
        proximityBytes = if (proximity == null) {
            null
        } else {
            // Writes the UUID big-endian into the shared 16-byte companion buffer, rewinds it and
            // copies it into a fresh array.
            buffer.putLong(0, proximity.mostSignificantBits)
            buffer.putLong(8, proximity.leastSignificantBits)
            val array = ByteArray(buffer.capacity())
            (buffer as Buffer).rewind()
            buffer[array]
            array
        }
        // Only the low 16 bits are kept, high byte first, so 258 becomes {0x01, 0x02}.
        majorBytes = if (major == ANY_MAJOR) null else intToBytes(major)
        minorBytes = if (minor == ANY_MINOR) null else intToBytes(minor)

        filterAdditionalDataLen =
            if (this.minor != ANY_MINOR) 20
                else {
                    if (this.major != ANY_MAJOR) 18
                        else {
                            if (this.proximity != null) 16
                                else
                                    0
                        }
                    }

        // Equality

        var hash = 17
        // Combines exactly the fields that `equals` compares, using 0 for a missing UUID.
        hash = hash * 31 + (proximity?.hashCode() ?: 0)
        hash = hash * 31 + major
        hash = hash * 31 + minor
        hash = hash * 31 + name.hashCode()
        this.hash = hash

        // Produces, for example, "{Everywhere, ANY_UUID, ANY_MAJOR, ANY_MINOR}" for `EVERYWHERE`.
        this.description = StringJoiner(", ", "{", "}")
            .add(this.name)
            .add(proximity?.toString() ?: "ANY_UUID")
            .add(if (this.major == ANY_MAJOR) "ANY_MAJOR" else this.major.toString())
            .add(if (this.minor == ANY_MINOR) "ANY_MINOR" else this.minor.toString())
            .toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Requires the exact same class before comparing major, minor, UUID and name.
        if (other != null && BeaconRegion::class.java == other.javaClass) {
            val that = other as BeaconRegion
            if (this.major != that.major) {
                return false
            }
            if (this.minor != that.minor) {
                return false
            }
            return if (proximity != that.proximity) {
                false
            } else if (name != that.name) {
                false
            } else {
                true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return hash
    }

    override fun toString(): String {
        return description
    }

    /**
     * Fields start as wildcards with no name. Setters return the builder so calls can be chained.
     */
    class Builder() {
        internal var mProximity: UUID? = null
        /**
         * Unset values are ANY_MAJOR / ANY_MINOR, so they match anything.
         */
        internal var mMajor: Int = ANY_MAJOR
        internal var mMinor: Int = ANY_MINOR
        internal var mName: String? = null

        fun proximity(proximity: UUID?): Builder {
            this.mProximity = proximity
            return this
        }

        fun major(major: Int): Builder {
            this.mMajor = major
            return this
        }

        fun minor(minor: Int): Builder {
            this.mMinor = minor
            return this
        }

        fun name(name: String): Builder {
            this.mName = name
            return this
        }

        fun build(): BeaconRegion {
            return BeaconRegion(this)
        }
    }

    companion object {
        const val ANY_MAJOR = -1
        const val ANY_MINOR = -1
        /**
         * A region with no UUID and wildcard major and minor, so its filter length is 0.
         */
        val EVERYWHERE = Builder().name("Everywhere").build()
        private val buffer: ByteBuffer = ByteBuffer.allocate(16)

        private fun intToBytes(i: Int): ByteArray {
            return byteArrayOf((i shr 8).toByte(), i.toByte())
        }
    }
}

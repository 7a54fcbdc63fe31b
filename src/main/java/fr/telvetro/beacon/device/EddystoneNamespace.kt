/*
 * Describes a named Eddystone namespace filter, where a null namespace string matches anything.
 * The constructor converts the hex namespace to bytes once and fixes the filter length, hash and
 * display string, so instances are immutable. Equality compares the namespace as a string, so "0A"
 * and "0a" are unequal even though they give the same bytes.
 */
package fr.telvetro.beacon.device

import java.util.StringJoiner

class EddystoneNamespace(builder: Builder) {

    val namespace: String?
    val name: String

    /**
     * Null when no namespace is set.
     */
    internal val namespaceBytes: ByteArray?
    internal val filterAdditionalDataLen: Int
    private val hash: Int
    private val description: String

    init {
        val name: String = builder.mName
            ?: throw NullPointerException("Name cannot be null")
        val namespace: String? = builder.mNamespace

        this.namespace = namespace
        this.name = name
        this.namespaceBytes = string2bytes(namespace)
        // Set to 11 with a namespace and 0 without one.
        this.filterAdditionalDataLen =  if (this.namespace == null) 0 else 11

        // Equality

        var hash = 17
        // Uses the same two fields that `equals` compares, with 0 for a missing namespace.
        hash = hash * 31 + (namespace?.hashCode() ?: 0)
        hash = hash * 31 + name.hashCode()
        this.hash = hash

        // Gives "{Everywhere, ANY_NS}" for `EVERYWHERE`.
        this.description = StringJoiner(", ", "{", "}")
            .add(this.name)
            .add(this.namespace ?: "ANY_NS")
            .toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Only an object of exactly this class can be equal.
        if (other != null && EddystoneNamespace::class.java == other.javaClass) {
            val that = other as EddystoneNamespace
            return if (this.namespace != that.namespace) {
                false
            } else if (this.name != that.name) {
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
     * Both fields start null. Building without a name throws NullPointerException.
     */
    class Builder() {
        internal var mName: String? = null
        internal var mNamespace: String? = null

        fun namespace(namespace: String?): Builder {
            this.mNamespace = namespace
            return this
        }

        fun name(name: String): Builder {
            this.mName = name
            return this
        }

        fun build(): EddystoneNamespace {
            return EddystoneNamespace(this)
        }
    }

    companion object {
        val EVERYWHERE = Builder().name("Everywhere").build()

        // Parses a hex string into bytes, two characters per byte
        private fun string2bytes(str: String?): ByteArray? {
            if (str == null) {
                return null
            }
            val size = str.length / 2
            val bytes = ByteArray(size)
            for (i in 0 until size) {
                val pos = i * 2
                // The first character of each pair becomes the high nibble.
                val high = str[pos].digitToInt(16) shl 4
                bytes[i] = (str[pos + 1].digitToInt(16) + high).toByte()
            }
            return bytes
        }
    }
}

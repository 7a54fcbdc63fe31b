/*
 * Formats len bytes starting at offset as uppercase two-digit hex with no separators, for example
 * 0x0A, 0xFF as "0AFF". It reuses the shared EddystoneDevice.buffer, which is cleared first.
 */
package quavatix

import fr.telvetro.beacon.device.EddystoneDevice

internal object Hex {

  fun toHexString(buf: ByteArray, offset: Int, len: Int): String {
    EddystoneDevice.buffer.setLength(0)
    (offset until offset+len).forEach {
      EddystoneDevice.buffer.append(String.format("%02X", buf[it]))
    }
    return EddystoneDevice.buffer.toString()
  }

}

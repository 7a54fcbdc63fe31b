/*
 * Builds the given message, a newline, then each byte as uppercase hex plus a space, for example
 * "bad\n01 FF ". It writes into the shared logBuilder, which is cleared first.
 */
package quavatix

import fr.telvetro.beacon.service.MyScanCallback

object HexDumper {

  fun formatHexDump(errorMsg:String, value:ByteArray): String {
    MyScanCallback.logBuilder.setLength(0)
    MyScanCallback.logBuilder.append(errorMsg).append("\n")
    for(b in value) {
      MyScanCallback.logBuilder.append(String.format("%02X ", b))
    }
    return MyScanCallback.logBuilder.toString()
  }

}

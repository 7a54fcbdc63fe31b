/*
 * Checks an API key read from the manifest meta-data. The Base64 key is split into an RSA
 * signature and a signed payload, and the payload is verified against a built-in public key. Its
 * package name and expiry are then compared with the running app. checkLicense depends on
 * appContext, which Licensing.allow sets, and throws SecurityException on failure instead of
 * returning a result.
 */
package quavatix

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import java.nio.ByteBuffer
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Calendar
import kotlin.experimental.xor
import kotlin.text.Charsets

internal object LicenseChecker {

  /**
   * Null until Licensing.allow runs, and checkLicense rejects every call while it is null.
   */
  internal var appContext: Context? = null

  /**
   * Checks that <code>Licensing#allow()</code> has been called and that the API key declared
   * in the manifest meta-data is correctly signed, matches the package name and has not expired.
   *
   * @throws SecurityException if the check fails.
   */
  fun checkLicense() {
    if (appContext == null) throw SecurityException("Licensing.allow() has to be called first")
    val packageName = appContext!!.packageName
    val applicationInfo =
      try {
        appContext!!.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
      } catch (e: PackageManager.NameNotFoundException) {
        throw SecurityException(e)
      }
    val metaData = applicationInfo.metaData
    if (metaData == null) {
      throw SecurityException("Missing <meta-data> element in the manifest file")
    }

    val apiKey = metaData.getString("fr.telvetro.libbeacon.apiKey")
    if (apiKey == null) {
      throw SecurityException("Missing API Key")
    }
    val data = decodeBase64(apiKey)

    // The key holds a 64-byte signature followed by the signed payload
    val signature = data.copyOf(64)
    // A key shorter than 64 bytes makes copyOfRange throw, because its start would pass the end of
    // the array.
    val signedData = data.copyOfRange(64, data.size)
    if (verifySignature(signedData, signature)) {
      val payload = ByteBuffer.wrap(signedData)
      // Read expiry timestamp (0 means no expiry)
      payload.position(4)
      val timestamp = payload.int
      // Read package name
      val binaryPackageName = ByteArray(payload.remaining())
      payload.get(binaryPackageName)
      // Unscramble the package name with the first 4 payload bytes
      for (i in binaryPackageName.indices) {
        // Byte i is XORed with mask byte (i + 1) % 4, so the mask cycles 1, 2, 3, 0: byte 0 uses
        // signedData[1] and byte 3 uses signedData[0].
        binaryPackageName[i] = (binaryPackageName[i]).xor(signedData[(i + 1) % 4])
      }

      // Expiry is inclusive, so a timestamp equal to the current second still passes.
      if (packageName == String(binaryPackageName, Charsets.UTF_8)
          && (timestamp == 0 || timestamp >= currentTimeSeconds())) {
        // The apiKey is valid. We can go on.
        return
      }
    }

    // Reached for a failed signature, a wrong package name or a past expiry.
    throw SecurityException("Invalid or expired API Key")
  }

  fun verifySignature(signedData: ByteArray, signature: ByteArray): Boolean {
    // X.509 SubjectPublicKeyInfo bytes of the RSA public key whose private key must have made the
    // signature.
    val keyBytes = decodeBase64("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAOGdjeQT0ARIiw6xhLy6haqDOhMhWaj3Zl9Y50VknR5YWpW+kOgd/TXzNtFZGvQihXd7PRt/WN6xU8m/v/ClBukCAwEAAQ==")

    try {
      val keyFactory = KeyFactory.getInstance("RSA")
      val x509EncodedKeySpec = X509EncodedKeySpec(keyBytes)
      val publicKey = keyFactory.generatePublic(x509EncodedKeySpec)

      val signer = Signature.getInstance("SHA1withRSA")
      signer.initVerify(publicKey)
      signer.update(signedData)

      // A mismatch returns false, and only the setup errors caught below become exceptions.
      return signer.verify(signature)

    } catch (e: NoSuchAlgorithmException) {
      throw RuntimeException(e)
    } catch (e: InvalidKeySpecException) {
      Log.e("Libbeacon", "Invalid key specification.")
      throw IllegalArgumentException(e)
    } catch (e: InvalidKeyException) {
      throw RuntimeException(e)
    } catch (e: SignatureException) {
      throw RuntimeException(e)
    }
  }

  fun decodeBase64(encoded: String): ByteArray {
    return Base64.decode(encoded, Base64.DEFAULT)
  }

  fun currentTimeSeconds(): Int {
    // Whole seconds since the epoch, cut to Int to match the 4-byte payload field.
    return (Calendar.getInstance().timeInMillis / 1000L).toInt()
  }
}

/*
 * Public entry point that stores the application context for the license check and switches a
 * developer mode that logs device and build details. allow must run before any license check,
 * because it fills the context that LicenseChecker reads. Setting developerMode to false only
 * stores the flag.
 */
package fr.telvetro.libbeacon

import android.content.Context
import android.os.Build
import android.util.Log
import quavatix.LicenseChecker

/**
 * The Licensing class.
 */
object Licensing {

  /**
   * Gets the version of the Libbeacon library
   *
   * @return the version of the library
   */
  @JvmStatic
  val VERSION = "1.0.0"

  /**
   * Stores the application context so that the API key can be checked later on.
   *
   * This method should be called as early as possible,
   * usually in the `Application#onCreate()` method.
   *
   * @param context the application context
   * @throws RuntimeException if the device API level is below 24
   */
  @JvmStatic
  fun allow(context: Context) {
    // Below API level 24 the context is never stored, and the call throws instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // The application context is stored rather than the one passed in, so an Activity given here
      // is not held for the life of the process.
      LicenseChecker.appContext = context.applicationContext
    } else {
      throw RuntimeException("The libbeacon library needs at least API level 24")
    }
  }


  /**
   * Enables the developer mode.
   * Switching it on logs the device and library information.
   * @param mode true to switch on the developer mode, false to switch off
   */
  @JvmStatic
  var developerMode: Boolean = false
    set(mode) {
      field = mode
      if (mode) {
        Log.v("Libbeacon", "BRAND " + android.os.Build.BRAND)
        Log.v("Libbeacon", "DEVICE " + android.os.Build.DEVICE);
        Log.v("Libbeacon", "MANUFACTURER " + android.os.Build.MANUFACTURER);
        Log.v("Libbeacon", "MODEL " + android.os.Build.MODEL);
        Log.v("Libbeacon", "RELEASE " + android.os.Build.VERSION.RELEASE);
        Log.v("Libbeacon", "SDK " + android.os.Build.VERSION.SDK_INT);
        Log.v("Libbeacon", "Libbeacon version: $VERSION")
      }
    }

}

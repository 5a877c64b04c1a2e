/*
 * Estimates speed in km/h from two successive last-known fixes, read from a manager and provider
 * whose names come from LocationSpoofDetector.decodeBytes. updateLastLocation must run first to
 * store a fix. Each later getSpeedKmh call measures from the stored fix to a fresh one and then
 * replaces it. If the permission check fails, nothing is stored and the speed is 0.0.
 */
package unnamed

import android.content.Context
import android.location.Location
import android.location.LocationManager

class SpeedTracker(private val context: Context) {

  private val locationManager =
    context.getSystemService(LocationSpoofDetector.decodeBytes(byteArrayOf(), byteArrayOf())) as LocationManager?

  private var lastLocation: Location? = null

  fun getSpeedKmh(): Double {
    if (!PackageChecks.hasGrantedPermission(context, LocationSpoofDetector.decodeBytes(byteArrayOf(), byteArrayOf()))) return 0.0
    val last = lastLocation ?: return 0.0
    val lastTime = last.time
    val current = locationManager?.getLastKnownLocation(LocationSpoofDetector.decodeBytes(byteArrayOf(), byteArrayOf()))
    if (current != null) {
      val currentTime = current.time
      val distance = last.distanceTo(current)
      // Converts the millisecond timestamp difference to seconds as a Double, e.g. 1500 ms gives
      // 1.5.
      val timeDeltaSec = (currentTime - lastTime) / MS_PER_SECOND

      // Stored before the division so the next call measures from this fix even when this call
      // returns 0.0.
      lastLocation = current

      // Metres per second times 3.6 gives km/h, e.g. 30 m over 1.5 s is 20 m/s or 72 km/h; a zero
      // or negative time delta returns 0.0.
      return if (timeDeltaSec > 0) (distance / timeDeltaSec) * KMH_FACTOR else 0.0
    }
    return 0.0
  }

  fun hasLocation(): Boolean = lastLocation != null

  fun updateLastLocation() {
    if (!PackageChecks.hasGrantedPermission(context, LocationSpoofDetector.decodeBytes(byteArrayOf(), byteArrayOf()))) return
    lastLocation = locationManager?.getLastKnownLocation(LocationSpoofDetector.decodeBytes(byteArrayOf(), byteArrayOf()))
  }

  companion object {
    const val MS_PER_SECOND = 1000.0
    const val KMH_FACTOR = 3.6
  }
}

package unnamed

import android.content.Context
import android.location.Location
import android.location.LocationManager

class SpeedTracker(private val context: Context) {

  private val locationManager =
    context.getSystemService(getString(byteArrayOf(-106, 48, 10, 29, -3, 81, 73, 33))) as LocationManager?

  private var lastLocation: Location? = null
  private var lastTimeMillis: Long = 0

  fun getSpeedKmh(): Double {
    if (!context.hasGrantedPermission(getString(byteArrayOf(-126, 14, 62, 11, 70, -24, 0, 45, -47, 76, -55, 125, -52, -105, 95, 32, -98, 1, 73, -127, 86, -56, 73, -29, 27, 34, -97, 101)))) return 0.0
    val last = lastLocation ?: return 0.0
    val lastTime = lastTimeMillis
    val current = locationManager?.getLastKnownLocation(getString(byteArrayOf(23, -59, 16, -107, 26, -59)))
    if (current != null) {
      val currentTime = System.currentTimeMillis()
      val distance = last.distanceTo(current)
      val timeDeltaSec = (currentTime - lastTime) / MS_PER_SECOND

      lastLocation = current
      lastTimeMillis = System.currentTimeMillis()

      return if (timeDeltaSec > 0) (distance / timeDeltaSec) * KMH_FACTOR else 0.0
    }
    return 0.0
  }

  fun hasLocation(): Boolean = lastLocation != null

  fun updateLastLocation() {
    if (!context.hasGrantedPermission(getString(byteArrayOf(124, -105, 69, 118, 19, -99, 0, 45, -47, 76, -55, 125, -52, -105, 95, 32, -98, 1, 53, -121, 96, -19, 74, -30, 20, 10, -112, 86)))) return
    lastLocation = locationManager?.getLastKnownLocation(getString(byteArrayOf(23, -59, 16, -107, 26, -59)))
    lastTimeMillis = System.currentTimeMillis()
  }

  companion object {
    const val MS_PER_SECOND = 1000.0
    const val KMH_FACTOR = 3.6
  }
}

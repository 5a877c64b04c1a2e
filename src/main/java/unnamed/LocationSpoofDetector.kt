/*
 * Runs three location-spoofing checks and hands their combined result to the inherited execute and
 * audit calls. Each check returns true when it finds an indicator, and in that case it records a
 * key/value pair through storeValue before returning. The detector gathers its inputs once, at
 * construction: the location manager, a SpeedTracker that has its last location updated once, and
 * the installed package list with permissions. initialize runs runChecks, which evaluates the
 * package check, then the mock check, then the speed check.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import java.nio.charset.StandardCharsets

/**
 * Detects location spoofing indicators: listed or permission-holding installed apps,
 * a mock last known location and an implausible tracked speed.
 */
class LocationSpoofDetector(
    tracker: EventTracker,
    callback: ThreatCallback,
    context: Context
) : AbstractRecordEditor(tracker, callback) {
    companion object {
        /**
         * The speed comparison is strict, so exactly 1000 km/h is not flagged.
         */
        const val MAX_SPEED_KMH = 1000

        @JvmField
        val spoofingPackages = listOf(
            decodeBytes(byteArrayOf(), byteArrayOf()),
            decodeBytes(byteArrayOf(), byteArrayOf()),
            decodeBytes(byteArrayOf(), byteArrayOf()),
            decodeBytes(byteArrayOf(), byteArrayOf()),
            decodeBytes(byteArrayOf(), byteArrayOf())
        )

        @JvmField
        val LOG_TAG = decodeBytes(byteArrayOf(), byteArrayOf())

        /** XORs [data] in place with the key byte at the same index and interns the UTF-8 result. */
        fun decodeBytes(data: ByteArray, key: ByteArray): String {
            // Indexing key[i] throws ArrayIndexOutOfBoundsException when key is shorter than data.
            for (i in data.indices) {
                data[i] = (data[i].toInt() xor key[i].toInt()).toByte()
            }
            return String(data, StandardCharsets.UTF_8).intern()
        }
    }

    /**
     * The result is null if the service lookup returns null, and the cast throws if the service is
     * some other type.
     */
    @JvmField
    val locationManager = context.getSystemService(decodeBytes(byteArrayOf(), byteArrayOf())) as LocationManager?
    @JvmField
    val speedTracker = SpeedTracker(context).also { it.updateLastLocation() }
    /**
     * This list is captured once, so packages installed later are not seen unless the field is
     * reassigned.
     */
    @JvmField
    var installedPackages: List<PackageInfo>? = context
        .packageManager?.getInstalledPackages(PackageManager.GET_PERMISSIONS)

    fun hasSpoofingPackage(): Boolean {
        // System apps are skipped, and so are packages with a null applicationInfo. A null package
        // list gives false.
        val suspicious = installedPackages?.let { packages ->
            packages.filter { !PackageChecks.isSystemApp(it.applicationInfo ?: return@filter false) }
                .any { pkg ->
                    pkg.packageName in spoofingPackages || PackageChecks.hasRequestedPermission(
                        pkg,
                        decodeBytes(byteArrayOf(), byteArrayOf())
                    )
                }
        } ?: false

        if (suspicious) {
            storeValue(
                decodeBytes(byteArrayOf(), byteArrayOf()),
                decodeBytes(byteArrayOf(), byteArrayOf())
            )
        }

        return suspicious
    }

    /* checks whether the last known location comes from a mock provider */
    fun hasMockLastLocation(context: Context): Boolean {
        // Without the permission, the check reports no mock location.
        if (!PackageChecks.hasGrantedPermission(context, decodeBytes(byteArrayOf(), byteArrayOf()))) {
            return false
        }

        @SuppressLint("MissingPermission")
        val location = locationManager?.getLastKnownLocation(decodeBytes(byteArrayOf(), byteArrayOf()))
        // Below Android 12 (S), the code reads the deprecated isFromMockProvider. A null location
        // counts as not mock.
        val isMock = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            location?.isFromMockProvider == true
        } else {
            location?.isMock == true
        }

        if (isMock) {
            storeValue(
                decodeBytes(byteArrayOf(), byteArrayOf()),
                decodeBytes(byteArrayOf(), byteArrayOf())
            )
        }

        return isMock
    }

    /* flags a tracked speed above MAX_SPEED_KMH */
    fun isSpeedSuspicious(): Boolean {
        // Before the tracker has a location, speed cannot be judged, so the check returns false.
        if (!speedTracker.hasLocation()) {
            return false
        }

        // For example, 1200 km/h > 1000 flags the speed, while 999 does not.
        val suspicious = speedTracker.getSpeedKmh() > MAX_SPEED_KMH
        if (suspicious) {
            storeValue(
                decodeBytes(byteArrayOf(), byteArrayOf()),
                decodeBytes(byteArrayOf(), byteArrayOf())
            )
        }

        return suspicious
    }

    /* reports the three checks, one flag each (false = found) */
    fun runChecks(context: Context) {
        audit(
            execute {
                // The arguments run in order, so each check's storeValue happens before the state
                // is built.
                ThreatState(
                    !hasSpoofingPackage(),
                    !hasMockLastLocation(context),
                    !isSpeedSuspicious()
                )
            }
        )
    }

    override fun initialize(context: Context) = runChecks(context)
}

/*
 * Detects tampering with device time in three ways: by comparing the system clock with network
 * time from TrueTime, by checking whether the build, install or update times lie after the
 * recorded start time, and by comparing wall-clock progress with elapsed realtime. initialize
 * calls initTrueTime, which creates and syncs TrueTime once and then passes the three results to
 * apply through execute. Each check records a value through storeValue before it returns true. The
 * start timestamps are shared state: detectClockChange resets them, and hasInstallTimeAnomaly
 * reads startWallClockTime.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import com.instacart.truetime.time.TrueTime
import com.instacart.truetime.time.TrueTimeImpl
import java.nio.charset.StandardCharsets
import kotlin.math.abs

class TrueTimeGuard(tracker: EventTracker, callback: ThreatCallback) : AbstractRecordWriter(tracker, callback) {

    companion object {
        /**
         * The drift tolerance, in milliseconds, shared by the skew check and the clock-change
         * check.
         */
        const val maxDriftMillis = 60000L

        // Decodes data in place with the key: whole 4-byte words first, then the remaining bytes.
        private fun decodeBytes(data: ByteArray, key: ByteArray): String {
            val length = data.size
            // blockEnd rounds the length down to a multiple of 4; for a length of 10 it is 8, so
            // words are read at offsets 0 and 4 and bytes 8 and 9 are handled one at a time. The
            // key must be at least as long as the data.
            val blockEnd = length - length % 4
            var offset = 0
            while (offset < blockEnd) {
                // Bytes are assembled little-endian; the top byte needs no mask because shl 24
                // drops its sign-extension bits.
                val keyWord = (key[offset + 3].toInt() shl 24) or
                        ((key[offset + 2].toInt() and 0xff) shl 16) or
                        ((key[offset + 1].toInt() and 0xff) shl 8) or
                        (key[offset].toInt() and 0xff)
                val dataWord = (data[offset + 3].toInt() shl 24) or
                        ((data[offset + 2].toInt() and 0xff) shl 16) or
                        ((data[offset + 1].toInt() and 0xff) shl 8) or
                        (data[offset].toInt() and 0xff)
                // The addition wraps on Int overflow before the xor.
                val decoded = (keyWord + 418000873) xor dataWord
                data[offset] = decoded.toByte()
                data[offset + 1] = (decoded ushr 8).toByte()
                data[offset + 2] = (decoded ushr 16).toByte()
                data[offset + 3] = (decoded ushr 24).toByte()
                offset += 4
            }
            var remaining = length % 4
            while (remaining >= 1) {
                val index = length - remaining
                data[index] = (key[index].toInt() xor data[index].toInt()).toByte()
                remaining--
            }
            return String(data, StandardCharsets.UTF_8)
        }
    }

    @JvmField
    var startWallClockTime: Long = System.currentTimeMillis()
    @JvmField
    var startElapsedTime: Long = SystemClock.elapsedRealtime()
    /**
     * Assigned only in initTrueTime, so checkTrueTimeSkew throws
     * UninitializedPropertyAccessException if it runs first.
     */
    lateinit var trueTime: TrueTime

    fun checkTrueTimeSkew(): Boolean {

        if (!trueTime.hasTheTime()) {
            try {
                // Off the main thread, including threads without a Looper where myLooper() is
                // null, the check waits 4 seconds once for sync and then checks again; the main
                // thread never sleeps here.
                if (Looper.getMainLooper().thread != Looper.myLooper()?.thread) {
                    Thread.sleep(4000)
                }
            } catch (_: Exception) {}
            if (!trueTime.hasTheTime())
                return false
        }

        try {
            // An IllegalStateException from this call is swallowed and the method returns false.
            val trueDate = trueTime.nowTrueOnly()
            val trueTimeInMillis = trueDate.time
            val systemDateInMillis = System.currentTimeMillis()
            // For example, a system time of 1,000,000 and a true time of 930,000 give 70,000,
            // which is above 60,000, so the skew is stored as a decimal string.
            val skewMillis: Long = abs(systemDateInMillis - trueTimeInMillis)

            if (skewMillis > maxDriftMillis) {
                storeValue(decodeBytes(byteArrayOf(), byteArrayOf()).intern(),
                    skewMillis.toString()
                )
                return true
            }
        } catch (_: IllegalStateException) {
        }
        return false
    }

    fun hasInstallTimeAnomaly(context: Context): Boolean {
        try {
            val info = context.packageManager?.getPackageInfo(context.packageName, 0)
            if (info != null) {
                val firstInstallTime = info.firstInstallTime
                val lastUpdateTime = info.lastUpdateTime
                // Any of the three timestamps later than the baseline counts as an anomaly; any
                // exception, such as a failed package lookup, yields false.
                val threshold = startWallClockTime
                val isInstalledInFuture = firstInstallTime > threshold
                val isUpdatedInFuture = lastUpdateTime > threshold
                val isBuiltInFuture = Build.TIME > threshold

                if (isBuiltInFuture || isInstalledInFuture || isUpdatedInFuture) {
                    storeValue(
                        decodeBytes(byteArrayOf(), byteArrayOf()).intern(),
                        decodeBytes(byteArrayOf(), byteArrayOf()).intern()
                    )
                    return true
                }
            }
        } catch (_: Exception) {}
        return false
    }

    @Synchronized
    fun initTrueTime(targetContext: Context) {
        // Synchronized, so concurrent calls create at most one instance; later calls only rerun
        // the checks.
        if (!::trueTime.isInitialized) {
            try {
                trueTime = TrueTimeImpl()
                trueTime.sync()
            } catch (_: Exception) {}
        }
        apply(execute {
            // Each result is negated before it is passed. The arguments run left to right, so the
            // install check reads the start time before detectClockChange resets it.
            ThreatState(!checkTrueTimeSkew(), !hasInstallTimeAnomaly(targetContext), !detectClockChange())
        })
    }

    fun detectClockChange(): Boolean {
        val wallClockDelta = System.currentTimeMillis() - startWallClockTime
        val elapsedDelta = SystemClock.elapsedRealtime() - startElapsedTime
        // A negative delta, such as a wall clock set before the baseline, is reported at once
        // without resetting the baseline.
        if (wallClockDelta < 0 || elapsedDelta < 0) {
            storeValue(
                decodeBytes(byteArrayOf(), byteArrayOf()).intern(),
                decodeBytes(byteArrayOf(), byteArrayOf()).intern()
            )
            return true
        }
        // For example, a wall clock that advanced 200,000 ms against 100,000 ms of elapsed time
        // gives a drift of 100,000, which is flagged.
        val drift = abs(wallClockDelta - elapsedDelta)
        val timeChanged = drift > maxDriftMillis
        if (timeChanged) {
            storeValue(
                decodeBytes(byteArrayOf(), byteArrayOf()).intern(),
                decodeBytes(byteArrayOf(), byteArrayOf()).intern()
            )
        }
        // Resetting the baseline makes the next call measure only the interval since this one.
        startWallClockTime = System.currentTimeMillis()
        startElapsedTime = SystemClock.elapsedRealtime()
        return timeChanged
    }

    override fun initialize(context: Context) {
        initTrueTime(context)
    }

}

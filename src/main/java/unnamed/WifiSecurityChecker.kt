/*
 * Decides whether the device's current WiFi connection counts as insecure and reports the outcome
 * through the state-sync base class. initialize calls runCheck, which hands the lambda around
 * buildResult to execute and its result to applyChanges. buildResult calls hasWifiTransport first
 * and calls isWifiInsecure only when that is true. isWifiInsecure needs two permissions and a
 * connection info, then picks checkSecurityType on API 31 and above or checkScanSecurity below it;
 * each path calls storeValue with a pair of decoded strings just before returning true. Every
 * string the class uses comes from reveal, which rewrites byte arrays in place through unscramble.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.nio.charset.StandardCharsets

/**
 * Checks the security of the current WiFi connection.
 * Only runs the check when the active network uses the WiFi transport.
 * On Android 12+ the current security type of WifiInfo is read; before that
 * the connected network is looked up in WifiManager.getScanResults().
 */
class WifiSecurityChecker(
    eventTracker: EventTracker,
    threatCallback: ThreatCallback
) : AbstractStateSync(eventTracker, threatCallback) {

    /**
     * Each constant below is built once, when the companion is initialized, by passing its two
     * arrays through reveal.
     */
    companion object {

        @JvmField
        val literalOne = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalTwo = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalThree = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalFour = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalFive = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalSix = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalSeven = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalEight = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalNine = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalTen = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalEleven = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalTwelve = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalThirteen = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalFourteen = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalFifteen = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalSixteen = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalSeventeen = reveal(byteArrayOf(), byteArrayOf())

        @JvmField
        val literalEighteen = reveal(byteArrayOf(), byteArrayOf())

        /**
         * isWifiInsecure runs only when onWifi is true, so storeValue is reached only on a WiFi
         * connection. When not on WiFi, insecure is forced to true, but !onWifi still makes the
         * first flag true: onWifi=false gives ThreatState(true, true, true), and onWifi=true with
         * an insecure connection gives ThreatState(false, true, true).
         */
        private fun buildResult(checker: WifiSecurityChecker, context: Context): ThreatState {
            val onWifi = checker.hasWifiTransport(context)
            val insecure = if (onWifi) checker.isWifiInsecure(context) else true
            return ThreatState(!onWifi || !insecure, true, true)
        }

        /** Decodes an encoded string in place and returns it interned. */
        private fun reveal(data: ByteArray, key: ByteArray): String {
            // unscramble overwrites both arrays, so the String is built from the rewritten data
            // array. Interning makes equal decoded results share one String instance.
            unscramble(data, key)
            return String(data, StandardCharsets.UTF_8).intern()
        }

        /** Decodes [input] in place with [seed]; [seed] is modified as well. */
        @JvmStatic
        private fun unscramble(input: ByteArray, seed: ByteArray) {
            // The work runs as a loop over the integer state. Each pass derives a selector from
            // the current state through a fixed chain of bit operations, then sets state to
            // 935800592 and dispatches on the selector. Branches that neither continue nor return
            // fall to the end of the loop and set state to -1058029970. The only exit is the
            // return branch.
            var key: ByteArray? = null
            var state = -1003175592
            var tail = 0
            var tailIndex = 0
            var pos = 0
            var data: ByteArray? = null
            loop@ while (true) {
                val high = (state and 0x1000000) * (state or 0x1000000) +
                        (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val shifted = state ushr 8
                val folded = ((shifted.inv() or 0xbeb383ec.toInt() or high) -
                        ((shifted and 0xbeb383ec.toInt()) or high)).inv()
                val step = -1171264002 - ((folded and 2) or (-130029571 - folded))
                state = 935800592
                var flag = 1
                when (0xbdd888e4.toInt() xor (step.inv() + (step or 1) * 2)) {
                    -1922532006 -> {
                        // This branch changes nothing in either array. It only picks the next
                        // state and copies tail into tailIndex, which the single-byte branches use
                        // below.
                        val len = data!!.size
                        val neg = 0 - tail
                        val d = key!![SubAddOps.subtractAndAdd(
                            0, (len and 2) or MulAddOps.multiplyAddSubtract(neg, -4, 1, len),
                            neg * 3, 1
                        )].toDouble()
                        if ((if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) 935800592 else -1671996003
                        tailIndex = tail
                        continue@loop
                    }
                    -1486048729 -> {
                        // The subtraction of the two masked terms equals len - len % 4. flag is 0
                        // when the input has fewer than four whole bytes, and that stores
                        // -10521562, the same state the word branch stores once no words remain.
                        // Longer inputs store -1515449616, the state the word branch stores while
                        // words remain. key, data and pos are bound here, and the branches that
                        // follow depend on them.
                        val len = input.size
                        val rem = 0 - (0 - input.size % 4)
                        if ((len and rem.inv()) - (len.inv() and rem) <= 0) {
                            flag = 0
                        }
                        state = if (flag != 0) -1515449616 else 935800592
                        if (flag == 0) {
                            state = -10521562
                        }
                        key = seed
                        data = input
                        pos = 0
                        continue@loop
                    }
                    -497756741 -> {
                        // at works out to data.size - tailIndex, so this rewrites the key byte at
                        // the same position the single-byte branch later reads from.
                        val len = data!!.size
                        val neg = 0 - tailIndex
                        val at = (len or neg) * 2 - (len xor neg)
                        val cur = key!![at]
                        val len1 = data.size
                        val other = key[(neg or len1) - (0x45569591 and neg.inv() and len1) +
                                ((neg or 0x45569591) and len1)]
                        val x = (other.toInt() xor cur.toInt().inv()).toByte()
                        val y = (2 * (other.toInt() or cur.toInt()).toByte()).toByte()
                        key[at] = ((x + y).toByte() + 1).toByte()
                        state = 935800592
                        continue@loop
                    }
                    256719606 -> {
                        // pos is always a multiple of four here, so hi, mid and low work out to
                        // pos+3, pos+2 and pos+1. For pos=4 the branch reads and writes bytes 4 to
                        // 7 of both arrays, assembled lowest address first.
                        val hi = pos - 1 - (pos or 0xfffffffc.toInt())
                        val b = key!![hi].toInt()
                        val k3 = (b and 0x1000000) * (b or 0x1000000) +
                                (b and 0xfeffffff.toInt()) * (b.inv() and 0x1000000)
                        val next = pos + 2
                        val mid = next - (pos and 2)
                        val k2raw = key[mid].toInt() and 0xff
                        val k2 = k2raw * (k2raw.inv() and 0x10000)
                        val k32 = IntAddSub.addAll(k2, k3, 1, (-1 - k2) or (-1 - k3))
                        val low = next + ((-1 - pos) or 0xfffffffe.toInt())
                        val k1raw = key[low].toInt() and 0xff
                        val k1 = k1raw * (k1raw.inv() and 0x100)
                        val k321 = k1 - 1 - (k32.inv() or k1)
                        val k0 = key[pos].toInt() and 0xff
                        val keyWord = ((k0 or (k321.inv() or 0xd2faa664.toInt())) -
                                ((k321 and 0xd2faa664.toInt()) or k0)).inv()
                        val c = data!![hi].toInt()
                        val d3 = (c and 0x1000000) * (c or 0x1000000) +
                                (c and 0xfeffffff.toInt()) * (c.inv() and 0x1000000)
                        val d2raw = data[mid].toInt() and 0xff
                        val d2 = d2raw * (d2raw.inv() and 0x10000)
                        val d1raw = data[low].toInt() and 0xff
                        val d1 = d1raw * (d1raw.inv() and 0x100)
                        val d0 = data[pos].toInt() and 0xff
                        val asDouble = keyWord.toDouble()
                        val shiftedKey = keyWord shl
                                ((if (asDouble < Double.NaN) -1 else if (asDouble == Double.NaN) 0 else 1) ushr 31)
                        val w3 = -659933419 - ((1983400305 - d3) or (d3 and 2))
                        val w32 = (w3 xor d2.inv()) + (w3 or d2) * 2 + 1
                        val w320 = (w32 xor d0) + (w32 and d0) * 2
                        val dataWord = (w320 or d1) - (0x8249843b.toInt() and d1.inv() and w320) +
                                ((d1 or 0x8249843b.toInt()) and w320)
                        // The mixed word is written back one byte per index, low byte at pos,
                        // matching the order in which the input bytes were read.
                        val mixed = LinearArithmetic.combine(shiftedKey or dataWord, 2, shiftedKey, dataWord)
                        data[pos] = mixed.toByte()
                        data[low] = (mixed ushr 8).toByte()
                        data[mid] = (mixed ushr 16).toByte()
                        data[hi] = (mixed ushr 24).toByte()
                        // This advances pos by exactly 4. The loop continues while pos is below
                        // len - len % 4. For len=10, words start at 0 and 4, and the branch stops
                        // once pos reaches 8.
                        pos = (pos xor 4) + (pos and 4) * 2
                        val len = data.size
                        val negRem = 0 - data.size % 4
                        val l = pos.toLong()
                        val l1 = ((len or negRem) * 2 - (len xor negRem)).toLong()
                        val more = (if (l < l1) -1 else if (l == l1) 0 else 1) ushr 31 and 1
                        state = if (more != 0) -1515449616 else 935800592
                        if (more != 0) {
                            continue@loop
                        }
                        state = -10521562
                        continue@loop
                    }
                    1429728656 -> {
                        // tail is the count of trailing bytes left over after the whole four-byte
                        // words, for example 2 when len is 10.
                        tail = data!!.size % 4
                        val l = tail.toLong()
                        val below = (if (l < 1L) -1 else if (l == 1L) 0 else 1) ushr 31 and 1
                        if (below != 0) {
                            state = -1216566512
                        }
                        if (below != 0) {
                            continue@loop
                        }
                    }
                    // This is the only way out of the loop. Both arrays keep whatever the branches
                    // wrote into them.
                    1870596681 -> return
                    1879000533 -> {
                        // All three index expressions reduce to data.size - tailIndex. The byte
                        // there is rebuilt from the key byte at the same index. tail then becomes
                        // tailIndex - 1, so the leftover bytes are handled from the lowest
                        // leftover index upward. For len=10 that means index 8, then index 9.
                        val len = data!!.size
                        val neg = 0 - tailIndex
                        val back = 0 - neg
                        val merged = back or len
                        val len1 = data.size
                        val cur = data[(back xor len1) - (len1.inv() and back) * 2]
                        val len2 = data.size
                        val k = key!![(neg or len2) * 2 - (len2 xor neg)]
                        data[merged - back * 2 + (len xor back xor merged)] =
                            ((k.toInt().inv().toByte() + (2 * (k.toInt() or 1).toByte()).toByte())
                                    xor cur.toInt() xor 1).toByte()
                        tail = tailIndex.inv() + tailIndex * 2
                        val l = tailIndex.toLong()
                        val below = (if (l < 2L) -1 else if (l == 2L) 0 else 1) ushr 31 and 1
                        if (below != 0) {
                            state = -1216566512
                        }
                        if (below != 0) {
                            continue@loop
                        }
                    }
                    else -> continue@loop
                }
                state = -1058029970
            }
        }
    }

    /**
     * The check runs once, right at initialization. Call runCheck again to re-evaluate after the
     * connection changes.
     */
    override fun initialize(context: Context) {
        runCheck(context)
    }

    fun runCheck(context: Context) {
        // buildResult receives this checker explicitly, so the companion function can call the
        // instance methods below.
        applyChanges(execute { buildResult(this, context) })
    }

    fun hasWifiTransport(context: Context): Boolean {
        // Only the active network is inspected. A missing service, no active network or missing
        // capabilities all return false, and buildResult then treats the device as not on WiFi.
        val connectivityManager = context.getSystemService(reveal(byteArrayOf(), byteArrayOf())) as ConnectivityManager?
        val activeNetwork = connectivityManager?.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Checks two permissions, then the security of the current WiFi connection.
     * Returns true when the connection is found insecure; false if a permission, the WifiManager
     * or the connection info is missing, or if the check throws.
     */
    fun isWifiInsecure(context: Context): Boolean {
        val firstGranted = ContextCompat.checkSelfPermission(
            context, reveal(byteArrayOf(), byteArrayOf())
        ) == PackageManager.PERMISSION_GRANTED

        val secondGranted = ContextCompat.checkSelfPermission(
            context, reveal(byteArrayOf(), byteArrayOf())
        ) == PackageManager.PERMISSION_GRANTED

        // If either permission is missing, the result is false and nothing is stored. This is the
        // same outcome as a connection judged secure.
        if (!firstGranted || !secondGranted) return false

        val wifiManager = context.applicationContext
            .getSystemService(reveal(byteArrayOf(), byteArrayOf())) as WifiManager? ?: return false
        val info = wifiManager.connectionInfo ?: return false

        return try {
            // Build.VERSION_CODES.S is API 31. Newer devices read the security type directly from
            // WifiInfo. Older ones go through the scan-results lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                checkSecurityType(info)
            } else {
                checkScanSecurity(info, wifiManager)
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Pre-Android 12 path — uses getScanResults() to get the capabilities
     * of the currently connected network, matched by SSID, and check its security type.
     */
    fun checkScanSecurity(info: WifiInfo, wifiManager: WifiManager): Boolean {
        // removeSurrounding strips the decoded delimiter only when it appears at both ends of the
        // SSID. Otherwise the SSID is used unchanged.
        val ssid = info.ssid.removeSurrounding(reveal(byteArrayOf(), byteArrayOf()))
        // Only the first scan result with a case-insensitively equal SSID is examined. If none
        // matches, or scanResults is null, the result is false and nothing is stored.
        val result = wifiManager.scanResults?.firstOrNull { it.SSID?.equals(ssid, ignoreCase = true) == true }
            ?: return false

        // All the contains and equality tests below work on this upper-case copy of the
        // capabilities string.
        val caps = result.capabilities.uppercase()
        // The four rules are tried in order, and the first match stores its own pair and returns.
        // Reordering them changes which pair gets recorded when the capabilities string meets more
        // than one rule.
        if (reveal(byteArrayOf(), byteArrayOf()) in caps) {
            storeValue(reveal(byteArrayOf(), byteArrayOf()), reveal(byteArrayOf(), byteArrayOf()))
            return true
        }
        if (reveal(byteArrayOf(), byteArrayOf()) !in caps &&
            reveal(byteArrayOf(), byteArrayOf()) !in caps &&
            reveal(byteArrayOf(), byteArrayOf()) !in caps
        ) {
            storeValue(reveal(byteArrayOf(), byteArrayOf()), reveal(byteArrayOf(), byteArrayOf()))
            return true
        }
        if (reveal(byteArrayOf(), byteArrayOf()) in caps &&
            reveal(byteArrayOf(), byteArrayOf()) !in caps &&
            !(reveal(byteArrayOf(), byteArrayOf()) in caps && reveal(byteArrayOf(), byteArrayOf()) in caps) &&
            reveal(byteArrayOf(), byteArrayOf()) !in caps &&
            reveal(byteArrayOf(), byteArrayOf()) !in caps
        ) {
            storeValue(reveal(byteArrayOf(), byteArrayOf()), reveal(byteArrayOf(), byteArrayOf()))
            return true
        }
        // Blank capabilities, or capabilities equal to one of two exact decoded strings, are also
        // reported as insecure.
        if (caps.isBlank() ||
            caps == reveal(byteArrayOf(), byteArrayOf()) ||
            caps == reveal(byteArrayOf(), byteArrayOf())
        ) {
            storeValue(reveal(byteArrayOf(), byteArrayOf()), reveal(byteArrayOf(), byteArrayOf()))
            return true
        }
        // No rule matched, so nothing is stored.
        return false
    }

    /**
     * Android 12+ path via WifiInfo.getCurrentSecurityType().
     * Only the unknown, open and WEP security types are recorded.
     */
    fun checkSecurityType(info: WifiInfo): Boolean {
        return when (info.currentSecurityType) {
            // Each of the three listed types stores its own pair of decoded values before
            // returning true. Every other type falls to else and stores nothing.
            WifiInfo.SECURITY_TYPE_UNKNOWN -> {
                storeValue(reveal(byteArrayOf(), byteArrayOf()), reveal(byteArrayOf(), byteArrayOf()))
                true
            }
            WifiInfo.SECURITY_TYPE_OPEN -> {
                storeValue(reveal(byteArrayOf(), byteArrayOf()), reveal(byteArrayOf(), byteArrayOf()))
                true
            }
            WifiInfo.SECURITY_TYPE_WEP -> {
                storeValue(reveal(byteArrayOf(), byteArrayOf()), reveal(byteArrayOf(), byteArrayOf()))
                true
            }
            else -> false
        }
    }
}

/*
 * Turns a threat scan result into reports. reportSuspiciousApps sends a decoded label with the
 * ThreatState to the inherited reportState, then, depending on the state's flags, a second label
 * to writeCode and a third label with the app list to the reporter callback. Every label comes
 * from decodeBytes, which rewrites a byte array in place against a key array before it is read as
 * UTF-8 and interned. The companion's emptyString is decoded the same way once, during class
 * initialization. isActive and isEnabled both return false in this class.
 */
package unnamed

import com.zallador.talsec_security.security.api.SuspiciousAppInfo
import java.nio.charset.StandardCharsets
import java.util.ArrayList

/**
 * The tracker goes straight to BaseHandler; reporter is exposed as a plain Java field, so Java
 * callers read it without a getter.
 */
abstract class AbstractScanReporter(tracker: EventTracker, @JvmField val reporter: ThreatCallback) : BaseHandler(tracker) {
    override fun isActive(): Boolean {
        return false
    }

    override fun isEnabled(): Boolean {
        return false
    }

    /**
     * reportState always runs first. The two follow-ups are separate checks, so a state that is
     * both incomplete and partial triggers writeCode and then reportApps. The suspiciousApps list
     * is handed to the reporter as received.
     */
    fun reportSuspiciousApps(threatState: ThreatState, suspiciousApps: ArrayList<SuspiciousAppInfo>) {
        val nameBytes = byteArrayOf()
        // decodeBytes returns nothing and rewrites nameBytes in place, so the String must be built
        // from that same array after the call.
        decodeBytes(nameBytes, byteArrayOf())
        // intern() returns the canonical instance for the text, so repeated reports share one
        // String object.
        reportState(String(nameBytes, StandardCharsets.UTF_8).intern(), threatState)
        if (threatState.isIncomplete) {
            val extraBytes = byteArrayOf()
            decodeBytes(extraBytes, byteArrayOf())
            writeCode(String(extraBytes, StandardCharsets.UTF_8).intern(), 1)
        }
        if (threatState.isPartial) {
            val listBytes = byteArrayOf()
            decodeBytes(listBytes, byteArrayOf())
            reporter.reportApps(String(listBytes, StandardCharsets.UTF_8).intern(), suspiciousApps)
        }
    }

    companion object {
        @JvmField
        val emptyString: String

        /**
         * Runs once when the companion is first loaded, so decodeBytes cannot rely on any
         * instance. An exception here makes class initialization fail.
         */
        init {
            val bytes = byteArrayOf()
            decodeBytes(bytes, byteArrayOf())
            emptyString = String(bytes, StandardCharsets.UTF_8).intern()
        }

        /** Flattened state machine that decodes [source] in place using [keyBytes]. */
        @JvmStatic
        private fun decodeBytes(source: ByteArray, keyBytes: ByteArray) {
            // Each pass of the loop derives a branch number from state through fixed arithmetic
            // and LinearArithmetic.combine, runs one arm and sets the next state. The only exit is
            // the 769572960 arm. data and key alias source and keyBytes, so both caller arrays are
            // modified in place.
            val input = source
            var data: ByteArray? = null
            var state = -585497720
            var tail = 0
            var offset = 0
            var remaining = 0
            var key: ByteArray? = null
            while (true) {
                val high = (state and 0x1000000) * (state or 0x1000000) + (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val shifted = state ushr 8
                val folded = ((shifted.inv() or 0xf1cb17fb.toInt() or high) - ((shifted and 0xf1cb17fb.toInt()) or high)).inv()
                val stepped = -1081514022 - ((folded and 2) or (-10362931 - folded))
                val branch = LinearArithmetic.combine(stepped or 0xe67a7917.toInt(), 2, stepped, -428181225)
                // This is the next state for any arm that assigns none. Arms that drop out of the
                // when are overridden again at the end of the pass.
                state = -1057239115
                // flag is reset to 1 on every pass and is cleared only by the comparisons in the
                // setup arm and the key-check arm.
                var flag = 1
                when (branch) {
                    -1819084085 -> {
                        // Handles one leftover byte after the last full four-byte group. The read
                        // index (a and ~b) - (~a and b) equals size - tail, and the write index
                        // (size or negTail)*2 - (size xor negTail) equals size + negTail, which is
                        // the same slot. For example, size 10 and tail 2 give index 8.
                        val size = data!!.size
                        val negTail = 0 - tail
                        val sizeForData = data.size
                        val posTail = 0 - negTail
                        val dataByte = data[(sizeForData and posTail.inv()) - (sizeForData.inv() and posTail)]
                        val sizeForKey = data.size
                        val keyByte = key!![(sizeForKey or negTail) - (0x9bfb9859.toInt() and negTail.inv() and sizeForKey) + ((negTail or 0x9bfb9859.toInt()) and sizeForKey)]
                        data[(size or negTail) * 2 - (size xor negTail)] =
                            (((2 * (keyByte.toInt() or dataByte.toInt()).toByte()).toByte() - keyByte).toByte() - dataByte).toByte()
                        // Steps tail down by one: tail 3 gives 4 - (2 or 2) = 2, tail 2 gives 4 -
                        // (3 or 2) = 1, and tail 1 gives 4 - (4 or 0) = 0.
                        remaining = 4 - ((5 - tail) or (tail and 2))
                        // compareTo(...) ushr 31 and 1 keeps only the sign bit, so lastByte is 1
                        // exactly when tail is below 2.
                        val lastByte = tail.toLong().compareTo(2L) ushr 31 and 1
                        if (lastByte != 0) {
                            state = 2100390411
                        } else {
                            state = -897645243
                        }
                        if (lastByte != 0) {
                            continue
                        }
                    }
                    -1350640889 -> {
                        // Setup arm: binds key and data to the arguments and resets offset to 0
                        // before the next state is chosen.
                        val size = source.size
                        val negRemainder = 0 - source.size % 4
                        if ((size or negRemainder) - (0x3831aa16 and negRemainder.inv() and size) + ((negRemainder or 0x3831aa16) and size) <= 0) {
                            flag = 0
                        }
                        // When flag is set, the second assignment wins. The net next state is
                        // -1469476344 for a positive size expression and 1251644638 otherwise.
                        state = if (flag != 0) -897645243 else 1251644638
                        if (flag != 0) {
                            state = -1469476344
                        }
                        key = keyBytes
                        data = input
                        offset = 0
                        continue
                    }
                    -477594107 -> {
                        // Rewrites a byte of the key array itself, mixing it with the key byte at
                        // data.size - tail. The identity (a or b)*2 - (a xor b) = a + b gives that
                        // index. As a result, the caller's keyBytes is changed too.
                        val size = data!!.size
                        val negTail = 0 - tail
                        val keyIndex = (size or negTail) - (0xe14783f0.toInt() and negTail.inv() and size) + ((negTail or 0xe14783f0.toInt()) and size)
                        val current = key!![keyIndex]
                        val sizeForKey = data.size
                        val other = key[(negTail or sizeForKey) * 2 - (sizeForKey xor negTail)]
                        val negated = 0 - current
                        val combined = negated or other.toInt()
                        key[keyIndex] =
                            ((combined.toByte() - (2 * negated.toByte()).toByte()).toByte() + (other.toInt() xor negated xor combined).toByte()).toByte()
                        continue
                    }
                    769572960 -> return
                    783648904 -> {
                        // For an offset that is a multiple of 4, (-1 - offset) or 0xfffffffc is
                        // -1, so index3 is offset + 3. Likewise, index2 and index1 are offset + 2
                        // and offset + 1.
                        val index3 = offset + 4 + ((-1 - offset) or 0xfffffffc.toInt())
                        val keyByte3 = key!![index3]
                        val keyHigh = (keyByte3.toInt() and 0x1000000) * (keyByte3.toInt() or 0x1000000) + (keyByte3.toInt() and 0xfeffffff.toInt()) * (keyByte3.toInt().inv() and 0x1000000)
                        val bit2 = offset and 2
                        val index2 = offset + 2 - bit2
                        val keyByte2 = key[index2].toInt() and 0xff
                        val keyShifted2 = keyByte2 * (keyByte2.inv() and 0x10000)
                        val keyPart = ((keyHigh or (keyShifted2.inv() or 0x1bdaa809)) - ((keyShifted2 and 0x1bdaa809) or keyHigh)).inv()
                        val index1 = offset + 1 - (offset and 1)
                        val keyByte1 = key[index1].toInt() and 0xff
                        val keyShifted1 = keyByte1 * (keyByte1.inv() and 0x100)
                        val keyPart2 = ((keyPart or (keyShifted1.inv() or 0x4f34c9ef)) - ((keyShifted1 and 0x4f34c9ef) or keyPart)).inv()
                        val keyByte0 = key[offset].toInt() and 0xff
                        // keyWord is built from key[offset..offset+3], and dataWord below is built
                        // from the same positions in data.
                        val keyWord = IntAddSub.addAll(keyPart2, keyByte0, 1, (-1 - keyPart2) or (-1 - keyByte0))
                        val dataByte3 = data!![index3]
                        val dataHigh = (dataByte3.toInt() and 0x1000000) * (dataByte3.toInt() or 0x1000000) + (dataByte3.toInt() and 0xfeffffff.toInt()) * (dataByte3.toInt().inv() and 0x1000000)
                        val dataByte2 = data[index2].toInt() and 0xff
                        val dataShifted2 = dataByte2 * (dataByte2.inv() and 0x10000)
                        val dataPart = IntAddSub.addThenSubtract(dataHigh.inv() and 0x622bed86 and dataShifted2, dataShifted2, dataHigh, (0x622bed86 or dataHigh) and dataShifted2)
                        val dataByte1 = data[index1].toInt() and 0xff
                        val dataShifted1 = dataByte1 * (dataByte1.inv() and 0x100)
                        val dataPart2 = ((dataPart or (dataShifted1.inv() or 0x853f6546.toInt())) - ((0x853f6546.toInt() and dataShifted1) or dataPart)).inv()
                        val dataByte0 = data[offset].toInt() and 0xff
                        val dataWord = IntAddSub.addAll(dataPart2, dataByte0, 1, (-1 - dataPart2) or (-1 - dataByte0))
                        val asDouble = keyWord.toDouble()
                        // Every comparison with NaN is false, so the inner expression is 1. Then 1
                        // ushr 31 makes the shift 0, and shiftedKey equals keyWord.
                        val shiftedKey = keyWord shl ((if (asDouble < Double.NaN) -1 else if (asDouble == Double.NaN) 0 else 1) ushr 31)
                        // a + b - 2*(a and b) equals a xor b, so word is keyWord XOR dataWord.
                        val word = shiftedKey + dataWord - (shiftedKey and dataWord) * 2
                        // Written back low byte first: data[offset] takes bits 0-7 and
                        // data[index3] takes bits 24-31.
                        data[offset] = word.toByte()
                        data[index1] = (word ushr 8).toByte()
                        data[index2] = (word ushr 16).toByte()
                        data[index3] = (word ushr 24).toByte()
                        // With bit2 equal to 0, -11 - (-15 - offset) is offset + 4, so offset 0
                        // moves to 4.
                        offset = -11 - ((-15 - offset) or bit2)
                        val size = data.size
                        val remainder = PaddingMath.paddingFor(data.size, 4, 0, 0)
                        // more is 1 while offset is below a bound computed from data.size and
                        // PaddingMath.paddingFor. Then the later assignment makes -1469476344 the
                        // next state; otherwise the next state is 1251644638.
                        val more = offset.toLong().compareTo(((size and remainder.inv()) * 2 - (size xor remainder)).toLong()) ushr 31 and 1
                        if (more != 0) {
                            state = -897645243
                        } else {
                            state = 1251644638
                        }
                        if (more != 0) {
                            state = -1469476344
                        }
                        continue
                    }
                    1758587480 -> {
                        val size = data!!.size
                        val negRemaining = 0 - remaining
                        // Reads a key byte at an index derived from data.size and remaining, then
                        // copies remaining into tail for the leftover-byte arms.
                        val value = key!![(size or negRemaining) - (negRemaining.inv() and 0x310b7971 and size) + ((0x310b7971 or negRemaining) and size)].toDouble()
                        if ((if (value < Double.NaN) -1 else if (value == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = -1057239115
                        } else {
                            state = -897645243
                        }
                        tail = remaining
                        continue
                    }
                    2013813686 -> {
                        // remaining counts the bytes after the whole four-byte groups; for
                        // example, size 10 gives 2. done is 1 only when remaining is 0.
                        remaining = data!!.size % 4
                        val done = remaining.toLong().compareTo(1L) ushr 31 and 1
                        state = if (done != 0) 2100390411 else -897645243
                        if (done != 0) {
                            continue
                        }
                    }
                    else -> {
                        // Any branch number without its own arm loops again from this state
                        // instead of returning.
                        state = -897645243
                        continue
                    }
                }
                // Reached only by arms that end without continue; it replaces whatever state those
                // arms set inside the when.
                state = -2079636786
            }
        }
    }
}

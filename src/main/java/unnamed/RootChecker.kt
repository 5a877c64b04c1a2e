/*
 * Checks for signs of a rooted device from three sources and reports one combined threat state:
 * the app's files directory path, the lines of a file whose path is decoded at run time, and a
 * verified answer from the native call `Natives.p`. `runChecks` chains the checks with
 * short-circuit OR and hands the result to the base class's `report` and `execute`. Each check
 * records what it found through `storeValue`, and the native check logs failures through
 * `logMessage`. Every string literal, including the indicator list in the companion object, is
 * produced at run time by the private `decrypt` routine.
 */
package unnamed

import android.content.Context
import com.zallador.talsec_security.security.Natives
import java.io.BufferedReader
import java.io.FileReader
import java.nio.charset.StandardCharsets
import kotlin.random.Random

@Suppress("FunctionName", "PrivatePropertyName", "KotlinConstantConditions")
class RootChecker(tracker: EventTracker, callback: ThreatCallback) : RootCheckBase(tracker, callback) {
    
    override fun initialize(context: Context) {
        // Initialization runs the full check once, through the same path as a direct call to
        // `runChecks`.
        runChecks(context)
    }
    
    fun runChecks(context: Context) {
        report(execute {
            // Any positive indicator marks the environment as unsafe; later checks only run if earlier ones found nothing
            val suspicious = isPathSuspicious(context) || hasSuspiciousMounts() ||
                checkPackageName(context.packageName)
            // The first argument is false whenever any check found an indicator; the other two
            // arguments are always true here.
            ThreatState(!suspicious, true, true)
        })
    }
    
    fun isPathSuspicious(context: Context): Boolean {
        // `contains` is case-sensitive, so once the path is lowercased, an indicator with any
        // uppercase letter can never match it.
        val path = context.filesDir.absolutePath.lowercase()
        val exists = rootIndicators.any { path.contains(it) }
        // Only a positive match stores a value, and the value is the whole lowercased path rather
        // than the indicator that matched.
        if (exists) storeValue(
            String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern(),
            path
        )
        return exists
    }
    
    fun hasSuspiciousMounts(): Boolean {
        var suspiciousMountDetected: Boolean
        try {
            // The file to scan is named by a decoded string, and it is decoded again on every
            // call.
            val mountsPath = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
            
            // `use` closes the reader even when reading throws, and the exception then reaches the
            // catch below.
            BufferedReader(FileReader(mountsPath)).use { reader ->
                val foundRootMount = reader.lineSequence().firstNotNullOfOrNull { line ->
                    rootIndicators.firstOrNull { indicator -> line.contains(indicator) }
                }
                suspiciousMountDetected = foundRootMount != null
                if (foundRootMount != null) {
                    // Stores the list position of the matched indicator as text. For example, a
                    // match on the third indicator stores "2".
                    storeValue(
                        String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern(),
                        rootIndicators.indexOf(foundRootMount).toString()
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure to open or read the file counts as no indicator found, so this check
            // then returns false.
            suspiciousMountDetected = false
            e.toString()
        }
        return suspiciousMountDetected
    }

    
    /**
     * Returns true only when the native answer passes the checksum, is none of the three sentinel
     * payloads, and has a first byte equal to 1.
     */
    fun checkPackageName(pkg: String): Boolean {
        // Two fresh random bytes per call: `checksum` seeds the expected check byte and `second`
        // is the mask that unmasks every answer byte.
        var checksum = Random.nextBytes(1).first()
        val second = Random.nextBytes(1).first()
        val answer = Natives.p(pkg, checksum, second)
        val tag = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()

        var validPayload: ByteArray? = null
        // A null or empty answer is logged and leaves `validPayload` null, so the method returns
        // false.
        if (answer == null || answer.isEmpty()) logMessage(
            tag,
            String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        )
        else {
            // Example: seed 0x05, mask 0x10, answer [0x11, 0x14] gives decoded [0x01, 0x04],
            // payload [0x01] and check byte 0x04; the loop computes 0x05 xor 0x01 = 0x04, so the
            // answer is accepted.
            val decoded = answer.map { (it.toInt() xor second.toInt()).toByte() }
            val payload = decoded.dropLast(1).toByteArray()
            val checkByte = decoded.last()

            // The last byte is a checksum: the seed xor-ed with every payload byte
            if (answer.size != 1) {
                for (b in payload) {
                    checksum = (checksum.toInt() xor b.toInt()).toByte()
                }
            }

            // A checksum mismatch is logged and no payload is accepted.
            if (checkByte != checksum) {
                logMessage(
                    tag,
                    String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
                )
            }
            else if (payload.contentEquals(nativeErrorA)) {
                logMessage(
                    tag,
                    String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
                )
            }
            else if (payload.contentEquals(nativeErrorB)) {
                logMessage(
                    tag,
                    String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
                )
            }
            else if (payload.contentEquals(nothingFound)) {
            }
            else {
                validPayload = payload
            }

        }
        var result: Boolean? = null

        if (validPayload != null) {
            // A payload that is not exactly one byte of 0 or 1 is logged but still used. For
            // example, [1, 7] is logged and still yields true.
            if (!(validPayload.size == 1 && (validPayload[0].toInt() == 0 || validPayload[0].toInt() == 1))) {
                logMessage(
                    tag,
                    String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
                )
            }
            result = validPayload.firstOrNull()?.toInt() == 1
        }
        // A null result (no valid payload) counts as false.
        if (result ?: false) {
            // A positive result stores a pair of decoded strings before returning true.
            storeValue(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
            )

            return true
        }

        return false
    }
    
    companion object {
        @JvmField
        val rootIndicators: List<String> =
            listOf(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
            )

        // Decrypts data in place with the given key
        private fun decrypt(data: ByteArray, key: ByteArray) {
            // After setup, `keyBytes` and `out` refer to the caller's `key` and `data` arrays, so
            // both are changed in place. `key` is read at the same indexes as `data`, so it must
            // be at least as long.
            var keyBytes: ByteArray? = null
            var tailIndex = 0
            var offset = 0
            var remaining = 0
            var state = 1516727821
            var out: ByteArray? = null
            // Each pass derives a dispatch value from `state` and runs the matching step. A value
            // that matches no branch, and any step that does not `continue`, ends at the
            // assignment at the bottom of the loop.
            while (true) {
                val shifted = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val high = state ushr 8
                val rotated = IntAddSub.addThenSubtract(
                    0x26cc2060 and shifted.inv() and high, high, shifted, (shifted or 0x26cc2060) and high
                )
                val sum = (rotated xor 0x264c5215) + (rotated and 0x264c5215) * 2
                var flag = 1
                when (sum.inv() + (sum or 1) * 2 xor 0x3962f1ef) {
                    -1896910703 -> {
                        // The index works out to `out.size - tailIndex`, and the sum stored there
                        // changes the caller's `key` array, not only `data`.
                        val length = out!!.size
                        val negIndex = 0 - tailIndex
                        val index = (length xor negIndex) + (length and negIndex) * 2
                        val current = keyBytes!![index]
                        val size = out.size
                        val back = 0 - negIndex
                        val either = back or size
                        val other = keyBytes[IntMulAdd.addThenSubtractProduct(back, 2, either, size xor back xor either)]
                        keyBytes[index] = ((2 * (other.toInt() or current.toInt())).toByte() -
                            (other.toInt() xor current.toInt()).toByte()).toByte()
                        state = -746753280
                        continue
                    }
                    -1725904394 -> {
                        // Computes how many trailing bytes fall outside whole 4-byte words;
                        // `compareTo(...) ushr 31 and 1` is 1 exactly when the left side is
                        // smaller.
                        remaining = out!!.size % 4
                        val current = remaining.toLong()
                        val limit = 1L
                        if ((current.compareTo(limit) ushr 31 and 1) != 0) {
                            state = -458924450
                            continue
                        }
                    }
                    -1399959314 -> {
                        // Reads four bytes at `offset` to `offset + 3` from both key and data and
                        // assembles each group into a 32-bit word, lowest index in the low byte.
                        val idx3 = IntAddSub.addThenSubtract(0xb82b9fa4.toInt() and offset, offset, 3, 0xb82b9fa7.toInt() and offset)
                        val keyTop = keyBytes!![idx3].toInt()
                        val keyB3 = (keyTop and 0x1000000) * (keyTop or 0x1000000) +
                            (keyTop and 0xfeffffff.toInt()) * (keyTop.inv() and 0x1000000)
                        val prev = offset - 1
                        val idx2 = prev - (offset or -3)
                        val keyRaw2 = keyBytes[idx2].toInt() and 0xff
                        val keyB2 = keyRaw2 * (keyRaw2.inv() and 0x10000)
                        val keyAcc1 = IntAddSub.addAll(keyB2, keyB3, 1, (-1 - keyB2) or (-1 - keyB3))
                        val idx1 = prev - (offset or -2)
                        val keyRaw1 = keyBytes[idx1].toInt() and 0xff
                        val keyB1 = keyRaw1 * (keyRaw1.inv() and 0x100)
                        val keyAcc2 = keyB1 - 1 - (keyAcc1.inv() or keyB1)
                        val keyB0 = keyBytes[offset].toInt() and 0xff
                        val keyWord = IntAddSub.addAll(keyAcc2, keyB0, 1, (-1 - keyAcc2) or (-1 - keyB0))
                        val dataTop = out!![idx3].toInt()
                        val dataB3 = (dataTop and 0x1000000) * (dataTop or 0x1000000) +
                            (dataTop and 0xfeffffff.toInt()) * (dataTop.inv() and 0x1000000)
                        val dataRaw2 = out[idx2].toInt() and 0xff
                        val dataAcc1 = ((dataRaw2 * (dataRaw2.inv() and 0x10000)) and dataB3.inv()) + dataB3
                        val dataRaw1 = out[idx1].toInt() and 0xff
                        val dataB1 = dataRaw1 * (dataRaw1.inv() and 0x100)
                        val dataAcc2 = ((dataB1.inv() or 0x3652d953 or dataAcc1) - ((dataB1 and 0x3652d953) or dataAcc1)).inv()
                        val dataB0 = out[offset].toInt() and 0xff
                        val dataWord = ((dataAcc2.inv() or 0x557285b4 or dataB0) - ((dataAcc2 and 0x557285b4) or dataB0)).inv()
                        val keyWordDouble = keyWord.toDouble()
                        // Every comparison with NaN is false, so the inner expression is always 1
                        // and the shift amount `1 ushr 31` is 0, leaving `shiftedKey` equal to
                        // `keyWord`.
                        val shiftedKey = keyWord shl
                            ((if (keyWordDouble < Double.NaN) -1 else if (keyWordDouble == Double.NaN) 0 else 1) ushr 31)
                        val mixedKey = -1254002618 - ((shiftedKey and 2) or (-1672003491 - shiftedKey))
                        // The pattern `a + b - 2 * (a and b)` equals `a xor b`, so the data word
                        // is XORed with a value derived from the key word before its four bytes
                        // are written back in place.
                        val word = mixedKey + dataWord - (mixedKey and dataWord) * 2
                        out[offset] = word.toByte()
                        out[idx1] = (word ushr 8).toByte()
                        out[idx2] = (word ushr 16).toByte()
                        out[idx3] = (word ushr 24).toByte()
                        // The form `(x xor 4) + (x and 4) * 2` equals `x + 4`, so this moves on to
                        // the next word.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = out.size
                        val negRemainder = 0 - out.size % 4
                        val current = offset.toLong()
                        val limit = SubAddOps.subtractAndAdd(
                            0, (length and 2) or MulAddOps.multiplyAddSubtract(negRemainder, -4, 1, length), negRemainder * 3, 1
                        ).toLong()
                        // The word loop repeats while `offset` is below a bound computed from the
                        // length and its remainder modulo 4.
                        val more = (current.compareTo(limit) ushr 31) and 1
                        state = if (more != 0) -1605440657 else -365117735
                        if (more != 0) {
                            continue
                        }
                        state = -169475207
                        continue
                    }
                    -1135475043 -> return
                    // Setup step. Since `length + negRemainder` equals `size - size % 4`, data
                    // with no whole 4-byte word (for example 3 bytes) skips the word loop.
                    180635757 -> {
                        val length = data.size
                        val negRemainder = 0 - data.size % 4
                        if ((length xor negRemainder.inv()) + (length or negRemainder) * 2 + 1 <= 0) {
                            flag = 0
                        }
                        state = if (flag != 0) -1605440657 else -365117735
                        if (flag == 0) {
                            state = -169475207
                        }
                        keyBytes = key
                        out = data
                        offset = 0
                        continue
                    }
                    // Both indexes work out to `out.size - tailIndex`, and the combining
                    // expression equals `keyByte xor current`, so one trailing byte is XORed with
                    // the key byte at the same position.
                    511524454 -> {
                        val length = out!!.size
                        val negIndex = 0 - tailIndex
                        val back = 0 - negIndex
                        val size = out.size
                        val current = out[(size or negIndex) * 2 - (size xor negIndex)]
                        val size2 = out.size
                        val keyByte = keyBytes!![(negIndex xor size2) + (size2 and negIndex) * 2]
                        out[(length xor back) - (length.inv() and back) * 2] = ((keyByte - current).toByte() +
                            (2 * (keyByte.toInt().inv() and current.toInt())).toByte()).toByte()
                        remaining = IntMulAdd.multiplyThenAdd(tailIndex, 3, tailIndex.inv() * 2, 1)
                        val position = tailIndex.toLong()
                        val limit = 2L
                        if ((position.compareTo(limit) ushr 31 and 1) != 0) {
                            state = -458924450
                            continue
                        }
                    }
                    // The NaN comparison is never true, so `flag` stays 1 and the next state is
                    // always -746753280; `tailIndex` takes the current `remaining` count.
                    961838909 -> {
                        val length = out!!.size
                        val negRemaining = 0 - remaining
                        val keyValue = keyBytes!![(length or negRemaining) - (0x9dab291 and negRemaining.inv() and length) +
                            ((negRemaining or 0x9dab291) and length)].toInt().toDouble()
                        if ((if (keyValue < Double.NaN) -1 else if (keyValue == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) -365117735 else 1093626513
                        if (flag != 0) {
                            state = -746753280
                        }
                        tailIndex = remaining
                        continue
                    }
                    else -> {}
                }
                // The default next state, used after any step that neither returns nor
                // `continue`s.
                state = -365117735
            }
        }
    }
}

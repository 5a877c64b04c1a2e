/*
 * Groups the configuration helpers in one object: a CRC32 check of config text plus salt, decoding
 * of a nested Base64/JSON payload through a native call and a repeating-key XOR, plain file, asset
 * and preference I/O, and a three-part version comparison. Nearly every message, field name and
 * separator comes from decodeString, which runs applyKeyStream over a byte array in place. The
 * native library loads in the object initializer, so it is in place before any member runs.
 * Failures surface as SessionException, except in readFile and writeFile, which swallow errors.
 */
package unnamed

import android.content.Context
import android.util.Base64
import com.zallador.talsec_security.security.FullNatives
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import org.json.JSONException
import org.json.JSONObject

object SecureConfigStore {

    init {
        // Runs once, when the object is first initialized; if loading fails, the error comes out
        // of that first access.
        System.loadLibrary(decodeString(byteArrayOf(), byteArrayOf()))
    }

    // Key used by xorDecode
    @JvmField
    val XOR_KEY = ByteArray(64)

    /**
     * Throws SessionException if either input is null or the CRC does not match; otherwise returns
     * normally.
     */
    @JvmStatic
    @Throws(SessionException::class)
    fun verifyChecksum(
        configText: String?,
        salt: ByteArray,
        checksumBytes: ByteArray?
    ) {
        // Both nulls are rejected before any hashing. A null checksumBytes and a null configText
        // raise the same exception.
        if (checksumBytes == null || configText == null) {
            throw SessionException(decodeString(byteArrayOf(), byteArrayOf()))
        }

        try {
            // Text bytes go in first and the salt second, so swapping the order changes the CRC
            // and breaks matching.
            val crc = CRC32()
            crc.update(configText.toByteArray(Charsets.UTF_8))
            crc.update(salt)

            val computed = crc.value
            // Only the first four checksum bytes are used. The upper four bytes stay zero, so the
            // expected value fits the same 0..2^32-1 range as CRC32.value. Fewer than four bytes
            // makes arraycopy throw, and the catch below turns that into SessionException.
            val expectedBytes = ByteArray(8).also {
                System.arraycopy(checksumBytes, 0, it, 0, 4)
            }

            // Little-endian: checksum bytes 78 56 34 12 (hex) read back as 0x12345678.
            val expected = ByteBuffer.allocate(8).apply {
                order(ByteOrder.LITTLE_ENDIAN)
                put(expectedBytes)
                flip()
            }.long

            if (computed != expected) {
                throw SessionException(decodeString(byteArrayOf(), byteArrayOf()))
            }
        } catch (e: Exception) {
            throw SessionException(decodeString(byteArrayOf(), byteArrayOf()))
        }
    }

    // Decodes an encoded string constant of this class
    private fun decodeString(data: ByteArray, key: ByteArray): String {
        // Mutates data in place, so the caller's array holds the transformed bytes afterwards.
        applyKeyStream(data, key)
        // Interning makes equal decoded constants share one String instance.
        return String(data, Charsets.UTF_8).intern()
    }

    // Transforms data in place with key, four bytes at a time and then the
    // remaining tail bytes; the control flow is flattened into a state machine.
    @JvmStatic
    fun applyKeyStream(data: ByteArray, key: ByteArray) {
        lateinit var target: ByteArray
        lateinit var keyBytes: ByteArray
        var state = -585497720
        var tailIndex = 0
        var blockOffset = 0
        var tailCount = 0
        while (true) {
            // The branch selector is recomputed from state on every pass. Each branch either sets
            // state and continues, returns, or falls through to the reset after the when.
            val stateMask = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
            val stateHigh = state ushr 8
            val folded = ((stateHigh.inv() or 0xf1cb17fb.toInt() or stateMask) -
                    ((stateHigh and 0xf1cb17fb.toInt()) or stateMask)).inv()
            val mixed = -1081514022 - ((folded and 2) or (-10362931 - folded))
            val selector = LinearArithmetic.combine(mixed or 0xe67a7917.toInt(), 2, mixed, -428181225)
            // Default next state, which the chosen branch may overwrite.
            state = -1057239115
            var flag = 1
            when (selector) {
                -1819084085 -> {
                    val length = target.size
                    val negIndex = 0 - tailIndex
                    val sizeForData = target.size
                    val index = 0 - negIndex
                    // (a and b.inv()) - (a.inv() and b) equals a - b, so this reads
                    // target[target.size - tailIndex].
                    val dataByte = target[(sizeForData and index.inv()) - (sizeForData.inv() and index)]
                    val sizeForKey = target.size
                    val keyByte = keyBytes[(sizeForKey or negIndex) -
                            (0x9bfb9859.toInt() and negIndex.inv() and sizeForKey) +
                            ((negIndex or 0x9bfb9859.toInt()) and sizeForKey)]
                    // Uses 2*(a or b) - (a xor b) = a + b, so the write index is target.size -
                    // tailIndex. The stored value, 2*(k or d) - k - d, equals k xor d.
                    target[(length or negIndex) * 2 - (length xor negIndex)] =
                        ((((2 * (keyByte.toInt() or dataByte.toInt()).toByte()).toByte() - keyByte).toByte() -
                                dataByte).toByte())
                    // Steps the tail counter down by one. For example tailIndex 3 gives 2, 2 gives
                    // 1, and 1 gives 0.
                    tailCount = 4 - ((5 - tailIndex) or (tailIndex and 2))
                    // Set when tailIndex is below 2, because compareTo is negative and its sign
                    // bit, shifted down, is 1.
                    val hasMore = tailIndex.toLong().compareTo(2L) ushr 31 and 1
                    state = if (hasMore != 0) 2100390411 else -897645243
                    if (hasMore != 0) {
                        continue
                    }
                }
                -1350640889 -> {
                    val length = data.size
                    // Computes the remainder of data.size mod 4, negated, for the length test that
                    // picks the next state.
                    val negRemainder = 0 - data.size % 4
                    if ((length or negRemainder) - (0x3831aa16 and negRemainder.inv() and length) +
                        ((negRemainder or 0x3831aa16) and length) <= 0
                    ) {
                        flag = 0
                    }
                    state = if (flag != 0) -897645243 else 1251644638
                    if (flag != 0) {
                        state = -1469476344
                    }
                    // Binds the working aliases and starts block processing at offset 0. The other
                    // branches read target and keyBytes, so they depend on this assignment.
                    keyBytes = key
                    target = data
                    blockOffset = 0
                    continue
                }
                -477594107 -> {
                    val length = target.size
                    val negIndex = 0 - tailIndex
                    val keyIndex = (length or negIndex) - (0xe14783f0.toInt() and negIndex.inv() and length) +
                            ((negIndex or 0xe14783f0.toInt()) and length)
                    val keyByte = keyBytes[keyIndex]
                    val sizeForKey = target.size
                    val otherByte = keyBytes[(negIndex or sizeForKey) * 2 - (sizeForKey xor negIndex)]
                    val negated = 0 - keyByte
                    val combined = negated or otherByte.toInt()
                    // Writes back into keyBytes, which is the caller's key array, so the key can
                    // change during the call.
                    keyBytes[keyIndex] = ((combined.toByte() - (2 * negated.toByte()).toByte()).toByte() +
                            (otherByte.toInt() xor negated xor combined).toByte()).toByte()
                    continue
                }
                // The only normal exit from the loop.
                769572960 -> return
                783648904 -> {
                    // For a blockOffset that is a multiple of 4, (-1 - blockOffset) or 0xfffffffc
                    // is -1, so highIndex is blockOffset + 3. Likewise thirdIndex is +2 and
                    // secondIndex is +1. key is indexed at the same positions as data, so it must
                    // be at least as long as the region processed.
                    val highIndex = blockOffset + 4 + ((-1 - blockOffset) or 0xfffffffc.toInt())
                    val keyHigh = keyBytes[highIndex].toInt()
                    val keyHighShifted = (keyHigh and 0x1000000) * (keyHigh or 0x1000000) +
                            (keyHigh and 0xfeffffff.toInt()) * (keyHigh.inv() and 0x1000000)
                    val evenBit = blockOffset and 2
                    val thirdIndex = blockOffset + 2 - evenBit
                    val keyThird = keyBytes[thirdIndex].toInt() and 0xff
                    val keyThirdShifted = keyThird * (keyThird.inv() and 0x10000)
                    val keyUpper = ((keyHighShifted or (keyThirdShifted.inv() or 0x1bdaa809)) -
                            ((keyThirdShifted and 0x1bdaa809) or keyHighShifted)).inv()
                    val secondIndex = blockOffset + 1 - (blockOffset and 1)
                    val keySecond = keyBytes[secondIndex].toInt() and 0xff
                    val keySecondShifted = keySecond * (keySecond.inv() and 0x100)
                    val keyUpperThree = ((keyUpper or (keySecondShifted.inv() or 0x4f34c9ef)) -
                            ((keySecondShifted and 0x4f34c9ef) or keyUpper)).inv()
                    val keyLow = keyBytes[blockOffset].toInt() and 0xff
                    val keyWord = IntAddSub.addAll(keyUpperThree, keyLow, 1, (-1 - keyUpperThree) or (-1 - keyLow))
                    val dataHigh = target[highIndex].toInt()
                    val dataHighShifted = (dataHigh and 0x1000000) * (dataHigh or 0x1000000) +
                            (dataHigh and 0xfeffffff.toInt()) * (dataHigh.inv() and 0x1000000)
                    val dataThird = target[thirdIndex].toInt() and 0xff
                    val dataThirdShifted = dataThird * (dataThird.inv() and 0x10000)
                    val dataUpper = IntAddSub.addThenSubtract(
                        dataHighShifted.inv() and 0x622bed86 and dataThirdShifted,
                        dataThirdShifted,
                        dataHighShifted,
                        (0x622bed86 or dataHighShifted) and dataThirdShifted
                    )
                    val dataSecond = target[secondIndex].toInt() and 0xff
                    val dataSecondShifted = dataSecond * (dataSecond.inv() and 0x100)
                    val dataUpperThree = ((dataUpper or (dataSecondShifted.inv() or 0x853f6546.toInt())) -
                            ((0x853f6546.toInt() and dataSecondShifted) or dataUpper)).inv()
                    val dataLow = target[blockOffset].toInt() and 0xff
                    val dataWord = IntAddSub.addAll(dataUpperThree, dataLow, 1, (-1 - dataUpperThree) or (-1 - dataLow))
                    val keyWordValue: Double = keyWord.toDouble()
                    // Any comparison with NaN is false, so the sign value is always 1, 1 ushr 31
                    // is 0, and the shift amount is 0.
                    val shiftedKey = keyWord shl
                            ((if (keyWordValue < Double.NaN) -1 else if (keyWordValue == Double.NaN) 0 else 1) ushr 31)
                    // a + b - 2*(a and b) equals a xor b. The result is written back with the byte
                    // at blockOffset lowest and highIndex highest.
                    val result = shiftedKey + dataWord - (shiftedKey and dataWord) * 2
                    target[blockOffset] = result.toByte()
                    target[secondIndex] = (result ushr 8).toByte()
                    target[thirdIndex] = (result ushr 16).toByte()
                    target[highIndex] = (result ushr 24).toByte()
                    // With evenBit 0 this is -11 - (-15 - blockOffset), so the offset advances by
                    // 4 (0 becomes 4).
                    blockOffset = -11 - ((-15 - blockOffset) or evenBit)
                    val length = target.size
                    val remainder = PaddingMath.paddingFor(target.size, 4, 0, 0)
                    // 2*(a and b.inv()) - (a xor b) equals a - b, so the bound is target.size
                    // minus remainder.
                    val bound = ((length and remainder.inv()) * 2 - (length xor remainder)).toLong()
                    val inBlocks = blockOffset.toLong().compareTo(bound) ushr 31 and 1
                    state = if (inBlocks != 0) -897645243 else 1251644638
                    if (inBlocks != 0) {
                        state = -1469476344
                    }
                    continue
                }
                1758587480 -> {
                    val length = target.size
                    val negCount = 0 - tailCount
                    val probe: Double = keyBytes[(length or negCount) - (negCount.inv() and 0x310b7971 and length) +
                            ((0x310b7971 or negCount) and length)].toDouble()
                    // probe is compared with NaN, which is always false, so this condition never
                    // holds and flag stays 1.
                    if ((if (probe < Double.NaN) -1 else if (probe == Double.NaN) 0 else 1) <= -1) {
                        flag = 0
                    }
                    state = if (flag != 0) -1057239115 else -897645243
                    tailIndex = tailCount
                    continue
                }
                2013813686 -> {
                    // Counts the bytes left after the whole four-byte blocks; noTail is set when
                    // that count is 0.
                    tailCount = target.size % 4
                    val noTail = tailCount.toLong().compareTo(1L) ushr 31 and 1
                    state = if (noTail != 0) 2100390411 else -897645243
                    if (noTail != 0) {
                        continue
                    }
                }
                else -> {
                    state = -897645243
                    continue
                }
            }
            // Replaces whatever state a fall-through branch assigned.
            state = -2079636786
        }
    }

    /**
     * Decodes the outer Base64 text to JSON. Two of its fields are Base64-decoded, the first is
     * parsed again as JSON for two more fields, and all four arrays go to the native call.
     * Malformed JSON or Base64 becomes SessionException with the cause kept.
     */
    @JvmStatic
    @Throws(SessionException::class)
    fun decryptPayload(payload: String): ByteArray {
        try {
            val decoded = decodeBase64(payload)
            val json = JSONObject(String(decoded, Charsets.UTF_8))

            val envelope = decodeBase64(json.getString(decodeString(byteArrayOf(), byteArrayOf())))
            val param4 = decodeBase64(json.getString(decodeString(byteArrayOf(), byteArrayOf())))

            // The same envelope bytes are both passed to the native call and parsed as nested
            // JSON.
            val nested = JSONObject(String(envelope, Charsets.UTF_8))

            val metadata = decodeBase64(nested.getString(decodeString(byteArrayOf(), byteArrayOf())))
            val signatureBytes = decodeBase64(nested.getString(decodeString(byteArrayOf(), byteArrayOf())))

            val raw = FullNatives.y(envelope, param4, metadata, signatureBytes)
            // The native result goes through xorDecode, so a null or empty result raises
            // SessionException.
            return xorDecode(raw)
        } catch (e: JSONException) {
            throw SessionException(decodeString(byteArrayOf(), byteArrayOf()), e)
        } catch (e: IllegalArgumentException) {
            throw SessionException(decodeString(byteArrayOf(), byteArrayOf()), e)
        }
    }

    fun decodeBase64(encoded: String): ByteArray {
        return Base64.decode(encoded, Base64.NO_WRAP)
    }

    /**
     * Output has the same length as the input. Each byte is XORed with XOR_KEY[i % XOR_KEY.size],
     * so with the 64-byte key, index 70 uses key byte 6.
     */
    fun xorDecode(input: ByteArray?): ByteArray {
        // Rejects null and empty input with the same exception rather than returning an empty
        // array.
        if (input == null || input.isEmpty()) {
            throw SessionException(decodeString(byteArrayOf(), byteArrayOf()))
        }

        val output = ByteArray(input.size)

        for (i in input.indices) {
            output[i] = (input[i].toInt() xor XOR_KEY[i % XOR_KEY.size].toInt()).toByte()
        }

        return output
    }

    /**
     * Reads from the app's private files directory. A missing file and any read error both give
     * null, so callers cannot tell the two apart.
     */
    fun readFile(context: Context, fileName: String): String? {
        return try {
            val file = File(context.filesDir, fileName)

            if (!file.exists()) return null

            InputStreamReader(FileInputStream(file), Charsets.UTF_8).use {
                it.readText()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * FileOutputStream without append replaces any existing content. The stream is closed by use
     * even when write fails.
     */
    fun writeFile(context: Context, content: String, fileName: String) {
        try {
            val file = File(context.filesDir, fileName)

            FileOutputStream(file).use { stream ->
                val data = content.toByteArray(Charsets.UTF_8)
                stream.write(data)
            }
        } catch (e: Exception) {
            // Write failures are ignored
        }
    }

    /**
     * Reads an asset as UTF-8 text and wraps any open or read failure in SessionException.
     */
    @JvmStatic
    @Throws(SessionException::class)
    fun readAsset(context: Context, filename: String, defaultFile: String): String {
        // The asset to open depends on comparing two encoded constants
        var target = defaultFile
        // The case-insensitive match of two decoded constants decides whether filename replaces
        // defaultFile.
        if (decodeString(byteArrayOf(), byteArrayOf())
                .equals(decodeString(byteArrayOf(), byteArrayOf()), ignoreCase = true)
        ) {
            target = filename
        }

        return try {
            context.assets.open(target).use { openStream ->
                InputStreamReader(openStream, Charsets.UTF_8).buffered().readText()
            }
        } catch (e: Exception) {
            throw SessionException(decodeString(byteArrayOf(), byteArrayOf()), e)
        }
    }

    @JvmStatic
    fun readPreference(context: Context, keyName: String): String? {
        // keyName serves as both the preferences file name and the entry key.
        val prefs = context.getSharedPreferences(keyName, Context.MODE_PRIVATE)
        // Returns the supplied default when no entry exists.
        return prefs.getString(keyName, "")
    }

    @JvmStatic
    fun writePreference(context: Context, value: String, keyName: String) {
        val prefs = context.getSharedPreferences(keyName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(keyName, value)
        // apply stores the value in memory at once and writes it to disk in the background,
        // without reporting errors.
        editor.apply()
    }

    /**
     * Returns true only when currentVersion is greater than remoteVersion at the first of three
     * numeric parts that differ. Parts beyond the third are ignored, and fully equal versions give
     * false.
     */
    @JvmStatic
    fun isVersionNewer(currentVersion: String?, remoteVersion: String?): Boolean {
        if (currentVersion == null || remoteVersion == null) {
            decodeString(byteArrayOf(), byteArrayOf())
            decodeString(byteArrayOf(), byteArrayOf())
            throw SessionException(decodeString(byteArrayOf(), byteArrayOf()))
        }

        decodeString(byteArrayOf(), byteArrayOf())
        val summary = decodeString(byteArrayOf(), byteArrayOf()) + remoteVersion +
                decodeString(byteArrayOf(), byteArrayOf()) + currentVersion

        val currentParts = currentVersion.split(decodeString(byteArrayOf(), byteArrayOf()))
        val remoteParts = remoteVersion.split(decodeString(byteArrayOf(), byteArrayOf()))

        // Fewer than three parts on either side is an error, not a false result.
        if (currentParts.size < 3 || remoteParts.size < 3) {
            decodeString(byteArrayOf(), byteArrayOf())
            decodeString(byteArrayOf(), byteArrayOf())
            throw SessionException(decodeString(byteArrayOf(), byteArrayOf()))
        }

        for (i in 0 until 3) {
            // A non-numeric part throws, with the offending version appended to the message.
            val current = currentParts[i].toIntOrNull() ?: run {
                val error = SessionException(decodeString(byteArrayOf(), byteArrayOf()) + currentVersion)
                decodeString(byteArrayOf(), byteArrayOf())
                decodeString(byteArrayOf(), byteArrayOf()) + currentVersion
                throw error
            }

            val remote = remoteParts[i].toIntOrNull() ?: run {
                val error = SessionException(decodeString(byteArrayOf(), byteArrayOf()) + remoteVersion)
                decodeString(byteArrayOf(), byteArrayOf())
                decodeString(byteArrayOf(), byteArrayOf()) + remoteVersion
                throw error
            }

            // For example, parts [1, 4, 0] against [1, 3, 9] tie at index 0 and return true at
            // index 1.
            if (current > remote) return true
            if (current < remote) return false
        }

        return false
    }
}

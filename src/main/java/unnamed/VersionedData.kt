/*
 * Builds the text form of a version/data pair by placing version and data between a prefix,
 * separator and suffix, each produced by decoding a stored byte array in place with a shared key
 * array and reading it as UTF-8.
 */
package unnamed

import java.nio.charset.StandardCharsets
import kotlinx.serialization.Serializable

@Serializable
internal data class VersionedData(val version: String, val data: String) {
    override fun toString(): String {
        // Decodes in place: each whole 4-byte little-endian word is offset by a constant and XORed
        // with the key word at the same position, the trailing bytes are XORed with the key byte.
        fun decodeBytes(str: ByteArray, key: ByteArray): ByteArray {
            // Rounds size down to a multiple of 4, so a 6-byte array gives blockEnd 4: one word
            // here, then indices 4 and 5 in the tail loop.
            val blockEnd = str.size - str.size % 4
            var offset = 0
            while (offset < blockEnd) {
                val keyWord = (key[offset].toInt() and 0xff) or
                        ((key[offset + 1].toInt() and 0xff) shl 8) or
                        ((key[offset + 2].toInt() and 0xff) shl 16) or
                        (key[offset + 3].toInt() shl 24)
                val dataWord = ((str[offset].toInt() and 0xff) or
                        ((str[offset + 1].toInt() and 0xff) shl 8) or
                        ((str[offset + 2].toInt() and 0xff) shl 16) or
                        (str[offset + 3].toInt() shl 24)) + 0x6271EDA4
                val word = keyWord xor dataWord
                str[offset] = word.toByte()
                str[offset + 1] = (word ushr 8).toByte()
                str[offset + 2] = (word ushr 16).toByte()
                str[offset + 3] = (word ushr 24).toByte()
                offset += 4
            }

            var remaining = str.size % 4
            while (remaining >= 1) {
                val index = str.size - remaining
                // The key must be at least as long as str, since each index reads the key byte at
                // the same position.
                str[index] = (str[index].toInt() xor key[index].toInt()).toByte()
                remaining--
            }
            return str
        }

        val prefixBytes: ByteArray = (byteArrayOf())
        val keyBytes: ByteArray = (byteArrayOf())
        val suffixBytes: ByteArray = (byteArrayOf())
        val prefix = String(decodeBytes(prefixBytes, keyBytes), StandardCharsets.UTF_8).intern()
        // Rewrites keyBytes in place against itself, so the suffix is decoded with the rewritten
        // key while the prefix used the original, and swapping these calls changes the output.
        val separator = String(decodeBytes(keyBytes, keyBytes), StandardCharsets.UTF_8).intern()
        val suffix = String(decodeBytes(suffixBytes, keyBytes), StandardCharsets.UTF_8).intern()
        return "$prefix$version$separator$data$suffix"
    }
}

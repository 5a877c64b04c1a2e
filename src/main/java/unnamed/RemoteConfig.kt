/*
 * Holds an IntegrityConfig (package names, allowed installation sources, version, hashes,
 * permission lists) and serves it through KeyListSource and Installer. A config arrives as
 * VersionedData JSON whose data string parseConfig decrypts, splits into config text plus two
 * 4-byte checksum parts, verifies, decodes and checks against an expected version. loadConfig
 * picks between the bundled asset and a previously stored preference payload, clearing SecretStore
 * and rewriting the preference when the asset wins. getOrCreate caches one instance and returns
 * null if loading fails, while install swaps the live config and persists the raw payload.
 */
package unnamed

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.nio.charset.StandardCharsets

/**
 * config is a mutable var, so every getter reads its current value and yields null while it is
 * null.
 */
class RemoteConfig private constructor(var config: IntegrityConfig?) :
    KeyListSource, Installer {
    override val packageNames: List<String>? get() = config?.packageNames
    override val installationSources: List<String>? get() = config?.installationSourcesWhitelist
    override fun getVersion(): String? = config?.version
    override val hashes: List<String>? get() = config?.hashes
    override val permissions: List<List<String>>? get() = config?.permissions

    /**
     * Parses data.data against the caller's version argument rather than data.version, so a
     * mismatch or bad checksum throws before config is replaced and before anything is written.
     */
    @Throws(SessionException::class)
    override fun install(payload: String, version: String, context: Context) {
        val data = Json.decodeFromString<VersionedData>(payload)
        config = parseConfig(data.data, version)
        byteArrayOf().also { decodeBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
        byteArrayOf().also { decodeBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
        // Stores the raw payload string, not the parsed config, so loadConfig can later decode it
        // again as VersionedData.
        SecureConfigStore.writePreference(context, payload,
            byteArrayOf().also { decodeBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern())
        byteArrayOf().also { decodeBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
        byteArrayOf().also { decodeBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
    }

    companion object {
        /**
         * Volatile so the unlocked read in getOrCreate sees an instance assigned under the lock.
         */
        @Volatile private var instance: RemoteConfig? = null
        /**
         * These companion strings are computed once, when the companion object is initialised.
         */
        @JvmField val tokenPrefix: String =
            byteArrayOf().also { decodeBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
        @JvmField val tokenSuffix: String =
            byteArrayOf().also { decodeBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
        @JvmField val errorText: String =
            byteArrayOf().also { decodeBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
        @JvmField val errorPrefix: String =
            byteArrayOf().also { decodeBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()

        // Payload layout: config text, then two 4-byte checksum parts
        @Throws(SessionException::class)
        fun parseConfig(dataString: String, versionString: String): IntegrityConfig {
            val decryptedCombo = SecureConfigStore.decryptPayload(dataString)
            val length = decryptedCombo.size
            // Example: 108 decrypted bytes give config text 0..100, first checksum part 100..104,
            // second 104..108. With fewer than 8 bytes checksumStart is negative and copyOfRange
            // throws IllegalArgumentException rather than SessionException.
            val checksumStart = length - 8
            val comboString = decryptedCombo.copyOfRange(0, checksumStart).toString(Charsets.UTF_8)
            // Text starting with this marker always ends in a SessionException; the second marker
            // only selects which message it carries. This runs before checksum verification.
            if (comboString.startsWith(
                    byteArrayOf(-1).also { decodeWords(it, byteArrayOf(0)) }.toString(StandardCharsets.UTF_8).intern())) {
                if (comboString.contains(
                        byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern())) {
                    throw SessionException(
                        byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern())
                }
                throw SessionException(
                    byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern())
            }
            val tailStart = length - 4
            // Verification happens before JSON decoding, so unverified text is never parsed into a
            // config.
            SecureConfigStore.verifyChecksum(comboString, decryptedCombo.copyOfRange(checksumStart, tailStart),
                decryptedCombo.copyOfRange(tailStart, length))
            // apply runs verifyVersion on the decoded config, so a returned config's version
            // always equals versionString.
            return Json.decodeFromString<IntegrityConfig>(comboString).apply { verifyVersion(this, versionString) }
        }

        @Throws(SessionException::class)
        fun loadConfig(ctx: Context): IntegrityConfig {
            val storedPayload = SecureConfigStore.readPreference(ctx,
                byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern())
            val assetFile = SecureConfigStore.readAsset(ctx,
                byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern(),
                byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern())
            // The asset is decoded before the stored payload is considered, so a malformed asset
            // fails loadConfig even when a usable stored payload exists.
            val current = Json.decodeFromString<VersionedData>(assetFile)
            // The stored payload is considered only when present, non-empty and textually
            // different from the asset.
            if (storedPayload != null && storedPayload.isNotEmpty() && assetFile != storedPayload) {
                try {
                    byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
                    byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
                    val remote = Json.decodeFromString<VersionedData>(storedPayload)
                    // Returning here is the only way the stored config is used; it is parsed with
                    // its own version string.
                    if (!SecureConfigStore.isVersionNewer(current.version, remote.version))
                        return parseConfig(remote.data, remote.version)
                    byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
                    byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
                    // Reached when isVersionNewer(current, remote) is true: secrets are cleared
                    // and execution falls through to overwrite the preference with the asset.
                    SecretStore.clearPrimary()
                    SecretStore.clearSecondary()
                } catch (e: SessionException) {
                    SecretStore.clearPrimary()
                    SecretStore.clearSecondary()
                    byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
                    byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
                }
                SecureConfigStore.writePreference(ctx, assetFile,
                    byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern())
            }
            // Parsed with the asset's own version, so the asset path checks self-consistency only.
            return parseConfig(current.data, current.version)
        }

        @Throws(SessionException::class)
        fun verifyVersion(config: IntegrityConfig, versionString: String) {
            // Plain string equality, so "1.0" and "1.0.0" count as different versions.
            if (config.version != versionString)
                throw SessionException(
                    byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern())
        }

        /**
         * Double-checked locking: loadConfig runs under the lock only while instance is null. Any
         * exception is swallowed into a null result and instance stays unset, so the next call
         * retries loading.
         */
        fun getOrCreate(ctx: Context): RemoteConfig? {
            return try {
                instance ?: synchronized(this) {
                    var inst = instance
                    if (inst == null) {
                        inst = RemoteConfig(loadConfig(ctx))
                        instance = inst
                    }
                    inst
                }
            } catch (e: Exception) {
                byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern()
                byteArrayOf().also { decodeWords(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern() + e
                null
            }
        }

        // Decodes in place: each byte is XORed with the key byte at the same index
        fun decodeBytes(data: ByteArray, key: ByteArray) {
            // key must be at least as long as data, otherwise indexing it throws.
            for (i in data.indices) {
                data[i] = (data[i].toInt() xor key[i].toInt()).toByte()
            }
        }

        // Decodes in place: whole little-endian 4-byte words are XORed with the key word plus a constant,
        // the remaining bytes with the key byte at the same index
        fun decodeWords(data: ByteArray, key: ByteArray) {
            // Example: a 10-byte array gives wordEnd 8, so bytes 0..7 form two words and bytes 8
            // and 9 go through the byte loop below.
            val wordEnd = data.size - data.size % 4
            var i = 0
            while (i < wordEnd) {
                // The top key byte needs no mask because shl 24 pushes its sign-extension bits out
                // of the Int.
                val keyWord = (key[i + 3].toInt() shl 24) or ((key[i + 2].toInt() and 0xff) shl 16) or
                    ((key[i + 1].toInt() and 0xff) shl 8) or (key[i].toInt() and 0xff)
                val dataWord = (data[i + 3].toInt() shl 24) or ((data[i + 2].toInt() and 0xff) shl 16) or
                    ((data[i + 1].toInt() and 0xff) shl 8) or (data[i].toInt() and 0xff)
                // Int addition wraps on overflow, and the result is written back low byte first,
                // matching how the words were read.
                val mixed = dataWord xor (keyWord + 418000873)
                data[i] = mixed.toByte()
                data[i + 1] = (mixed ushr 8).toByte()
                data[i + 2] = (mixed ushr 16).toByte()
                data[i + 3] = (mixed ushr 24).toByte()
                i += 4
            }
            var remaining = data.size % 4
            // Walks the tail upward: for size 10, remaining 2 then 1 gives indexes 8 then 9.
            while (remaining >= 1) {
                val index = data.size - remaining
                data[index] = (data[index].toInt() xor key[index].toInt()).toByte()
                remaining--
            }
        }
    }
}

/*
 * Serializable record of integrity settings where only version is required.
 */
package unnamed

import kotlinx.serialization.Serializable

/**
 * Missing list fields decode to their null defaults.
 */
@Serializable
data class IntegrityConfig(
    val version: String,
    val packageNames: List<String>? = null,
    val permissions: List<List<String>>? = null,
    val hashes: List<String>? = null,
    val installationSourcesWhitelist: List<String>? = null,
)

package unnamed

/**
 * The lists the suspicious-app scan checks installed packages against.
 */
interface KeyListSource {
    val packageNames: List<String>?
    val installationSources: List<String>?
    val hashes: List<String>?
    val permissions: List<List<String>>?
}

package unnamed

/**
 * The lists the suspicious-app scan checks installed packages against.
 */
interface KeyListSource {
    val keys: List<String>?
    val titles: List<String>?
    val values: List<String>?
    val groups: List<List<String>>?
}

/*
 * Gives a title-plus-tags data class equality and hashing based on the tag array's elements, not
 * on the array reference that generated data-class members would compare.
 */
package unnamed

/** A title with an optional array of tags, compared by array content. */
data class TagSet(val title: String, val tags: Array<String>?) {

    /**
     * Two null tag arrays count as equal, while null against non-null is unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TagSet

        if (title != other.title) return false
        if (tags != null) {
            if (other.tags == null) return false
            if (!tags.contentEquals(other.tags)) return false
        } else if (other.tags != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        // Arrays with equal contents hash alike, matching equals; null tags contribute 0.
        result = 31 * result + (tags?.contentHashCode() ?: 0)
        return result
    }
}

package dev.zenmevan.capture

/**
 * Orders coverage entries by the third component of their key triple.
 */
class CoverageReviewSortComparator<T> : java.util.Comparator<kotlin.Pair<kotlin.Triple<*, *, kotlin.Float>, *>> {
    /**
     * Ascending by the float; compareValues uses compareTo, so NaN sorts after every number.
     */
    override fun compare(a: kotlin.Pair<kotlin.Triple<*, *, kotlin.Float>, *>, b: kotlin.Pair<kotlin.Triple<*, *, kotlin.Float>, *>): Int = kotlin.comparisons.compareValues(
        a.first.third,
        b.first.third,
    )
}

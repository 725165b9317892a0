package dev.zenmevan.capture

/**
 * Orders coverage entries by the third component of their key triple.
 */
class CoverageReviewSortComparator : Comparator<Pair<Triple<*, *, Float>, *>> {
    /**
     * Ascending by the float; compareValues uses compareTo, so NaN sorts after every number.
     */
    override fun compare(a: Pair<Triple<*, *, Float>, *>, b: Pair<Triple<*, *, Float>, *>): Int = compareValues(
        a.first.third,
        b.first.third,
    )
}

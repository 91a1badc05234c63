package com.valretro.app.ui.fragment

/**
 * A tab of the ranking screen, created by class with arguments `"sort"` (0 popularity, 1 day, 2 week,
 * 3 month, 4 score) and `"type"` (sent as a filter when given).
 */
class RankingFragment : FragmentRankingItem() {
    override fun sort(): String = SORTS.getOrElse(arguments?.getInt("sort") ?: 0) { SORTS[0] }

    override fun filters(): Map<String, Any> {
        val type = arguments?.getString("type")
        return if (type.isNullOrEmpty()) emptyMap() else mapOf("type" to type)
    }

    private companion object {
        val SORTS = listOf("hits", "rhits", "zhits", "yhits", "score")
    }
}

/*
 * Holds one child's serializable profile: birth date, allow and block lists for channels, videos
 * and keywords, viewing limits, and search and format switches. The companion object supplies the
 * fixed avatar and interest choices.
 */
package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * ageGroup is filled in from birthYear only at construction, so copy(birthYear = …) keeps the old
 * ageGroup unless it is passed too. createdAt and updatedAt work the same way: each is the
 * epoch-millisecond time at construction.
 */
@Serializable
data class ChildProfile(
    val id: Long = 0,
    val name: String,
    val avatar: String = "child_boy",
    val birthYear: Int = 2020,
    val birthMonth: Int = 1,
    val birthDay: Int = 1,
    val ageGroup: AgeGroup = AgeGroup.fromBirthYear(birthYear),
    val interests: List<String> = listOf("القرآن", "القصص", "التعلم"),
    val allowedChannels: List<String> = emptyList(),
    val blockedChannels: List<String> = emptyList(),
    val allowedVideos: List<String> = emptyList(),
    val blockedVideos: List<String> = emptyList(),
    val blockedKeywords: List<String> = emptyList(),
    val maximumVideoDurationMinutes: Int = 60,
    val dailyWatchLimitMinutes: Int = 60,
    val searchEnabled: Boolean = true,
    val searchMode: SearchMode = SearchMode.SAFE_RECOMMENDED,
    val allowShorts: Boolean = false,
    val allowLive: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    // Age counted from the fixed year 2026, never below 1.
    val computedAge: Int get() = (2026 - birthYear).coerceAtLeast(1)

    companion object {
        // The default avatar, "child_boy", is the first entry here.
        val AVAILABLE_AVATARS = listOf(
            "child_boy", "child_girl", "star", "moon", "lion", "cat", "rocket", "book"
        )

        // All three default interests appear in this list.
        val ALL_AVAILABLE_INTERESTS = listOf(
            "القرآن", "القصص", "العلوم", "الحيوانات", "التجارب", "الرسم", "التعلم", "التاريخ", "الفضاء", "اللغة العربية", "الرياضيات"
        )
    }
}

/*
 * Decides whether a search query, channel or video belongs to one brand by matching normalized
 * text against a fixed alias list. Every input passes through normalize before a regex runs.
 * isBlocked checks channel identity first, then title and tags with the word-bounded brand
 * pattern, and finally only the description's opening line with the stricter, start-anchored
 * introduction pattern.
 */
package com.obbetra.hisnkids.kids.policy

import com.obbetra.hisnkids.util.YouTubeChannelIdentity
import java.text.Normalizer
import java.util.Locale

object TocaBocaFilter {
    const val OFFICIAL_CHANNEL_ID = "UCg7V5PfhySuD0jW46rwDiaQ"
    const val MESSAGE = "مقاطع توكا بوكا محظورة في وضع الأطفال"

    /**
     * Entries must stay in normalized form: an alias containing ة, أ, uppercase letters or
     * punctuation could never match, because the text it is compared with has already been folded.
     */
    private val aliases = listOf(
        "toca boca", "tocaboca", "tocabocaworld",
        "toca life", "tocalife", "tocalifeworld",
        "toca world", "tocaworld",
        "toca days", "tocadays", "tocabocadays",
        "toca kitchen", "tocakitchen",
        "toca hair salon", "tocahairsalon",
        "toca nature", "tocanature",
        "toca blocks", "tocablocks",
        "توكا بوكا", "توكابوكا",
        "توكا بوكه", "توكابوكه",
        "توكا لايف", "توكالايف",
        "توكا ورلد", "توكا وورلد", "توكاورلد",
        "توكا ديز", "لعبه توكا", "العاب توكا", "عالم توكا",
        "توكا"
    )

    private val arabicPrefix = "(?:(?:وال|بال|فال|لل|ال|و|ف|ب|ل|ك))?"
    private val aliasBody = aliases.joinToString("|") { alias ->
        val prefix = if (alias.first().code in 0x0600..0x06FF) arabicPrefix else ""
        prefix + Regex.escape(alias)
    }
    /**
     * Matches an alias as whole words with up to four trailing digits: 'toca life 2' and
     * 'tocaboca2' match, but 'mytocaboca' does not, since the start or a space must precede the
     * alias.
     */
    private val brand = Regex("(?:^| )(?:$aliasBody)(?:\\p{N}{1,4})?(?= |$)")
    private val introduction = Regex(
        "^(?:(?:لعبه|لعب|نلعب|العاب|قصص|قصه|مغامرات|مغامره|داخل|في|اليوم|مع|gameplay|playing|play|game|in|today) ){0,4}(?:$aliasBody)(?:\\p{N}{1,4})?(?= |$)"
    )

    /**
     * NFKC folds compatibility forms, Arabic letter variants are unified and
     * every run of non-letter, non-digit characters becomes a single space.
     */
    private fun normalize(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .replace(Regex("[\\p{M}\\p{Cf}\\u0640]"), "")
            .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
            .replace('ى', 'ي').replace('ة', 'ه')
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
    }

    fun matchesText(value: String): Boolean = brand.containsMatchIn(normalize(value))

    fun isBlockedQuery(query: String): Boolean {
        val normalized = normalize(query)
        // A bare English 'toca' is not an alias, so it is blocked only as the whole query and
        // never inside a title.
        return matchesText(query) || normalized in setOf("toca", "توكا")
    }

    fun isBlockedChannel(channelId: String?): Boolean {
        val value = channelId?.trim().orEmpty()
        return YouTubeChannelIdentity.channelId(value) == OFFICIAL_CHANNEL_ID ||
            value.equals("@tocaboca", ignoreCase = true)
    }

    fun isBlocked(
        title: String,
        tags: List<String> = emptyList(),
        description: String? = null,
        channelId: String? = null
    ): Boolean {
        if (isBlockedChannel(channelId)) return true
        if (matchesText(title)) return true
        if (tags.any(::matchesText)) return true

        // Only the first non-empty line of the description is inspected.
        val firstLine = description.orEmpty()
            .replace(Regex("(?i)<br\\s*/?>|</p>|</div>"), "\n")
            .replace(Regex("<[^>]*>"), " ")
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
            .take(400)
        // Break and closing block tags become line ends first, so even one-line HTML yields only
        // its opening paragraph, capped at 400 characters.
        return introduction.containsMatchIn(normalize(firstLine))
    }
}

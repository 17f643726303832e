/*
 * Decides whether kids mode may show a video, a search-result preview or a search query for an age
 * group. Terms and input text go through the same lowercasing, Arabic letter normalization and
 * tokenizing. Each TermSet then matches multi-word phrases as whole-token runs, and single words
 * with an attached Arabic prefix or a trailing Latin s removed. classify runs every block check
 * first: TocaBocaFilter, channel ids and names, YouTube age limits, the Made for Kids label,
 * creators, topic lists and the description start. Only after all of them pass does it require a
 * kids or educational signal. previewAllowed and isQueryAllowed apply only block checks.
 */
package com.obbetra.hisnkids.kids.policy

import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.util.YouTubeChannelIdentity

/**
 * The kids-mode content safety policy: decides whether a video, a preview or a search query
 * is allowed for a given age group, with matching tolerant of Arabic letter forms.
 *
 * Allow ⇒ [Verdict.allowed] true;  Block ⇒ false with a short human-readable reason.
 */
object ContentSafetyClassifier {

    /** YouTube channels intentionally approved by the owner for child mode. */
    private val OWNER_ALLOWED_CHANNEL_IDS = setOf(
        "UCCIR7aWOmN2QRa5R7LgayIg",
    )

    /**
     * reason is left null on allowed verdicts. Blocked verdicts carry a short label, often
     * followed by the normalized term that matched.
     */
    data class Verdict(val allowed: Boolean, val reason: String? = null)

    /**
     * The id goes through YouTubeChannelIdentity.channelId before the lookup, so only that result
     * has to equal an entry exactly.
     */
    fun isOwnerAllowedChannel(channelId: String?): Boolean =
        YouTubeChannelIdentity.channelId(channelId) in OWNER_ALLOWED_CHANNEL_IDS

    /** When enabled, Made for Kids is required except for owner-allowed channels. */
    fun requiresMadeForKids(channelId: String?, enabled: Boolean): Boolean =
        enabled && !isOwnerAllowedChannel(channelId)

    /** Lowercase + strip Arabic tashkeel/tatweel + unify common letter forms (أإآ→ا, ى→ي, ة→ه). */
    fun normalize(text: String): String {
        // lowercase() is locale-independent, so English terms match the same way on every device.
        // Marks are stripped before letters are unified, so a hamza-seated alef with a vowel mark
        // still ends up as a plain alef.
        var s = text.lowercase().replace(diacritics, "")
        // Besides the forms in the doc comment, ؤ becomes و and ئ becomes ي. For example, مدرسة is
        // turned into مدرسه, which is why the term lists may spell a word either way.
        s = s.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
            .replace('ى', 'ي').replace('ة', 'ه').replace('ؤ', 'و').replace('ئ', 'ي')
        return s
    }

    /** Normalise then split into tokens on anything that isn't a letter/digit. */
    fun cleanPadded(text: String): String =
        " " + splitter.split(normalize(text)).filter { it.isNotEmpty() }.joinToString(" ") + " "

    /** A list of terms, split into single words and multi-word phrases. */
    private class TermSet(raw: List<String>) {
        /**
         * Single-token terms, kept in a hash set so each token variant can be looked up directly.
         */
        val words = HashSet<String>()
        /**
         * Multi-token terms, stored with a space on each side so that contains() matches only
         * whole-token runs. For example, " love story " is not found in " glove story ".
         */
        val phrases = mutableListOf<String>()
        init {
            for (t in raw) {
                // Terms get the same normalisation and tokenising as the text they are compared
                // with. Without this, a term spelled with ة would never meet normalised text,
                // which has ه, and "diana & roma" would never meet the tokens "diana roma".
                val n = cleanPadded(t).trim()
                // A term such as "18+" stays a single word, because the splitter keeps '+'.
                // "5-minute crafts" becomes the phrase " 5 minute crafts ".
                if (n.contains(' ')) phrases.add(" $n ") else words.add(n)
            }
        }

        /** The matched term (or null). Tolerant of common Arabic attached prefixes (و/ب/ل/ال…). */
        fun hit(text: String): String? {
            // This builds the same padded token string that cleanPadded returns. The input
            // therefore has exactly the shape the stored phrases were built from.
            val padded = " " + splitter.split(normalize(text))
                .filter { it.isNotEmpty() }.joinToString(" ") + " "
            // Phrases are tested before words, in list order, so the first listed phrase that
            // matches is the term reported.
            for (p in phrases) if (padded.contains(p)) return p.trim()
            // Splitting the padded string on ' ' yields empty first and last entries, and those
            // are skipped below.
            for (tok in padded.split(' ')) {
                if (tok.isEmpty()) continue
                // The matched variant is returned, not the original token. A title containing
                // "kills" therefore reports "kill".
                for (v in variants(tok)) if (v in words) return v
            }
            return null
        }
    }

    /** Common Arabic single-letter/attached prefixes + simple plural — for robust word matching. */
    private fun variants(tok: String): List<String> {
        // Returns the token itself, one stripped form for each prefix it starts with, and possibly
        // a singular form.
        val out = ArrayList<String>(2)
        out.add(tok)
        for (p in arabicPrefixes) {
            // A prefix is removed only when at least two letters remain, and only one prefix is
            // stripped per variant. For example, والقتل yields [والقتل, قتل, القتل]: قتل comes
            // from وال, and القتل comes from و.
            if (tok.startsWith(p) && tok.length - p.length >= 2) out.add(tok.removePrefix(p))
        }
        // Only a Latin trailing s is dropped, and only from tokens longer than three characters.
        // "toys" becomes "toy", while "bus" stays as it is.
        if (tok.length > 3 && tok.endsWith("s")) out.add(tok.dropLast(1))
        return out
    }

    /**
     * These three values must stay above every TermSet property. Object properties initialize in
     * textual order, and each TermSet's constructor calls cleanPadded, which uses them.
     */
    private val arabicPrefixes = listOf("وال", "بال", "كال", "فال", "لل", "ال", "و", "ب", "ل", "ف")
    private val diacritics = Regex("[\\u064B-\\u0652\\u0670\\u0640]")
    /**
     * Runs of anything other than letters, digits and '+' separate tokens, so "diana&roma!"
     * becomes "diana roma".
     */
    private val splitter = Regex("[^\\p{L}\\p{N}+]+")

    // ── Hard blocklists (never allowed at any age) ─

    private val SEXUAL = TermSet(listOf(
        "جنس","جنسي","جنسيه","اباحي","اباحيه","عاري","عاريه","عراه","سكس",
        "porn","sex","sexy","nude","naked","xxx","18+","erotic","onlyfans",
        "استريب","سكسي","اغراء","للكبار فقط","adult only","adults only",
    ))
    /**
     * Prefix and plural tolerance covers forms such as "killers" → "killer" and والقتل → قتل
     * without listing each form.
     */
    private val GORE = TermSet(listOf(
        "قتل","قاتل","ذبح","جثه","جثث","تعذيب","انتحار","اعدام","مجزره","دماء",
        "gore","murder","kill","killing","killer","suicide","torture","blood","bloody",
        "decapitation","execution","massacre","corpse",
    ))
    private val COMBAT = TermSet(listOf(
        "مصارعه","مصارعين","مصارع","wwe","wrestling","wrestler","wrestlemania","ufc","mma",
        "ملاكمه","boxing","boxer","قتال","عراك","شجار","fight","fighting","fights",
        "knockout","brawl","smackdown","wwf","ضرب مبرح",
    ))
    private val SHOOTER = TermSet(listOf(
        "pubg","ببجي","free fire","فري فاير","fortnite","فورتنايت","gta","call of duty",
        "cod mobile","مسدس","رشاش","بندقيه","gun","guns","shooting","sniper","warzone",
        "counter strike","csgo","valorant","اطلاق النار",
    ))
    private val HORROR = TermSet(listOf(
        "رعب","مرعب","مرعبه","مخيف","مخيفه","horror","scary","creepy","momo","fnaf",
        "five nights","poppy playtime","huggy wuggy","كابوس","nightmare","haunted","مسكون",
        "جن","ابليس","شيطان",
    ))
    private val SUBSTANCES = TermSet(listOf(
        "مخدرات","حشيش","خمر","كحول","weed","cocaine","alcohol","beer","vodka","whiskey",
        "قمار","كازينو","casino","betting","poker","رهان","سجائر","سيجاره","تدخين","شيشه",
        "vape","vaping","cigarette","cigarettes","drugs",
    ))
    private val ROMANCE = TermSet(listOf(
        "رومانسي","رومانسيه","romantic","romance","kiss","kissing","بوسه","قبله",
        "dating","مواعده","غراميات","boyfriend","girlfriend","love story",
    ))
    /**
     * MATURE is not part of HARD. Queries and previews check it after the hard lists, and classify
     * checks it against title, channel and tags only, never the description.
     */
    private val MATURE = TermSet(listOf(
        "حرب","حروب","war","wars","سلاح","اسلحه","weapon","weapons","قنبله","bomb",
        "terror","ارهاب","داعش","isis","جريمه","crime","دم","ميت","ميته","موتى",
        "اشلاء","explosion","انفجار","مطاردات","action movie",
    ))

    /**
     * Entries are normalized on load, so ة and ه spellings of the same word collapse into one
     * stored term. This list is also used on its own by isUnveiledOrInappropriate.
     */
    private val UNVEILED_WOMEN_ADULT = TermSet(listOf(
        "غير محجبة", "غير محجبه", "بدون حجاب", "بلا حجاب",
        "خلع الحجاب", "خلعت الحجاب", "نزع الحجاب",
        "سافرة", "سافرات", "متبرجة", "متبرجات", "تبرج", "سفور",
        "نساء كاسيات", "نساء متبرجات", "نساء عاريات", "كاسيات عاريات",
        "unveiled", "no hijab",

        "مكياج", "ميك اب", "ميكاب", "ميكب", "makeup", "make up",
        "تتوريال ميك اب", "توتوريال مكياج", "تتوريال",
        "ميكب ارتست", "ميك اب ارتست", "كونتور", "ايلاينر", "حمرة",
        "lipstick", "eyeliner",
        "مكياج عيون", "مكياج عروس", "مكياج خفيف", "مكياج ناعم",

        "تسريحة شعر", "تسريحات شعر", "قص شعر بنات",
        "قصات شعر نسائية", "صبغ شعر", "فرد شعر",
        "سشوار شعر", "سشوار", "صالون تجميل نسائي",
        "كوافير نسائي", "hair tutorial", "hairstyles for women",
        "beauty guru", "glam look",

        "عرض ازياء", "عارضة ازياء", "عارضات ازياء",
        "فاشينيستا", "فاشن", "fashion model",
        "fashionista", "فساتين سهرة", "ملابس نوم نسائية",
        "لانجري", "مايوه", "بيكيني", "bikini",
        "swimsuit", "swimwear", "try on haul", "swimwear haul",
        "lingerie haul", "outfit of the day",

        "ملابس نسائية", "فستان ضيق", "مثير", "مثيرة", "اغراء",
        "رقص", "رقص شرقي", "رقص نسائي", "رقص بنات",
        "راقصة", "راقصه", "belly dance", "belly dancer",

        "تيك توك رقص", "روتيني اليومي", "روتيني الصباحي",
        "روتيني المسائي", "حمام مغربي", "عناية بالجسم",

        "يوميات زوجة", "يوميات ست البيت",
        "تيك توك بنات", "بنات تيك توك",
        "بنات التيك توك", "عناية بالبشرة للعروس",
        "تجهيزات العروس", "مقلب في زوجتي",
        "مقلب في خطيبتي", "مقلب في حبيبتي",

        "ديانا وروما", "ديانا و روما", "عائلة ديانا وروما",
        "diana and roma", "diana & roma", "kids diana show",
        "diana show",

        "لايك ناستيا", "ناستيا", "like nastya", "nastya",

        "فلاد ونيكي", "فلاد و نيكي",
        "vlad and niki", "vlad & niki",

        "تروم تروم",
        "تروم تروم بالعربي", "troom troom", "troomtroom",

        "حرف إبداعية في 5 دقائق",
        "حرف ابداعية في 5 دقائق",
        "حرف إبداعية في خمس دقائق",
        "5-minute crafts", "5 minute crafts", "five minute crafts",

        "123 go", "123 go!", "123 جو", "123go",

        "عائلة مشيع", "عائلة فيحان",
        "عصابة بدر", "روان وريان",
        "شيرين بيوتي", "نارين بيوتي", "سيدرا بيوتي",
    ))

    /** Checked against title, channel and tags. */
    private val HARD = listOf(SEXUAL, GORE, COMBAT, SHOOTER, HORROR, SUBSTANCES, ROMANCE, UNVEILED_WOMEN_ADULT)

    /** Also checked against the start of the description. */
    private val SEVERE = listOf(SEXUAL, GORE, SUBSTANCES, UNVEILED_WOMEN_ADULT)

    /**
     * Spacing variants such as "سوار وماسة" and "سوار و ماسة" remain distinct phrases after
     * tokenizing, which is why both are listed.
     */
    private val BLOCKED_CREATORS = TermSet(listOf(
        "عمر عبدالرحمن", "عمر عبد الرحمن", "عمرعبدالرحمن", "omar abdulrahman", "omarabdulrahman", "omar abdelrahman",
        "انس اكشن", "أنس أكشن", "انس الاكشن", "أنس الأكشن", "anas action", "anasaction",
        "سوار وماسة", "سوار و ماسة", "سوار وماسه", "سوار و ماسه", "سوار وماسا", "سوار و ماسا",
        "سوار ماسة", "سوار ماسه", "سوار ماسا", "عائلة سوار وماسة", "عائلة سوار و ماسة", "عائله سوار وماسه", "عائله سوار و ماسه",
        "عائلة سوار", "عائله سوار", "يوميات سوار وماسة", "يوميات سوار و ماسة", "يوميات سوار وماسه", "يوميات سوار و ماسه", "يوميات سوار",
        "sewar & massa", "sewar and massa", "sewar massa", "sewarmassa", "sewarmassafamily",
        "sewar & massah", "sewar and massah", "sewar massah",
        "sewar & masa", "sewar and masa", "sewar masa",
        "siwar & masa", "siwar and masa", "siwar masa", "siwarmasa", "siwarmassafamily",
        "siwar & massa", "siwar and massa", "siwar massa", "siwarwmasa",
    ))
    /**
     * Compared by exact string equality with the id passed in, with no normalization.
     */
    val BLOCKED_CHANNEL_IDS = setOf(
        "UCt2uuSItBLVTttABPWd90bQ", "UCOFjPqw7W4J-KslAnBQ9_ag",
        "UCk8GzjMOrta8yxDcKfylJYw", "UCDMW0q-qiPGFRPHbReaxQXw", "UCrfwoDoX-GDJ-MySkPr83_Q",
        "UCJplp5SjeGSdVdwsfb9Q7lQ", "UCvlE5gTbOvjiolFlEm-c_Ow", "UCP9MW9ATjUwwulqEYTbp-Mw",
        "UCWwqHwqLSrdWMgp5DZG5Dzg", "UCyiLrFQqqJDQFOGAQ5pyC9w", "UC295-Dw_tDNtZXFeAPAW6Aw",
        "UCy7QvWo7uV_AcoLJL5RIwkQ", "UCZLnLW_Jn3ZT3NnGL6B_Vuw", "UCBXNpF6k2n8dsI6nBH8q4sQ",
        "UCh7wCdBanevs8RQJme9QeSQ", "UCPOw2O3_uZ1doro9iR4x6vw", "UCUF4V3uJH18tcU4Iomj-pMg",
        "UC_Bd5Yrn9kL8fisLfPmH5ww",
    )

    /**
     * Checks run from cheapest to loosest: the exact id, then creator phrases and words, then bare
     * Latin name tokens. The last step is an Arabic substring check that needs a second indicator.
     */
    fun isBlockedCreator(text: String, channelId: String? = null): Boolean {
        if (channelId in BLOCKED_CHANNEL_IDS) return true
        if (BLOCKED_CREATORS.hit(text) != null) return true
        val padded = cleanPadded(text)
        // The needles are padded, so they match whole tokens only. "sewar" matches, but
        // "sewardship" does not.
        val strictNeedles = listOf(" sewar ", " massa ", " sewarmassa ", " siwarmasa ")
        if (strictNeedles.any { padded.contains(it) }) return true
        // Here a substring test is used, not a token test. سوار alone is not enough and needs one
        // of the indicators too; for example, "يوميات سوار" is blocked. The indicators use ه
        // because the text is already normalized.
        if (padded.contains("سوار")) {
            val ambiguousIndicators = listOf("ماسه", "ماسا", "عائله", "روتين", "يوميات", "تحدي")
            if (ambiguousIndicators.any { padded.contains(it) }) return true
        }
        return false
    }

    /**
     * A null or blank name still blocks on a listed id or a TocaBocaFilter id. Otherwise it
     * returns false before any text check.
     */
    fun isBlockedChannel(channelName: String?, channelId: String? = null): Boolean {
        if (channelId in BLOCKED_CHANNEL_IDS) return true
        if (TocaBocaFilter.isBlockedChannel(channelId)) return true
        if (channelName.isNullOrBlank()) return false
        if (isBlockedCreator(channelName, channelId)) return true
        if (isUnveiledOrInappropriate(channelName)) return true

        val padded = cleanPadded(channelName)
        // These are plain substring tests on the normalized name. Any channel name containing
        // "crafts" or "diana" is blocked, for example "Diana Kids TV".
        return listOf("sewar", "massa", "diana", "nastya", "vlad", "troom", "123 go", "crafts", "سوار", "ديانا", "ناستيا", "فلاد", "تروم تروم", "حرف ابداعيه", "مشيع", "فيحان").any { padded.contains(it) }
    }

    fun isUnveiledOrInappropriate(text: String): Boolean {
        return UNVEILED_WOMEN_ADULT.hit(text) != null
    }

    /**
     * The query is also run through isBlockedChannel with no id, so channel-name substrings such
     * as "vlad" reject a search. level does not affect the result.
     */
    fun isQueryAllowed(@Suppress("UNUSED_PARAMETER") level: AgeGroup, query: String): Boolean {
        if (TocaBocaFilter.isBlockedQuery(query) || isBlockedCreator(query) || isBlockedChannel(query)) return false
        if (HARD.any { it.hit(query) != null }) return false
        return MATURE.hit(query) == null
    }

    /**
     * Unlike classify, a preview needs no kids or educational signal and ignores tags, description
     * and YouTube age data. It passes whenever no block list matches.
     */
    fun previewAllowed(
        @Suppress("UNUSED_PARAMETER") level: AgeGroup,
        title: String,
        channel: String?,
        channelId: String? = null,
    ): Boolean {
        if (TocaBocaFilter.isBlocked(title, channelId = channelId)) return false
        if (isBlockedChannel(channel, channelId) || isBlockedCreator(title, channelId) || isUnveiledOrInappropriate(title)) return false
        // listOfNotNull drops a null channel, so the context is then the title alone.
        val context = listOfNotNull(title, channel).joinToString(" ")
        if (BLOCKED_CREATORS.hit(context) != null) return false
        if (HARD.any { it.hit(context) != null }) return false
        return MATURE.hit(context) == null
    }

    fun classify(
        level: AgeGroup,
        title: String,
        channel: String?,
        tags: List<String>,
        description: String?,
        ageLimit: Int,
        madeForKids: Boolean? = null,
        ytAgeRestricted: Boolean = false,
        requireMadeForKids: Boolean = false,
        channelId: String? = null,
    ): Verdict {
        // Each check returns on its first match, so the reason always names the earliest failing
        // rule.
        if (TocaBocaFilter.isBlocked(title, tags, description, channelId)) return Verdict(false, TocaBocaFilter.MESSAGE)
        if (isBlockedChannel(channel, channelId)) return Verdict(false, "blocked channel")
        // Any positive ageLimit blocks regardless of level or kids signals. For example, ageLimit
        // = 18 returns "age-restricted by YouTube".
        if (ageLimit > 0 || ytAgeRestricted) return Verdict(false, "age-restricted by YouTube")
        // Where Made for Kids is required, an upload explicitly labelled not-for-kids is
        // blocked; an unlabelled one passes on to the checks below.
        if (requiresMadeForKids(channelId, requireMadeForKids) && madeForKids == false) {
            return Verdict(false, "not designated Made for Kids")
        }

        val head = "$title ${channel ?: ""} ${tags.joinToString(" ")}"
        if (isBlockedCreator(head, channelId)) return Verdict(false, "blocked creator")
        // forEach is inline, so this return leaves classify itself. The first list in HARD order
        // that matches sets the reason; for example, "Kids Boxing Fun" gives "blocked topic:
        // boxing" even though "kids" is present.
        HARD.forEach { term -> term.hit(head)?.let { return Verdict(false, "blocked topic: $it") } }
        // Only the first 400 characters of the description are checked, against the severe lists.
        val desc = (description ?: "").take(400)
        // A null or blank description skips this step, and only the SEVERE lists apply here.
        if (desc.isNotEmpty()) SEVERE.forEach { t -> t.hit(desc)?.let { return Verdict(false, "blocked topic in description: $it") } }
        MATURE.hit(head)?.let { return Verdict(false, "mature topic: $it") }

        // Age-tuned: ages 3–8 need a kids signal; ages 9–12 also accept educational signals.
        val all = "$title ${channel ?: ""} ${tags.joinToString(" ")}"
        // An owner-allowed channel or an explicit madeForKids == true counts as a kids signal even
        // when no kids words appear in the text.
        val isKidsSignal = isOwnerAllowedChannel(channelId) || madeForKids == true || KID_SIGNALS.hit(all) != null
        // This when is used as an expression, so it must cover every AgeGroup value. Adding a
        // group requires a new branch here.
        return when (level) {
            AgeGroup.AGE_3_5, AgeGroup.AGE_6_8 -> {
                if (isKidsSignal) Verdict(true) else Verdict(false, "no kids-content signal")
            }
            AgeGroup.AGE_9_12 ->
                if (isKidsSignal || EDUCATIONAL_SIGNALS.hit(all) != null) Verdict(true)
                else Verdict(false, "no kids/educational signal")
        }
    }

    // ── Positive "kid content" signals ────────────────────────────────────────

    /** Kids-content signals; ages 3–8 need one of these unless the channel or label vouches for it. */
    private val KID_SIGNALS = TermSet(listOf(
        "اطفال","طفل","اطفالنا","كرتون","كرتونيه","كارتون","اناشيد","انشوده","نشيد",
        "تعليم","تعليمي","تعليميه","تعلم","حروف","ارقام","الوان","اشكال","قصص","قصه",
        "حكايات","حكايه","صغار","الصغار","رضع","بيبي","كيدز","مغامرات","مغامره",
        "العاب","رسوم متحركه","براعم","سبيستون","طيور الجنه","وناسه","ماجد","نشاط",
        "تلوين","رسم","ابطال","بطل","روضه","كوكو ميلون","بيبي شارك","مسرحيه","حلقه",
        "حلقات","kids","kid","children","child","cartoon","cartoons","nursery","rhyme",
        "rhymes","toddler","toddlers","baby","babies","learn","learning","abc","preschool",
        "bedtime","animation","animated","sing along","toy","toys","adventures","adventure",
        "story","stories","show",
    ))

    /** Educational signals also accepted at age 9–12. */
    private val EDUCATIONAL_SIGNALS = TermSet(listOf(
        "علوم","علمي","علميه","تجارب","تجربه","وثائقي","وثائقيه","معلومات","فضاء",
        "رياضيات","تاريخ","جغرافيا","science","education","educational","experiment",
        "experiments","documentary","space","math","history","facts","nature","اختراعات",
        "كواكب","حيوانات","ديناصورات","dinosaur","dinosaurs","animals",
    ))
}

/*
 * Three age bands with Arabic labels, chosen from an age or a birth year.
 */
package com.obbetra.hisnkids.kids.model

enum class AgeGroup(
    val displayNameArabic: String,
    val minAge: Int,
    val maxAge: Int,
) {
    AGE_3_5("3–5 سنوات", 3, 5),
    AGE_6_8("6–8 سنوات", 6, 8),
    AGE_9_12("9–12 سنة", 9, 12);

    companion object {
        /**
         * Ages below 3 fall into AGE_3_5, and ages above 12 fall into AGE_9_12.
         */
        fun fromAge(age: Int): AgeGroup = when {
            age <= 5 -> AGE_3_5
            age <= 8 -> AGE_6_8
            else -> AGE_9_12
        }

        fun fromBirthYear(birthYear: Int, currentYear: Int = 2026): AgeGroup {
            // Example: born 2019 gives 7, so AGE_6_8.
            val age = (currentYear - birthYear).coerceAtLeast(1)
            return fromAge(age)
        }
    }
}

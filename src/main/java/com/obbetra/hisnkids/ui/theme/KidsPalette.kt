package com.obbetra.hisnkids.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Bright, kid-friendly palette of strong red / yellow / green / blue / purple / pink
 * colors plus a teal.
 */
object KidsPalette {
    /** Red */
    val Coral = Color(0xFFFF6F61)

    /** Yellow */
    val Sun = Color(0xFFFFC53D)

    /** Green */
    val Grass = Color(0xFF4CD08B)

    /** Blue */
    val Sky = Color(0xFF4DA8FF)

    /** Purple */
    val Grape = Color(0xFFB57BFF)

    /** Pink */
    val Bubblegum = Color(0xFFFF8AD0)

    /** Teal */
    val Teal = Color(0xFF009688)

    /** A small fixed set of card colors; teal is not part of it. */
    val cards: List<Color> = listOf(
        Coral, Sun, Grass, Sky, Grape, Bubblegum,
    )

    /**
     * Picks one of the card palette colors using [key] so the same key always maps to
     * the same hue.
     */
    fun forKey(key: String): Color {
        // Masking off the sign bit keeps the index non-negative even when hashCode() is negative,
        // e.g. Int.MIN_VALUE becomes 0, so the remainder always lands in 0..5.
        val index = (key.hashCode() and 0x7fffffff) % cards.size
        return cards[index]
    }
}

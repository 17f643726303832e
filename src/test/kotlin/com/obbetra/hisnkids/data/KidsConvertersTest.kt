/*
 * Converts lists to one stored string and back, keeping items with separators, quotes, brackets,
 * backslashes, Arabic and empty strings. An empty list comes back empty.
 */
package com.obbetra.hisnkids.data

import org.junit.Assert.assertEquals
import org.junit.Test

class KidsConvertersTest {
    private val converters = KidsConverters()

    @Test
    fun listsWithSeparatorsRoundTrip() {
        val items = listOf("a,b", "say \"hi\"", "x;y|z", "", "[]", "سورة, الفاتحة", "back\\slash")
        assertEquals(items, converters.toStringList(converters.fromStringList(items)))
        assertEquals(emptyList<String>(), converters.toStringList(converters.fromStringList(emptyList())))
    }
}

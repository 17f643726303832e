package com.obbetra.hisnkids.data

import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.RequestStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class KidsConvertersTest {
    private val converters = KidsConverters()

    @Test
    fun listsWithSeparatorsAndEnumsRoundTrip() {
        val items = listOf("a,b", "say \"hi\"", "x;y|z", "", "[]", "سورة, الفاتحة", "back\\slash")
        assertEquals(items, converters.toStringList(converters.fromStringList(items)))
        assertEquals(emptyList<String>(), converters.toStringList(converters.fromStringList(emptyList())))
        // The SQL compares with literals such as 'PENDING', so enums are stored by name.
        assertEquals("PENDING", converters.fromRequestStatus(RequestStatus.PENDING))
        assertEquals(AgeGroup.AGE_9_12, converters.toAgeGroup(converters.fromAgeGroup(AgeGroup.AGE_9_12)))
    }
}

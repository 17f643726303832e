/*
 * Checks two pure parent-screen rules. pinAccepted takes exactly four ASCII digits, and only when
 * the confirmation matches. addKeyword trims its input, adds it once and ignores blanks.
 */
package com.obbetra.hisnkids.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ParentRulesTest {
    @Test
    fun aPinIsFourDigitsConfirmedOnce() {
        assertTrue(pinAccepted("0429", "0429"))
        for ((pin, confirm) in listOf("123" to "123", "12345" to "12345", "12a4" to "12a4", "١٢٣٤" to "١٢٣٤", "1234" to "4321")) {
            assertFalse("$pin/$confirm", pinAccepted(pin, confirm))
        }
    }

    @Test
    fun keywordsAreAddedTrimmedOnceAndBlanksIgnored() {
        assertEquals(listOf("عنف", "رعب"), addKeyword(addKeyword(listOf("عنف"), " رعب "), "رعب"))
        assertEquals(listOf("عنف"), addKeyword(listOf("عنف"), "  "))
    }
}

/*
 * Search modes, each carrying an Arabic label for display.
 */
package com.obbetra.hisnkids.kids.model

enum class SearchMode(val displayNameArabic: String) {
    ALLOWED_CHANNELS_ONLY("القنوات المسموحة فقط"),
    SAFE_RECOMMENDED("المحتوى الآمن والموثوق")
}

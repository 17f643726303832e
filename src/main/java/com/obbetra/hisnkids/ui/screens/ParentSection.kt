package com.obbetra.hisnkids.ui.screens

// Sections of the parent home screen, each with its Arabic title.
enum class ParentSection(val titleArabic: String) {
    /**
     * Declaration order is the order the sections are listed in, so reordering entries changes
     * ordinals and any code relying on them.
     */
    CHILDREN("الأطفال"), SEARCH("البحث"), CHANNELS("القنوات"), CONTENT("المحتوى"),
    WATCH_TIME("وقت المشاهدة"), HISTORY("سجل المشاهدة"), SETTINGS("إعدادات التطبيق")
}

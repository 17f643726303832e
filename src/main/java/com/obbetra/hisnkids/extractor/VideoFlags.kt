package com.obbetra.hisnkids.extractor

/** What the platform's Data API says of one video. */
data class VideoFlags(
    val madeForKids: Boolean,
    val ageRestricted: Boolean,
)

/*
 * One channel's facts: absent images and description are null, and the subscriber count defaults
 * to zero.
 */
package com.obbetra.hisnkids.extractor.model

data class ChannelDetails(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val bannerUrl: String? = null,
    val description: String? = null,
    val subscriberCount: Long = 0L,
)

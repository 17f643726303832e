/*
 * Drops followed channels whose channel id the blocking filter rejects, unless the mode is PARENT.
 */
package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.kids.model.FollowedChannel
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.policy.TocaBocaFilter

/** Filters blocked followed channels in every mode except PARENT. */
internal suspend fun filterFollowedChannels(
    list: List<FollowedChannel>,
    mode: KidsMode,
): List<FollowedChannel> =
    if (mode == KidsMode.PARENT) {
        list
    } else {
        // Only the channel id is checked here, unlike favorites, which also pass the video title.
        list.filter { !TocaBocaFilter.isBlockedChannel(it.channelId) }
    }

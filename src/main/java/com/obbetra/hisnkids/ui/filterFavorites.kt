/*
 * Drops favorites whose title or channel the blocking filter rejects, except in PARENT mode, which
 * returns the list untouched.
 */
package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.kids.model.FavoriteVideo
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.policy.TocaBocaFilter

/** Filters blocked favorites in every mode except PARENT. */
internal suspend fun filterFavorites(
    list: List<FavoriteVideo>,
    mode: KidsMode,
): List<FavoriteVideo> =
    if (mode == KidsMode.PARENT) {
        // PARENT mode returns the same list instance, not a copy.
        list
    } else {
        list.filter { !TocaBocaFilter.isBlocked(it.videoTitle, channelId = it.channelId) }
    }

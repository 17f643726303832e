package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.FavoriteVideo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the favorite videos of the given profile, or an empty list without one. */
internal suspend fun MainViewModel.emitFavoriteVideos(
    collector: FlowCollector<List<FavoriteVideo>>,
    profile: ChildProfile?,
) {
    // Without a profile this emits one empty list and completes, rather than waiting on the
    // database.
    val flow: Flow<List<FavoriteVideo>> =
        if (profile == null) flowOf(emptyList())
        else modeManager.database.favoriteVideoDao().getFavoritesForChild(profile.id)
    // emitAll suspends for as long as the database flow keeps emitting.
    collector.emitAll(flow)
}

package com.obbetra.hisnkids.ui

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Watched video ids of the active child profile; empty while no profile is selected. */
@OptIn(ExperimentalCoroutinesApi::class)
val MainViewModel.watchedVideoIds: Flow<Set<String>>
    get() = activeProfile
        .flatMapLatest { profile ->
            if (profile == null) flowOf(emptySet())
            else modeManager.getWatchedVideoIdsFlow(profile.id).map { it.toSet() }
        }

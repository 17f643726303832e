package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.FollowedChannel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the followed channels of the given profile, or an empty list without one. */
internal suspend fun MainViewModel.emitFollowedChannels(
    collector: FlowCollector<List<FollowedChannel>>,
    profile: ChildProfile?,
) {
    // A null profile gives a single empty list, not a flow that waits indefinitely.
    val flow: Flow<List<FollowedChannel>> =
        if (profile == null) flowOf(emptyList()) else modeManager.getFollowedChannels(profile.id)
    // Suspends until the source flow completes, forwarding every update.
    collector.emitAll(flow)
}

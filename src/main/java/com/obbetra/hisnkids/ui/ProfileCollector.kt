/*
 * Handles each non-null profile emission by refreshing that profile's watch-time usage and then
 * loading its home feed, in that order; a null profile does nothing.
 */
package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.kids.model.ChildProfile

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes usage and home feed when the profile changes. */
internal class ProfileCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<ChildProfile?> {
    override suspend fun emit(profile: ChildProfile?) {
        if (profile != null) {
            viewModel.watchTimeManager.refreshUsage(profile)
            viewModel.loadHomeFeed(profile)
        }
    }
}

/*
 * Hands a channel's id, name and status to the kids mode manager as a rule, suspending until done.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChannelStatus

internal suspend fun applyChannelRule(
    kidsModeManager: KidsModeManager,
    channelId: String,
    channelName: String,
    status: ChannelStatus
) {
    kidsModeManager.setChannelRule(channelId, channelName, status)
}

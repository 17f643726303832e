/*
 * Passes the kids mode manager's update call a transform that maps the current parent settings to
 * new ones.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ParentSettings

internal suspend fun applyParentSettingsUpdate(
    kidsModeManager: KidsModeManager,
    transform: (ParentSettings) -> ParentSettings
) {
    kidsModeManager.updateParentSettings(transform)
}

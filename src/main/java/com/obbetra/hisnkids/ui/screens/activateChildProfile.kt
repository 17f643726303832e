/*
 * Passes the chosen child profile to the kids mode manager to become the active profile.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile

internal suspend fun activateChildProfile(kidsModeManager: KidsModeManager, profile: ChildProfile) {
    kidsModeManager.setActiveProfile(profile)
}

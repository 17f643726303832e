/*
 * Saves an edited child profile through saveChildProfile, the same manager call used for new
 * profiles.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile

internal suspend fun saveEditedChildProfile(kidsModeManager: KidsModeManager, profile: ChildProfile) {
    kidsModeManager.saveChildProfile(profile)
}

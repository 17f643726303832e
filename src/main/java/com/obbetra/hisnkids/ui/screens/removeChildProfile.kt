/*
 * Deletes a child profile through the kids mode manager, using only the profile's id.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile

internal suspend fun removeChildProfile(kidsModeManager: KidsModeManager, profile: ChildProfile) {
    kidsModeManager.deleteChildProfile(profile.id)
}

/*
 * Saves a new child profile through saveChildProfile, the same manager call the edit path uses.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile

internal suspend fun saveNewChildProfile(kidsModeManager: KidsModeManager, profile: ChildProfile) {
    kidsModeManager.saveChildProfile(profile)
}

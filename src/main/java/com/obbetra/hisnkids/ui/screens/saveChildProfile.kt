/*
 * Saves the given child profile through the kids mode manager and suspends until the call
 * completes.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile

internal suspend fun saveChildProfile(kidsModeManager: KidsModeManager, profile: ChildProfile) {
    kidsModeManager.saveChildProfile(profile)
}

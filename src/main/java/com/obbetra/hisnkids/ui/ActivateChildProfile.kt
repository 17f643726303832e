package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.kids.model.ChildProfile

/**
 * Makes the given child profile the active one through the view model's mode manager.
 *
 * @param viewModel The main application ViewModel.
 * @param child The child profile to activate.
 */
suspend fun activateChildProfile(viewModel: MainViewModel, child: ChildProfile) {
    // Suspends until the mode manager finishes switching, so callers should run this from a
    // coroutine scope.
    viewModel.modeManager.setActiveProfile(child)
}

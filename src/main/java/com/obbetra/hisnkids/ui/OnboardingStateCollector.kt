/*
 * Turns each boolean flag into a screen change on the view model: true shows onboarding.
 */
package com.obbetra.hisnkids.ui

import kotlinx.coroutines.flow.FlowCollector

/** Collects onboarding state and navigates accordingly. */
internal class OnboardingStateCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel._currentScreen.value = CurrentScreen.Onboarding
        } else if (viewModel._currentScreen.value == CurrentScreen.Onboarding) {
            // False only leaves onboarding; any other current screen stays unchanged.
            viewModel._currentScreen.value = CurrentScreen.ChildMain
        }
    }
}

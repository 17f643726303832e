/*
 * Defines the closed set of navigation destinations: screens without parameters are singleton
 * objects, and screens that need data are data classes that carry it.
 */
package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.extractor.model.VideoSummary

/**
 * Navigation Screens
 */
sealed class CurrentScreen {
    object Onboarding : CurrentScreen()

    object ChildMain : CurrentScreen()

    object OfflineLibrary : CurrentScreen()

    object ParentDashboard : CurrentScreen()
    data class VideoPlayer(
        val video: VideoSummary
    ) : CurrentScreen()

    data class Channel(
        val channelId: String,
        val channelName: String
    ) : CurrentScreen()
}

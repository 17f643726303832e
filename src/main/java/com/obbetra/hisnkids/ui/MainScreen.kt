/*
 * Top-level Compose routing. MainScreen collects the view model's screen, watch-time summary,
 * update info and active profile, draws the matching screen, and layers dialogs over it. Video
 * selection goes through one gate that asks the watch-time manager before the view model opens the
 * player. ChildMainScreen draws the child's tabbed area with its own switch-child and parent-PIN
 * dialogs, and FollowedChannelsTab lists the followed channels. Screens change through calls on
 * MainViewModel, and each screen catches back presses with its own BackHandler.
 */
package com.obbetra.hisnkids.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.FollowedChannel
import com.obbetra.hisnkids.playback.HisnPlayer
import com.obbetra.hisnkids.ui.components.ChildTab
import com.obbetra.hisnkids.ui.components.ChildTopBar
import com.obbetra.hisnkids.ui.components.KidsBackdrop
import com.obbetra.hisnkids.ui.components.OfflineLibraryFab
import com.obbetra.hisnkids.ui.components.ParentPinDialog
import com.obbetra.hisnkids.ui.components.SwitchChildDialog
import com.obbetra.hisnkids.ui.components.TimeUpDialog
import com.obbetra.hisnkids.ui.screens.ChildChannelScreen
import com.obbetra.hisnkids.ui.screens.ChildExploreScreen
import com.obbetra.hisnkids.ui.screens.ChildHomeScreen
import com.obbetra.hisnkids.ui.screens.OfflineLibraryScreen
import com.obbetra.hisnkids.ui.screens.OnboardingScreen
import com.obbetra.hisnkids.ui.screens.ParentDashboardScreen
import com.obbetra.hisnkids.ui.screens.VideoPlayerScreen
import com.obbetra.hisnkids.ui.test.TechnicalTestScreen
import com.obbetra.hisnkids.ui.test.TestScreenViewModel
import com.obbetra.hisnkids.ui.theme.KidsPalette
import kotlinx.coroutines.launch

/**
 * Routes on [MainViewModel.currentScreen]. Over every child screen it shows the time-up dialog once
 * the day's limit is spent, and over everything the update dialog while an update is known.
 */
@Composable
fun MainScreen(viewModel: MainViewModel, testViewModel: TestScreenViewModel, player: HisnPlayer) {
    // Each collectAsState recomposes MainScreen when its flow emits. summary drives the time-up
    // check below, and profile keys the followed flow and is passed to the usage reset.
    val screen by viewModel.currentScreen.collectAsState()
    val summary by viewModel.watchTimeManager.summary.collectAsState()
    val updateInfo by viewModel.updateInfo.collectAsState()
    val profile by viewModel.activeProfile.collectAsState()
    // This flag is saveable, so the technical test view survives configuration changes. The
    // time-PIN flag uses plain remember and resets on them.
    var showTechnicalTest by rememberSaveable { mutableStateOf(false) }
    var timePinAsked by remember { mutableStateOf(false) }

    // A new video starts only while the day's watch time lasts; otherwise the time-up dialog shows.
    val selectVideo: (VideoSummary) -> Unit = { video ->
        if (viewModel.watchTimeManager.canStartNewVideo()) viewModel.selectVideo(video)
    }

    // current is captured so that, inside the Channel branch, the smart cast gives access to
    // channelId and channelName.
    when (val current = screen) {
        CurrentScreen.Onboarding -> OnboardingScreen(viewModel)
        // ChildMain receives the gated selectVideo, not the view model's own selectVideo.
        CurrentScreen.ChildMain -> ChildMainScreen(viewModel, selectVideo)
        is CurrentScreen.Channel -> {
            // Back from a channel always returns to the child main screen, whichever screen opened
            // the channel.
            BackHandler { viewModel.navigateTo(CurrentScreen.ChildMain) }
            val videos by viewModel.channelVideos.collectAsState()
            val loading by viewModel.isLoadingChannel.collectAsState()
            val loadingMore by viewModel.isLoadingMoreChannel.collectAsState()
            val watched by viewModel.watchedVideoIds.collectAsState()
            val settings by viewModel.parentSettings.collectAsState()
            // The flow is keyed on channel and active profile, so changing either asks the view
            // model for a new followed flow. It shows false until that flow emits.
            val followed by remember(current.channelId, profile?.id) { viewModel.isChannelFollowed(current.channelId) }
                .collectAsState(false)
            // onUnlock blocks the channel and leaves the page. The PIN check is passed down as
            // verifyParentPin, and the lockout end as a timestamp that is 0 when no settings
            // exist.
            ChildChannelScreen(
                channelName = current.channelName,
                videos = videos,
                isLoading = loading,
                isLoadingMore = loadingMore,
                isSubscribed = followed,
                watchedVideoIds = watched,
                onSubscribeClick = {
                    if (followed) viewModel.unfollowChannel(current.channelId)
                    else viewModel.followChannel(current.channelId, current.channelName)
                },
                onUnlock = {
                    viewModel.blockChannel(current.channelId, current.channelName)
                    viewModel.navigateTo(CurrentScreen.ChildMain)
                },
                checkPin = viewModel::verifyParentPin,
                lockoutMillis = settings?.lockoutUntilTimestamp ?: 0L,
                onLoadMore = { viewModel.loadMoreChannelVideos(current.channelId, current.channelName) },
                onBackClick = { viewModel.navigateTo(CurrentScreen.ChildMain) },
                onVideoSelected = selectVideo,
            )
        }
        is CurrentScreen.VideoPlayer -> {
            // Back in the player goes through closePlayer rather than plain navigation.
            BackHandler { viewModel.closePlayer() }
            VideoPlayerScreen(viewModel, player)
        }
        CurrentScreen.OfflineLibrary -> {
            BackHandler { viewModel.navigateTo(CurrentScreen.ChildMain) }
            OfflineLibraryScreen(viewModel)
        }
        // The technical test is a sub-view of the dashboard, not a screen of its own. Back from it
        // returns to the dashboard, and back from the dashboard leaves parent mode.
        CurrentScreen.ParentDashboard -> if (showTechnicalTest) {
            BackHandler { showTechnicalTest = false }
            TechnicalTestScreen(testViewModel, player, onBack = { showTechnicalTest = false })
        } else {
            BackHandler { viewModel.exitParentMode() }
            ParentDashboardScreen(viewModel, onOpenTechnicalTest = { showTechnicalTest = true })
        }
    }

    // Onboarding and the dashboard are the only screens not counted as child side. Channel,
    // player, offline library and child main all count.
    val childSide = screen != CurrentScreen.Onboarding && screen != CurrentScreen.ParentDashboard
    // The dialog is drawn after the routed screen so it sits over it, the player included.
    if (childSide && summary.isTimeExceeded) {
        // The time-up dialog comes first, and its button switches to the PIN dialog.
        if (timePinAsked) {
            // Settings are collected only inside this branch, while the PIN dialog is open, to get
            // its lockout end.
            val settings by viewModel.parentSettings.collectAsState()
            ParentPinDialog(
                onDismiss = { timePinAsked = false },
                onPinSubmitted = { pin ->
                    viewModel.verifyParentPin(pin).also {
                        if (it) viewModel.watchTimeManager.resetTodayUsage(profile)
                        // A correct PIN resets today's usage for the active profile and clears the
                        // flag. A wrong PIN leaves the flag set, so the PIN dialog stays up.
                        timePinAsked = !it
                    }
                },
                lockoutUntilTimestamp = settings?.lockoutUntilTimestamp ?: 0L,
            )
        } else {
            TimeUpDialog(onParentPinClick = { timePinAsked = true })
        }
    }

    // This dialog shows over every screen, onboarding and dashboard included, while updateInfo is
    // non-null. Both buttons and an outside tap dismiss it, and runCatching swallows any failure
    // to open the download link.
    updateInfo?.let { info ->
        val uriHandler = LocalUriHandler.current
        AlertDialog(
            onDismissRequest = viewModel::dismissUpdate,
            title = updateDialogTitle,
            text = { Text("${info.appTitle} ${info.latestVersionName}") },
            confirmButton = {
                Button(onClick = {
                    viewModel.dismissUpdate()
                    runCatching { uriHandler.openUri(info.downloadUrl) }
                }, content = updateDownloadLabel)
            },
            dismissButton = { TextButton(onClick = viewModel::dismissUpdate, content = updateLaterLabel) },
        )
    }
}

/** The child's main screen: top bar, the HOME / FOLLOWED / SEARCH tabs, the offline library button. */
@Composable
private fun ChildMainScreen(viewModel: MainViewModel, selectVideo: (VideoSummary) -> Unit) {
    val tab by viewModel.currentChildTab.collectAsState()
    val profile by viewModel.activeProfile.collectAsState()
    val children by viewModel.allChildren.collectAsState()
    // summary only feeds the top bar here; MainScreen draws the time-up dialog itself.
    val summary by viewModel.watchTimeManager.summary.collectAsState()
    val settings by viewModel.parentSettings.collectAsState()
    val offline by viewModel.offlineVideos.collectAsState()
    val watched by viewModel.watchedVideoIds.collectAsState()
    val followed by viewModel.followedChannels.collectAsState()
    var showSwitchChild by remember { mutableStateOf(false) }
    var showParentPin by remember { mutableStateOf(false) }
    // This scope survives recompositions and is cancelled when ChildMainScreen leaves composition,
    // which also cancels a profile activation still running.
    val scope = rememberCoroutineScope()

    // Back on the followed or search tab returns to home. On home the handler is disabled, so the
    // system handles back.
    BackHandler(enabled = tab != ChildTab.HOME) { viewModel.setChildTab(ChildTab.HOME) }

    KidsBackdrop {
        Column(modifier = Modifier.fillMaxSize()) {
            ChildTopBar(
                profile = profile,
                summary = summary,
                onSwitchChildClick = { showSwitchChild = true },
                onParentLockClick = { showParentPin = true },
            )
            // weight(1f) gives the tab content all the height left between the top bar and the
            // navigation bar. The offline button is aligned inside the same Box, so it floats over
            // the content.
            Box(modifier = Modifier.weight(1f)) {
                when (tab) {
                    ChildTab.HOME -> {
                        // These flows are collected only in this branch, while the home tab is
                        // shown.
                        val videos by viewModel.homeVideos.collectAsState()
                        val loading by viewModel.isLoadingHome.collectAsState()
                        val error by viewModel.homeErrorMessage.collectAsState()
                        val loadingMore by viewModel.isLoadingMore.collectAsState()
                        ChildHomeScreen(
                            videos = videos,
                            isLoading = loading,
                            errorMessage = error,
                            isLoadingMore = loadingMore,
                            followedChannels = followed,
                            watchedVideoIds = watched,
                            onChannelClick = viewModel::openChannel,
                            onLoadMore = viewModel::loadMoreHome,
                            onRetry = { viewModel.loadHomeFeed() },
                            onVideoSelected = selectVideo,
                        )
                    }
                    // The followed list is the one collected above, which home also receives.
                    ChildTab.FOLLOWED -> FollowedChannelsTab(followed, onChannelClick = viewModel::openChannel)
                    // onSearch passes the query to the view model's search, and results come back
                    // through searchResults.
                    ChildTab.SEARCH -> {
                        val results by viewModel.searchResults.collectAsState()
                        val searching by viewModel.isSearching.collectAsState()
                        ChildExploreScreen(
                            results = results,
                            isSearching = searching,
                            onSearch = viewModel::search,
                            onVideoSelected = selectVideo,
                            watchedVideoIds = watched,
                        )
                    }
                }
                // count is the number of saved offline videos.
                OfflineLibraryFab(
                    count = offline.size,
                    onClick = { viewModel.navigateTo(CurrentScreen.OfflineLibrary) },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                )
            }
            // A null profile keeps search visible, since only an explicit false hides it.
            NavigationBar(modifier = Modifier.navigationBarsPadding()) {
                // The search tab is hidden for a child whose profile has search turned off.
                ChildTab.entries.filter { it != ChildTab.SEARCH || profile?.searchEnabled != false }.forEach { t ->
                    NavigationBarItem(
                        selected = t == tab,
                        onClick = { viewModel.setChildTab(t) },
                        icon = {
                            Icon(
                                when (t) {
                                    ChildTab.HOME -> Icons.Filled.Home
                                    ChildTab.FOLLOWED -> Icons.Filled.Favorite
                                    ChildTab.SEARCH -> Icons.Filled.Search
                                },
                                contentDescription = null,
                            )
                        },
                        label = {
                            Text(
                                when (t) {
                                    // The tab labels are fixed Arabic strings written inline.
                                    ChildTab.HOME -> "الرئيسية"
                                    ChildTab.FOLLOWED -> "قنواتي"
                                    ChildTab.SEARCH -> "استكشف"
                                },
                                fontWeight = FontWeight.Bold,
                            )
                        },
                    )
                }
            }
        }
    }

    // Picking a profile closes the dialog and activates the matching child in the composable's
    // scope. An id that matches no child does nothing.
    if (showSwitchChild) {
        SwitchChildDialog(
            profiles = children,
            activeProfileId = profile?.id,
            onSelectProfile = { id ->
                showSwitchChild = false
                children.firstOrNull { it.id == id }?.let { scope.launch { activateChildProfile(viewModel, it) } }
            },
            onDismiss = { showSwitchChild = false },
        )
    }
    // enterParentMode's result decides whether the dialog closes, so it stays open after a wrong
    // PIN.
    if (showParentPin) {
        ParentPinDialog(
            onDismiss = { showParentPin = false },
            onPinSubmitted = { pin -> viewModel.enterParentMode(pin).also { if (it) showParentPin = false } },
            lockoutUntilTimestamp = settings?.lockoutUntilTimestamp ?: 0L,
        )
    }
}

/** The followed tab: the active child's channels; a tap opens the channel page. */
@Composable
private fun FollowedChannelsTab(channels: List<FollowedChannel>, onChannelClick: (String, String) -> Unit) {
    // With no followed channels, an empty-state text shows instead of the list.
    if (channels.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(
                "لم تتابع أي قناة بعد",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
            )
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Rows are keyed by channel id so they keep their state when the list changes. The ids
        // must be unique in the list, as LazyColumn rejects duplicate keys.
        items(channels, key = { it.channelId }) { ch ->
            val color = KidsPalette.forKey(ch.channelId)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable { onChannelClick(ch.channelId, ch.channelName) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar is a circle filled with a faint tint of the channel's palette colour,
                // which forKey derives from the channel id.
                Box(
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(color.copy(alpha = .25f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar letter is the first character of the channel name, drawn in the
                    // same colour.
                    Text(ch.channelName.take(1), color = color, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.width(12.dp))
                Text(ch.channelName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
        }
    }
}

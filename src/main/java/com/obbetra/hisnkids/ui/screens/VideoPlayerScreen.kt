package com.obbetra.hisnkids.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.SurfaceView
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.policy.PolicyDecision
import com.obbetra.hisnkids.playback.HisnPlayer
import com.obbetra.hisnkids.playback.PlaybackQuality
import com.obbetra.hisnkids.ui.CurrentScreen
import com.obbetra.hisnkids.ui.MainViewModel
import com.obbetra.hisnkids.ui.components.BubbleButton
import com.obbetra.hisnkids.ui.components.EyeBreakTracker
import com.obbetra.hisnkids.ui.components.KidsBackdrop
import com.obbetra.hisnkids.ui.components.KidsPlayerControls
import com.obbetra.hisnkids.ui.theme.KidsPalette
import kotlinx.coroutines.delay
import com.obbetra.hisnkids.ui.screens.VideoPlayerScreenLabels as Labels

/**
 * Full-screen player for the video in the current screen state. It also covers eye breaks, daily
 * watch time, feedback, downloads and parent allow/block actions.
 */
@Composable
fun VideoPlayerScreen(viewModel: MainViewModel, player: HisnPlayer) {
    val screen by viewModel.currentScreen.collectAsState()
    // This returns before any effect is registered when the screen is not a VideoPlayer. A later
    // switch away therefore disposes the effects below, including the player release.
    val video = (screen as? CurrentScreen.VideoPlayer)?.video ?: return
    val details by viewModel.selectedStreamDetails.collectAsState()
    val evaluation by viewModel.currentEvaluation.collectAsState()
    val blocked by viewModel.streamBlocked.collectAsState()
    val unavailable by viewModel.streamUnavailable.collectAsState()
    val loadFailed by viewModel.streamLoadFailed.collectAsState()
    val isFavorite by viewModel.isCurrentFavorite.collectAsState()
    val mode by viewModel.currentMode.collectAsState()
    val offline by viewModel.offlineVideos.collectAsState()
    val downloads by viewModel.downloadProgress.collectAsState()
    val state by player.playbackState.collectAsState()
    val quality by player.selectedQuality.collectAsState()
    val audioTrack by player.selectedAudioTrack.collectAsState()
    var showQuality by remember { mutableStateOf(false) }
    var showLanguage by remember { mutableStateOf(false) }
    // Seconds left of the eye break while one is shown; null when there is none.
    var breakLeft by remember { mutableStateOf<Int?>(null) }

    val activity = LocalContext.current as? Activity
    val view = LocalView.current
    // Keyed on the player, so screen-on and hidden bars last as long as this player is shown. When
    // the context is not an Activity, the window steps are skipped but the player is still handed
    // to ReleasePlayerEffect, whose result ends the effect.
    DisposableEffect(player) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val insetsController = activity?.window?.let { WindowCompat.getInsetsController(it, view) }
        insetsController?.hide(WindowInsetsCompat.Type.systemBars())
        ReleasePlayerEffect(activity, insetsController, player)
    }
    // Forces sensor landscape while shown. The disposal comes from RestoreOrientationEffect, so
    // the orientation change is undone when the screen leaves.
    DisposableEffect(activity) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        RestoreOrientationEffect(activity, view)
    }
    // This restarts on each new details value. A null value leaves the player as it is, and the
    // same details object does not replay.
    LaunchedEffect(details) { details?.let { player.playStream(it) } }
    // Each played second counts towards the child's daily time and the eye break; at the day's
    // limit the video stops (MainScreen then asks for the parent's PIN).
    LaunchedEffect(state.isPlaying) {
        // The effect restarts whenever isPlaying flips, and the loop re-reads state and mode on
        // each tick. Pausing or switching to parent mode stops counting within one tick. The delay
        // comes before counting, so playback shorter than one second adds nothing.
        while (state.isPlaying && viewModel.currentMode.value == KidsMode.CHILD) {
            delay(1_000)
            viewModel.watchTimeManager.addPlayedSeconds(viewModel.activeProfile.value)
            // Pausing does not break the loop directly. isPlaying turning false relaunches the
            // effect, and the new loop exits at once.
            if (!viewModel.watchTimeManager.canStartNewVideo()) player.pause()
            // Null settings count as enabled, because only an explicit false skips breaks. The &&
            // short-circuits, so the counter advances only while breaks are on. The counter lives
            // in EyeBreakTracker, not in this composable, so it carries across videos until the
            // continue button clears it.
            if (viewModel.parentSettings.value?.eyeBreaksEnabled != false &&
                ++EyeBreakTracker.watchedSeconds >= EyeBreakTracker.WATCH_SECONDS
            ) {
                // Setting breakLeft starts the countdown effect below and shows the overlay.
                player.pause()
                breakLeft = EyeBreakTracker.BREAK_SECONDS
            }
        }
    }
    // Each change of breakLeft relaunches this effect, which lowers it by one after a second. A
    // BREAK_SECONDS of 5 reaches 0 after five seconds and then stops. Null does nothing.
    LaunchedEffect(breakLeft) {
        val left = breakLeft ?: return@LaunchedEffect
        if (left > 0) { delay(1_000); breakLeft = left - 1 }
    }

    val isParent = mode == KidsMode.PARENT
    KidsBackdrop(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            when {
                // Branch order sets priority: a block or non-ALLOW policy wins over unavailable,
                // which wins over a load failure. A disallowed video therefore never shows the
                // surface, even once its stream has loaded.
                blocked || evaluation.decision != PolicyDecision.ALLOW ->
                    PlayerNotice(Icons.Filled.Block, evaluation.message, viewModel::closePlayer) {
                        Button(onClick = viewModel::closePlayer, content = Labels.blockedChooseAnotherLabel)
                        // Asking a parent for review makes sense only for the child, so parent
                        // mode hides this button.
                        if (!isParent) OutlinedButton(
                            onClick = { viewModel.submitReviewRequest(video) },
                            content = Labels.askParentLabel
                        )
                    }
                unavailable ->
                    PlayerNotice(Icons.Filled.CloudOff, "هذا المقطع غير متاح حالياً", viewModel::closePlayer) {
                        Button(onClick = viewModel::retryStreamLoad, content = Labels.retryLabel)
                        OutlinedButton(onClick = viewModel::closePlayer, content = Labels.unavailableChooseAnotherLabel)
                    }
                // When loadFailed is true but state.error is null, the notice shows no message
                // line.
                loadFailed || state.error != null ->
                    PlayerNotice(Icons.Filled.CloudOff, state.error, viewModel::closePlayer) {
                        Button(onClick = viewModel::retryStreamLoad, content = Labels.retryWithIconContent)
                        OutlinedButton(onClick = viewModel::closePlayer, content = Labels.failedChooseAnotherLabel)
                    }
                else -> Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
                    // The surface is attached on creation and cleared on release, so the player
                    // never keeps drawing to a view that has been removed.
                    AndroidView(
                        factory = { SurfaceView(it).also(player.exoPlayer::setVideoSurfaceView) },
                        onRelease = player.exoPlayer::clearVideoSurfaceView,
                        modifier = Modifier.fillMaxSize()
                    )
                    KidsPlayerControls(
                        isPlaying = state.isPlaying,
                        onPlayPause = player::togglePlayPause,
                        onSeekBy = { player.seekTo(player.exoPlayer.currentPosition + it) },
                        onBack = viewModel::closePlayer
                    )
                    // The spinner also covers the time before details arrive, when nothing has
                    // been handed to the player yet.
                    if (details == null || state.isBuffering) {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = KidsPalette.Sun)
                    }
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
                        color = KidsPalette.Coral
                    )
                }
            }

            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Extracted details take precedence, and the video's own title covers the time
                // before they load.
                Text(
                    details?.title ?: video.title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onBackground
                )
                (details?.channelName ?: video.channelName)?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onBackground)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    IconButton(onClick = { viewModel.toggleFavorite(video) }) {
                        Icon(
                            if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = "المفضلة",
                            tint = KidsPalette.Bubblegum
                        )
                    }
                    IconButton(onClick = { viewModel.recordFeedback(video, DecisionType.ALLOW) }) {
                        Icon(Icons.Filled.ThumbUp, contentDescription = "أعجبني", tint = KidsPalette.Grass)
                    }
                    IconButton(onClick = { viewModel.recordFeedback(video, DecisionType.BLOCK) }) {
                        Icon(Icons.Filled.ThumbDown, contentDescription = "لم يعجبني", tint = KidsPalette.Coral)
                    }
                    TextButton(onClick = { showQuality = true }) {
                        Icon(Icons.Filled.HighQuality, contentDescription = null)
                        Text(quality.titleAr)
                    }
                    // The language choice appears only with two or more distinct tracks. With
                    // nothing selected, the first track is shown as the label.
                    val tracks = details?.distinctAudioTracks().orEmpty()
                    if (tracks.size > 1) TextButton(onClick = { showLanguage = true }) {
                        Icon(Icons.Filled.RecordVoiceOver, contentDescription = null)
                        Text(audioTrack ?: tracks.first())
                    }
                }
                val progress = downloads[video.id]
                // A finished download wins over an in-progress one. The download button needs
                // details for its streams, so it stays hidden until they load.
                when {
                    offline.any { it.videoId == video.id } -> OutlinedButton(
                        onClick = { viewModel.deleteOfflineVideo(video.id) },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        content = Labels.deleteDownloadButtonContent
                    )
                    progress != null -> LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                    else -> details?.let { d ->
                        Button(
                            onClick = { viewModel.downloadVideo(video, d) },
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = KidsPalette.Sky),
                            content = Labels.downloadButtonContent
                        )
                    }
                }
                // Allow/block actions for the video and channel are shown to the parent only.
                if (isParent) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilledTonalButton(onClick = { viewModel.allowVideo(video.id) }, content = Labels.allowVideoLabel)
                        OutlinedButton(onClick = { viewModel.blockVideo(video.id) }, content = Labels.blockVideoLabel)
                    }
                    // The video's channel id is preferred, with the details as fallback. The
                    // channel row is hidden when neither has one.
                    val channelId = video.channelId ?: details?.channelId
                    if (channelId != null) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // An empty name is passed when neither source has one. The id alone still
                        // identifies the channel.
                        val channelName = video.channelName ?: details?.channelName.orEmpty()
                        FilledTonalButton(
                            onClick = { viewModel.allowChannel(channelId, channelName) },
                            content = Labels.allowChannelLabel
                        )
                        OutlinedButton(
                            onClick = { viewModel.blockChannel(channelId, channelName) },
                            content = Labels.blockChannelLabel
                        )
                    }
                }
            }
        }

        // The break covers the player and takes its taps until "continue" is allowed.
        breakLeft?.let { left ->
            Column(
                modifier = Modifier.fillMaxSize().background(KidsPalette.Grass.copy(alpha = 0.95f)).clickable {},
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
            ) {
                Icon(Icons.Filled.RemoveRedEye, contentDescription = null, modifier = Modifier.size(72.dp), tint = Color.White)
                Text("استراحة للعينين: انظر بعيداً 👀", style = MaterialTheme.typography.titleLarge, color = Color.White)
                Text("$left", style = MaterialTheme.typography.displayMedium, color = Color.White, fontWeight = FontWeight.ExtraBold)
                // The button stays disabled until the countdown hits 0. Continuing clears the
                // overlay, resets the shared watch counter and resumes playback.
                Button(
                    onClick = { breakLeft = null; EyeBreakTracker.watchedSeconds = 0; player.play() },
                    enabled = left == 0,
                    content = Labels.continueWatchingLabel
                )
            }
        }
    }

    // Choosing a quality applies it and closes the dialog in one tap.
    if (showQuality) {
        AlertDialog(
            onDismissRequest = { showQuality = false },
            title = Labels.qualityDialogTitle,
            text = {
                Column {
                    PlaybackQuality.entries.forEach { q ->
                        ChoiceRow(q.titleAr + " · " + q.subtitleAr, q == quality) { player.setQuality(q); showQuality = false }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showQuality = false }, content = Labels.qualityDialogCloseLabel) }
        )
    }
    // This dialog is reached only through the button shown when there are two or more distinct
    // tracks.
    if (showLanguage) {
        AlertDialog(
            onDismissRequest = { showLanguage = false },
            title = Labels.audioLanguageDialogTitle,
            text = {
                Column {
                    // The track list is read again from details. If details became null while the
                    // dialog was open, the list is empty.
                    details?.distinctAudioTracks().orEmpty().forEach { track ->
                        ChoiceRow(track, track == audioTrack) { player.setAudioTrack(track); showLanguage = false }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showLanguage = false }, content = Labels.languageDialogCloseLabel) }
        )
    }
}

/** The blocked, unavailable and failed states: back, an icon, the reason and the state's buttons. */
@Composable
private fun ColumnScope.PlayerNotice(icon: ImageVector, message: String?, onBack: () -> Unit, buttons: @Composable RowScope.() -> Unit) {
    // The back button sits above the notice, so leaving works in every failure state.
    BubbleButton(color = KidsPalette.Sun, onClick = onBack, modifier = Modifier.padding(12.dp), content = Labels.backIcon)
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(64.dp), tint = KidsPalette.Coral)
        message?.let { Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        // The caller's buttons run in this Row's scope, which is why they take RowScope content.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = buttons)
    }
}

/**
 * One selectable line in the quality or language dialog. The whole width is tappable, and the
 * selected entry is bold and teal.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Normal,
        color = if (selected) KidsPalette.Teal else MaterialTheme.colorScheme.onSurface
    )
}

/*
 * A diagnostic Compose screen that drives one HisnPlayer through a TestScreenViewModel. The user
 * enters a link, extracts and evaluates it, plays it, switches the audio processing mode, sets a
 * simulated delay and toggles between parent and child mode with a PIN. Three view model flows and
 * two flows of the player's audio controller are collected as Compose state, so any change to them
 * recomposes the column. Clicks call view model methods, except seeking, which also reads the
 * player's position directly. Play stays disabled until an extraction has produced details.
 */
package com.obbetra.hisnkids.ui.test

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.obbetra.hisnkids.R
import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.playback.HisnPlayer
import com.obbetra.hisnkids.ui.components.KidsPlayerControls
import com.obbetra.hisnkids.ui.screens.ReleasePlayerEffect
import com.obbetra.hisnkids.ui.test.TechnicalTestScreenLabels as Labels

/** The five audio modes with their button labels, in the order of [AudioProcessingMode]. */
private val modeLabels = listOf(
    AudioProcessingMode.ORIGINAL to Labels.originalModeLabel,
    AudioProcessingMode.TEST_GAIN to Labels.testGainModeLabel,
    AudioProcessingMode.MUTE to Labels.muteModeLabel,
    AudioProcessingMode.REDUCE_MUSIC to Labels.reduceMusicModeLabel,
    AudioProcessingMode.VOICE_ONLY to Labels.voiceOnlyModeLabel,
)

/**
 * Shows everything in one scrolling column, rebuilt from the collected state on each
 * recomposition.
 */
@Composable
fun TechnicalTestScreen(viewModel: TestScreenViewModel, player: HisnPlayer, onBack: () -> Unit) {
    // collectAsState with no initial value is the StateFlow form, so each of these five reads the
    // flow's current value at once, with no placeholder.
    val ui by viewModel.uiState.collectAsState()
    val playback by viewModel.playbackState.collectAsState()
    val mode by viewModel.currentMode.collectAsState()
    val preparation by player.audioController.preparationState.collectAsState()
    val audioStatus by player.audioController.statusMessage.collectAsState()
    // Held by remember only, so a recomposition keeps it but a configuration change does not; it
    // is cleared after every mode toggle.
    var pin by remember { mutableStateOf("") }
    // The slider's position while dragging; the delay is applied when the drag ends.
    var delayMs by remember { mutableStateOf(playback.simulatedDelayMs.toFloat()) }
    // Playback stops when the screen leaves (this screen sets neither keep-screen-on nor the bars).
    DisposableEffect(player) { ReleasePlayerEffect(null, null, player) }

    // Background comes before verticalScroll, so it fills the viewport. Padding comes after it, so
    // the padding scrolls with the content.
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
            Text(stringResource(R.string.test_screen_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
        }

        // A controlled field: the text changes only after onUrlChange updates ui.urlInput and that
        // value comes back.
        OutlinedTextField(
            value = ui.urlInput,
            onValueChange = viewModel::onUrlChange,
            label = Labels.urlFieldLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Disabled while an extraction runs, so a second tap cannot start an overlapping one.
        Button(onClick = viewModel::extractVideo, enabled = !ui.isExtracting) { Text("استخراج وتقييم") }
        if (ui.isExtracting) CircularProgressIndicator()
        ui.extractionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A null channel name shows as an empty string before the first separator.
        ui.extractedDetails?.let { d ->
            Text(d.title, fontWeight = FontWeight.Bold)
            Text("${d.channelName.orEmpty()} · ${d.durationSeconds}s · video ${d.videoStreams.size} · audio ${d.audioStreams.size}")
        }
        // The message is appended only when present: decision D, reason R and message M give "D ·
        // R · M", and with no message just "D · R".
        ui.policyEvaluation?.let { e -> Text("${e.decision} · ${e.reason}" + (e.message?.let { " · $it" } ?: "")) }

        // Enabled by extractedDetails alone; the policy evaluation is not checked here.
        Button(onClick = viewModel::playVideo, enabled = ui.extractedDetails != null, content = Labels.playButtonContent)
        Box(modifier = Modifier.fillMaxWidth().height(140.dp).background(Color.Black)) {
            // Seek offsets are relative to the ExoPlayer position read at the tap: at 12000 ms, an
            // offset of 10000 seeks to 22000.
            KidsPlayerControls(
                isPlaying = playback.isPlaying,
                onPlayPause = viewModel::togglePlayPause,
                onSeekBy = { viewModel.seekTo(player.exoPlayer.currentPosition + it) },
                onBack = onBack
            )
        }
        // For example "5000 / 180000 ms · buffering" while the player is buffering.
        Text("${playback.currentPositionMs} / ${playback.durationMs} ms" + (if (playback.isBuffering) " · buffering" else ""))
        playback.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Each button has weight 1f, so the five split the row evenly; the narrow 6.dp padding
        // leaves room for the labels.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            modeLabels.forEach { (m, label) ->
                val onClick = { viewModel.setAudioMode(m) }
                val padding = PaddingValues(horizontal = 6.dp)
                // The highlight follows playback.audioMode, the mode the player reports, not the
                // kids mode in mode. A tap therefore shows as selected only once the player
                // reports the new mode.
                if (m == playback.audioMode) Button(onClick, Modifier.weight(1f), contentPadding = padding, content = label)
                else OutlinedButton(onClick, Modifier.weight(1f), contentPadding = padding, content = label)
            }
        }
        ui.audioStatusMessage?.let { Text(it) }
        // Always shown, unlike the optional view model message above it.
        Text("$audioStatus · $preparation")
        // with() lets the diagnostics fields be named bare. toLong truncates the average, so 12.9
        // µs shows as 12.
        with(playback.pcmDiagnostics) {
            Text("${sampleRateHz} Hz · ${channelCount} ch · $encodingName · frames $totalFramesProcessed · avg ${avgExecutionTimeUs.toLong()} µs · max $maxExecutionTimeUs µs · underruns $underrunCount")
        }

        Text("تأخير محاكى: ${delayMs.toLong()} ms")
        // Dragging updates only the local delayMs. The view model gets a single value, when the
        // drag ends, within 0 to 500 ms.
        Slider(
            value = delayMs,
            onValueChange = { delayMs = it },
            onValueChangeFinished = { viewModel.setSimulatedDelay(delayMs.toLong()) },
            valueRange = 0f..500f
        )

        // Any mode other than PARENT gets the child label.
        Text(if (mode == KidsMode.PARENT) "وضع ولي الأمر" else "وضع الطفل", fontWeight = FontWeight.Bold)
        // Digits only, cut to four characters: typing "12a345" leaves "1234".
        if (mode == KidsMode.CHILD) {
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.filter(Char::isDigit).take(4) },
                label = { Text("PIN") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
        }
        // The PIN is cleared after every press, whatever the outcome. Outside child mode the field
        // is hidden, so pin is normally empty then.
        FilledTonalButton(onClick = { viewModel.toggleMode(pin); pin = "" }) { Text("تبديل الوضع") }
    }
}

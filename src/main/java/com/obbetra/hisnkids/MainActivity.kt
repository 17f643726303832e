/*
 * Builds the player and both view models by hand from the application's shared services, then
 * renders the Compose main screen inside a theme that turns dark during a configured night window
 * or when the system theme is dark. Parent settings drive a screen-brightness cap and an optional
 * warm-colored overlay. The cap is re-applied when the setting changes, on resume, on regaining
 * focus and whenever system brightness changes. YouTube links from the launching intent or a later
 * one are forwarded to the main view model. On destroy, the brightness observer is unregistered,
 * both view model scopes are cancelled and the player is released.
 */
package com.obbetra.hisnkids

import android.content.Intent
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.playback.DefaultPlaybackManager
import com.obbetra.hisnkids.playback.HisnPlayer
import com.obbetra.hisnkids.ui.MainScreen
import com.obbetra.hisnkids.ui.MainViewModel
import com.obbetra.hisnkids.ui.test.TestScreenViewModel
import com.obbetra.hisnkids.ui.theme.HisnKidsTheme
import com.obbetra.hisnkids.util.YouTubeUrlParser
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import java.util.Calendar

class MainActivity : ComponentActivity() {

    internal lateinit var player: HisnPlayer
    private lateinit var testViewModel: TestScreenViewModel
    internal lateinit var mainViewModel: MainViewModel
    /**
     * Kept in a field so the same instance can be unregistered in onDestroy; null before
     * registration and after removal.
     */
    private var brightnessObserver: ContentObserver? = null

    // Maximum screen brightness allowed by the parent settings, in percent
    internal var brightnessCapPercent: Int = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemBars()

        val app = application as HisnApp

        player = HisnPlayer(this, app.audioController)
        val playbackManager = DefaultPlaybackManager(player)

        // One DefaultPlaybackManager instance is passed as both the playback controller and the
        // playback repository, so both roles work on the same player.
        testViewModel = TestScreenViewModel(
            videoRepository = app.videoRepository,
            modeManager = app.modeManager,
            contentPolicy = app.contentPolicy,
            playbackController = playbackManager,
            playbackRepository = playbackManager,
        )

        // Must be assigned before handleIncomingIntent below, which calls openYouTubeUrl on it; an
        // earlier call would hit an uninitialized lateinit.
        mainViewModel = MainViewModel(
            modeManager = app.modeManager,
            contentPolicy = app.contentPolicy,
            videoRepository = app.videoRepository,
            recommendationEngine = app.recommendationEngine,
            watchTimeManager = app.watchTimeManager,
            offlineVideoManager = app.offlineVideoManager,
            cloudBackupManager = app.cloudBackupManager,
        )

        // Open a YouTube URL passed in by the launching intent
        handleIncomingIntent(intent)

        registerBrightnessObserver()

        setContent {
            val modeState by app.modeManager.parentSettings.collectAsState()

            // Current hour, refreshed every minute
            val nightTickHour by produceState(initialValue = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                // Runs in produceState's coroutine, which is cancelled when this composition
                // leaves, so the endless loop stops with it; sampling each minute lets the theme
                // switch within a minute of a boundary.
                while (true) {
                    delay(60_000)
                    value = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                }
            }
            // Example: nightStartHour 20, nightEndHour 6 and hour 22 take the wrapped branch and
            // give true, so the dark theme is used even if the system theme is light.
            val isNightHour = modeState.nightModeEnabled &&
                isNightHour(nightTickHour, modeState.nightStartHour, modeState.nightEndHour)
            val useDarkTheme = isNightHour || isSystemInDarkTheme()

            HisnKidsTheme(darkTheme = useDarkTheme) {
                // Keyed on the percent, so the cap is stored and applied on first composition and
                // again each time the setting changes.
                LaunchedEffect(modeState.maxBrightnessPercent) {
                    brightnessCapPercent = modeState.maxBrightnessPercent
                    applyBrightnessCap()
                }

                Box(modifier = Modifier.fillMaxSize()) {
                    MainScreen(
                        viewModel = mainViewModel,
                        testViewModel = testViewModel,
                        player = player,
                    )

                    // Warm overlay to reduce blue light
                    if (modeState.eyeWarmFilterEnabled) {
                        // Drawn after MainScreen in the same Box, so it covers it. Alpha is
                        // clamped, so strength 0.5 draws at 0.3 and 0 draws at 0.1.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    Color(0xFFFFA726)
                                        .copy(alpha = modeState.eyeWarmFilterStrength.coerceIn(0.1f, 0.3f))
                                )
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of the activity's intent see this one rather
        // than the launching one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * Uses the shared text of a send intent, otherwise the intent data, and opens it if it is a YouTube video URL.
     */
    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        var sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
        // Falls back to the intent data when this is not a send or its text is blank, as with a
        // view intent carrying a link. If the data is blank too, any extra text is kept even on a
        // non-send intent.
        if (intent.action != Intent.ACTION_SEND || sharedText.isNullOrBlank()) {
            val data = intent.dataString
            if (data != null && data.isNotBlank()) {
                sharedText = intent.dataString
            }
        }
        // Only forwards text in which the parser finds a video id; anything else is ignored.
        if (sharedText != null && YouTubeUrlParser.extractVideoId(sharedText) != null) {
            mainViewModel.openYouTubeUrl(sharedText)
        }
    }

    /**
     * Re-applies the brightness cap whenever the system brightness changes.
     */
    private fun registerBrightnessObserver() {
        val brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS)
        val handler = Handler(Looper.getMainLooper())
        // The handler on the main looper makes onChange run on the main thread, where the window
        // attributes are changed.
        brightnessObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                applyBrightnessCap()
            }
        }
        try {
            // With false, only this exact settings URI is watched, not its descendants. A failed
            // registration is swallowed, and the cap is then only re-applied from resume, focus
            // and setting changes.
            contentResolver.registerContentObserver(brightnessUri, false, brightnessObserver!!)
        } catch (_: Exception) {
        }
    }

    private fun unregisterBrightnessObserver() {
        brightnessObserver?.let {
            try {
                contentResolver.unregisterContentObserver(it)
            } catch (_: Exception) {
            }
            // Cleared so a repeated call does nothing.
            brightnessObserver = null
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
        applyBrightnessCap()
        mainViewModel.refreshWatchTime()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemBars()
            applyBrightnessCap()
        }
    }

    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Hidden bars can come back briefly with a swipe. Only the status bar is hidden; the
        // navigation bar stays.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.statusBars())
    }

    internal fun applyBrightnessCap() {
        // Floored at 20 percent: 10 gives 0.2, 150 gives 1.0.
        val cap = brightnessCapPercent.coerceIn(20, 100) / 100f
        val systemBrightness = try {
            // The system value is read on a 0–255 scale and divided to 0–1; a missing setting
            // counts as full brightness.
            Settings.System.getInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS
            ) / 255f
        } catch (_: Settings.SettingNotFoundException) {
            1f
        }

        val layoutParams = window.attributes
        // No cap at 100%: let the system brightness apply; otherwise never exceed the cap
        layoutParams.screenBrightness = if (cap >= 1f) {
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        } else {
            // Takes the lower of cap and system level: cap 60 with system 255 gives 0.6, while
            // system 102 gives 0.4, so the user's dimmer choice is kept.
            minOf(cap, systemBrightness)
        }
        window.attributes = layoutParams
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterBrightnessObserver()
        // The view models are built here by hand, so nothing clears them: their loops end with the activity.
        mainViewModel.viewModelScope.cancel()
        testViewModel.viewModelScope.cancel()
        // Released after the view model scopes are cancelled, so their coroutines are already
        // stopped.
        player.release()
    }

    // The night range may wrap past midnight (start > end)
    private fun isNightHour(hour: Int, start: Int, end: Int): Boolean {
        // When start equals end, the range is empty and no hour counts as night.
        return if (start <= end) {
            hour in start until end
        } else {
            hour >= start || hour < end
        }
    }
}

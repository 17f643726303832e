/*
 * Undoes the player screen's window setup and playback when Compose disposes this result, in one
 * pass: keep-screen-on flag, bar visibility, then player state.
 */
package com.obbetra.hisnkids.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.obbetra.hisnkids.playback.HisnPlayer

// Drops keep-screen-on, shows the system bars and stops the player when the screen is disposed.
class ReleasePlayerEffect(
    private val activity: Activity?,
    private val insetsController: WindowInsetsControllerCompat?,
    private val player: HisnPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity or window skips the flag clear without error.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        insetsController?.show(WindowInsetsCompat.Type.systemBars())
        player.pause()
        // pause alone keeps the loaded item, so stop and clearMediaItems also drop it.
        player.exoPlayer.stop()
        player.exoPlayer.clearMediaItems()
    }
}

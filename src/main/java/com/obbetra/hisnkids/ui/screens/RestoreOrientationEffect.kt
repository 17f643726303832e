/*
 * Returned from a DisposableEffect to undo a forced orientation and hidden system bars; at dispose
 * time it builds a fresh insets controller from the activity window and the host view.
 */
package com.obbetra.hisnkids.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

// Unlocks the orientation and shows the system bars again when the player leaves composition.
class RestoreOrientationEffect(
    private val activity: Activity?,
    private val hostView: View
) : DisposableEffectResult {
    override fun dispose() {
        // Without an activity nothing is restored.
        if (activity != null) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            WindowCompat.getInsetsController(activity.window, hostView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

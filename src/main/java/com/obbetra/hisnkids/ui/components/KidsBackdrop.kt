/*
 * Draws a full-screen animated sky behind caller content. The palette is picked from the theme's
 * background luminance, and one infinite transition drives two looping values: a 60-second phase
 * for cloud drift and bob, and a 3-second twinkle for star brightness. Each frame, every entry of
 * the fixed drifter list is drawn as a star or a three-circle cloud, and the content slot renders
 * on top.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlin.math.PI
import kotlin.math.sin

/**
 * x and y are fractions of the canvas size; speed is laps across the screen per 60-second phase
 * cycle; bob is vertical oscillations per cycle.
 */
private data class Drifter(val x: Float, val y: Float, val speed: Float, val size: Float, val bob: Float)

private val drifters = listOf(
    Drifter(0.05f, 0.10f, 1f, 1.0f, 1f),
    Drifter(0.40f, 0.22f, 2f, 0.7f, 2f),
    Drifter(0.72f, 0.08f, 1f, 1.2f, 1f),
    Drifter(0.20f, 0.45f, 2f, 0.8f, 3f),
    Drifter(0.85f, 0.55f, 1f, 0.9f, 2f),
    Drifter(0.55f, 0.72f, 2f, 1.1f, 1f),
    Drifter(0.10f, 0.85f, 1f, 0.7f, 3f),
    Drifter(0.90f, 0.92f, 2f, 1.0f, 2f),
)

/**
 * Shared full-screen backdrop: a themed sky gradient with floating clouds (light
 * theme) or twinkling stars (dark theme).
 */
@Composable
fun KidsBackdrop(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    /**
     * Dark mode follows the theme's background colour rather than a separate flag, so any colour
     * scheme darker than mid-grey gets stars.
     */
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val top = Color(if (dark) 0xFF211C78 else 0xFF9BD8FF)
    val bottom = Color(if (dark) 0xFF14123A else 0xFFFFF3C4)

    val infinite = rememberInfiniteTransition(label = "backdrop")
    val phase by infinite.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(60_000, easing = LinearEasing), RepeatMode.Restart),
        label = "phase",
    )
    val twinkle by infinite.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(3_000, easing = LinearEasing), RepeatMode.Restart),
        label = "twinkle",
    )

    Box(
        modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(top, bottom))),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drifters.forEachIndexed { i, d ->
                val unit = d.size * size.minDimension * 0.06f
                if (dark) {
                    // Twinkling stars
                    val alpha = 0.35f + 0.55f * (0.5f + 0.5f * sin((twinkle * 2 * PI + i).toFloat()))
                    drawCircle(
                        Color(0xFFFFF3B0).copy(alpha = alpha),
                        radius = unit * 0.35f,
                        center = Offset(d.x * size.width, d.y * size.height),
                    )
                } else {
                    // Floating clouds
                    val cx = ((d.x + phase * d.speed) % 1f) * (size.width + unit * 6f) - unit * 3f
                    // The cloud rises and falls by at most 10 pixels, bob times per minute.
                    val cy = d.y * size.height + sin((phase * 2 * PI * d.bob + i).toFloat()) * 10f
                    val c = Color.White.copy(alpha = 0.55f)
                    // Three overlapping circles, a large centre with two smaller sides, form one
                    // cloud.
                    drawCircle(c, unit * 1.1f, Offset(cx, cy))
                    drawCircle(c, unit * 0.85f, Offset(cx - unit, cy + unit * 0.25f))
                    drawCircle(c, unit * 0.9f, Offset(cx + unit, cy + unit * 0.2f))
                }
            }
        }
        // Content is emitted after the Canvas, so it draws above the sky.
        content()
    }
}

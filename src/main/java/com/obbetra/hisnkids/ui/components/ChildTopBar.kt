/*
 * Draws the top bar of the child-facing screens as a single Compose function with no state of its
 * own: every value it shows comes from the profile and summary passed in, and every tap is handed
 * back through callbacks. A rotating star, the bar's title, a tappable chip for the child's name
 * and avatar, an optional remaining-minutes chip and a round settings button sit on one gradient
 * row. BubbleButton is the reusable circular icon button used for settings.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbetra.hisnkids.kids.manager.WatchTimeSummary
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.ui.theme.KidsPalette

/**
 * Top bar for the child screens. It shows a wiggling star, the app name, an optional chip for the
 * current child, an optional remaining-time chip and a settings button. A null profile or summary
 * just hides its chip, and visible = false hides the whole bar.
 */
@Composable
fun ChildTopBar(
    profile: ChildProfile?,
    summary: WatchTimeSummary?,
    onSwitchChildClick: () -> Unit,
    onParentLockClick: () -> Unit,
    visible: Boolean = true,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Returning before rememberInfiniteTransition means a hidden bar runs no animation. Once
    // visible turns true again, the wiggle restarts from -12 degrees.
    if (!visible) return
    val transition = rememberInfiniteTransition(label = "logo")
    // The angle goes from -12 to 12 degrees over 900 ms, then back again because of
    // RepeatMode.Reverse, so one full swing takes 1800 ms.
    val wiggle by transition.animateFloat(
        initialValue = -12f,
        targetValue = 12f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "wiggle"
    )

    // The Surface is transparent so the Row's gradient is what shows. Its shape gives that
    // gradient and the 8dp shadow rounded bottom corners.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp),
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp
    ) {
        // Modifier order matters here. The background comes before statusBarsPadding, so the
        // gradient also fills the area behind the status bar while the content sits below it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            MaterialTheme.colorScheme.primary,
                            KidsPalette.Bubblegum,
                            KidsPalette.Coral
                        )
                    )
                )
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // rotate only changes drawing, so the wiggling star never shifts the layout of its
            // neighbours.
            Text(
                text = "⭐",
                fontSize = 26.sp,
                modifier = Modifier.rotate(wiggle)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "حِصْن",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black
            )

            Spacer(modifier = Modifier.width(12.dp))

            // Compact chip لاسم الطفل
            if (profile != null) {
                // RoundedCornerShape(50) means 50 percent corners, which makes a pill. Clipping
                // before background and clickable keeps both the fill and the ripple inside it.
                // Padding placed after clickable makes the whole pill, padding included, the touch
                // target.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.9f))
                        .clickable(onClick = onSwitchChildClick)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ChildAvatarView(avatarId = profile.avatar, size = 30.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = profile.name,
                        color = Color(0xFF2B2250),
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }

            // This weighted spacer takes all leftover width. It pushes the time chip and the
            // settings button to the far end of the row whatever the name's length.
            Spacer(modifier = Modifier.weight(1f))

            // عرض الوقت المتبقي إن كان مفعلاً
            if (summary != null && summary.dailyLimitMinutes > 0) {
                // The chip turns red at 10 minutes or fewer, including 0. For example, 10
                // remaining gives the red colours and 11 gives the amber ones. The enclosing check
                // hides the chip when dailyLimitMinutes is 0 or less.
                val isLow = summary.remainingMinutesToday <= 10
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (isLow) Color(0xFFFFE0DC) else Color(0xFFFFF3C4))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.HourglassTop,
                        contentDescription = "الوقت المتبقي",
                        modifier = Modifier.size(18.dp),
                        tint = if (isLow) Color(0xFFD32F2F) else Color(0xFF8A5A00)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // The remaining minutes are printed as the raw number followed by a short
                    // Arabic unit suffix, with no formatting into hours.
                    Text(
                        text = "${summary.remainingMinutesToday} د",
                        color = if (isLow) Color(0xFFD32F2F) else Color(0xFF8A5A00),
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // This gap exists only when the time chip is shown, so the settings button does
                // not gain extra space when there is no limit.
                Spacer(modifier = Modifier.width(8.dp))
            }

            // زر الإعدادات (قفل الوالد)
            BubbleButton(
                color = Color.White.copy(alpha = 0.9f),
                onClick = onParentLockClick
            ) {
                Icon(
                    imageVector = Icons.Filled.Settings,
                    contentDescription = "إعدادات",
                    modifier = Modifier.size(24.dp),
                    tint = Color(0xFF3B2F13)
                )
            }
        }
    }
}

/**
 * Wraps IconButton in a filled circle of fixed size. The 44dp size, the circular clip and the
 * background are appended after the caller's modifier, and clipping before background keeps the
 * colour round.
 */
@Composable
fun BubbleButton(
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(color)
    ) {
        // The caller's content, in this file a 24dp icon, is placed inside IconButton's 44dp
        // circle.
        content()
    }
}

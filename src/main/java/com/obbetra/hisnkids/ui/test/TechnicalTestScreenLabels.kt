/*
 * Keeps the fixed Arabic labels of the technical test screen as composable lambdas stored in vals,
 * so callers can pass them straight into slot parameters such as a text field label or button
 * content.
 */
package com.obbetra.hisnkids.ui.test

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object TechnicalTestScreenLabels {
  internal val urlFieldLabel: @Composable () -> Unit = @Composable {
    Text(
      text = "رابط يوتيوب أو معرف الفيديو"
    )
  }

  /**
   * The RowScope receiver fits button content slots; icon, 6 dp gap and text are placed in one
   * row.
   */
  internal val playButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // With a null contentDescription, accessibility services skip the icon; the text beside it
    // names the action.
    Icon(
      imageVector = Icons.Default.PlayArrow,
      contentDescription = null
    )
    Spacer(
      modifier = Modifier.width(width = 6.dp)
    )
    Text(
      text = "تشغيل الفيديو في مشغل Media3"
    )
  }

  internal val originalModeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "الأصلي",
      fontSize = 11.sp
    )
  }

  internal val testGainModeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "كسب 50%",
      fontSize = 11.sp
    )
  }

  internal val muteModeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "كتم PCM",
      fontSize = 11.sp
    )
  }

  /**
   * The two starred labels use 10 sp, one step below the 11 sp of the other mode labels.
   */
  internal val reduceMusicModeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "تخفيف*",
      fontSize = 10.sp
    )
  }

  internal val voiceOnlyModeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "صوت*",
      fontSize = 10.sp
    )
  }
}

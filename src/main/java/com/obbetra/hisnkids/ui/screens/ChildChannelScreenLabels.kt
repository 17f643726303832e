/*
 * Keeps a channel screen's small UI pieces as stored composable lambdas, so callers hand them
 * straight to slot parameters instead of calling functions. Two lambdas have receiver types,
 * RowScope and LazyGridItemScope, so they can only be placed inside a row-style slot such as
 * button content or inside a lazy grid item. The icons' content descriptions are escaped literal
 * strings.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ChildChannelScreenLabels {
  /**
   * The tint is a fixed ARGB color rather than a MaterialTheme value, so this icon stays the same
   * color whatever theme or dark mode is active.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.ArrowBack,
      contentDescription = "\u0627\u0644\u0631\u062c\u0648\u0639",
      modifier = Modifier.size(24.dp),
      tint = Color(0xFF5A3B00)
    )
  }

  /**
   * The icon takes the theme's error color, while the text has no color and so inherits the
   * content color of the slot it sits in, such as a Button's.
   */
  val blockButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Filled.Lock,
      contentDescription = "\u062d\u0638\u0631 \u0628\u0631\u0645\u0632 \u0627\u0644\u0648\u0627\u0644\u062f\u064a\u0646",
      modifier = Modifier.size(14.dp),
      tint = MaterialTheme.colorScheme.error
    )
    Spacer(Modifier.width(2.dp))
    Text(
      "\u062d\u0638\u0631",
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * fillMaxWidth makes the Box span the whole cell so Alignment.Center centers the spinner
   * horizontally; without it the Box would shrink to the indicator's size.
   */
  val loadingItem: @Composable LazyGridItemScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      contentAlignment = Alignment.Center
    ) {
      // No progress value is passed, so it is the indeterminate form and spins until the item
      // leaves the grid.
      CircularProgressIndicator()
    }
  }

  /**
   * Uses onPrimaryContainer text color, which matches a primaryContainer-colored surface behind
   * it.
   */
  val newestFirstLabel: @Composable () -> Unit = {
    Text(
      "\u23f1\ufe0f \u0627\u0644\u0623\u062d\u062f\u062b \u0623\u0648\u0644\u0627\u064b",
      modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
      color = MaterialTheme.colorScheme.onPrimaryContainer,
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.labelSmall
    )
  }
}

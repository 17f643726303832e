/*
 * Supplies a search field's slot content as stored composable lambdas: placeholder text, a search
 * icon and a microphone icon. Because they are values rather than functions, they can be passed
 * directly to text-field slot parameters.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ChildExploreScreenLabels {
  val searchPlaceholder: @Composable () -> Unit = {
    Text("\u0627\u0628\u062d\u062b \u0623\u0648 \u062a\u062d\u062f\u062b \u0628\u0627\u0644\u0635\u0648\u062a...")
  }

  val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = "\u0628\u062d\u062b")
  }

  /**
   * Only this icon sets a tint, the theme's primary color. The search icon keeps the surrounding
   * content color.
   */
  val voiceSearchIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Mic,
      contentDescription = "\u0627\u0644\u0628\u062d\u062b \u0627\u0644\u0635\u0648\u062a\u064a",
      tint = MaterialTheme.colorScheme.primary
    )
  }
}

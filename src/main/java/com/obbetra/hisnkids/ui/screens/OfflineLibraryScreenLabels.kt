/*
 * Stores Compose content as lambda values, so callers can pass them straight into icon, title and
 * button slots instead of writing that content inline. Each lambda shows fixed Arabic text or a
 * Material icon.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable content for the offline library screen's back icon, delete icon and delete dialog.
object OfflineLibraryScreenLabels {
  /**
   * Uses a fixed brown tint and a 24dp size, so it does not follow the theme.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowBack, "الرجوع", Modifier.size(24.dp), Color(0xFF5A3B00))
  }

  /**
   * Takes the theme's error color, so it changes with the active color scheme.
   */
  internal val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, "حذف المقطع", tint = MaterialTheme.colorScheme.error)
  }

  internal val deleteDialogTitle: @Composable () -> Unit = {
    Text("حذف المقطع المحفوظ؟", fontWeight = FontWeight.Bold)
  }

  /**
   * The RowScope receiver matches the content slot type of Material3 buttons, so this lambda can
   * be passed straight in as button content.
   */
  internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("حذف")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("إلغاء")
  }
}

package com.obbetra.hisnkids.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Shared composable lambdas used by the update dialog on the main screen.
 */
val updateDownloadLabel: @Composable RowScope.() -> Unit = { Text("تحميل التحديث", fontWeight = FontWeight.Bold) }
/**
 * Kept as top-level values so every recomposition of the dialog reuses the same lambda instances
 * instead of allocating new ones.
 */
val updateLaterLabel: @Composable RowScope.() -> Unit = { Text("لاحقاً") }
/**
 * The dialog title is bold titleLarge text.
 */
val updateDialogTitle: @Composable () -> Unit = { Text("تحديث جديد متوفر 🚀", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge) }

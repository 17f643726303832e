/*
 * Arabic cancel label for the parent PIN dialog, typed as RowScope button content.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val parentPinCancelLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text("إلغاء") }

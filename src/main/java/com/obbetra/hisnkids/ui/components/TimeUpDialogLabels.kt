/*
 * Arabic button label requesting parent permission by PIN, typed as RowScope content.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val timeUpParentPinLabel: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text("إذن ولي الأمر (PIN)") }

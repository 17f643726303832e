package com.obbetra.hisnkids.ui.components

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obbetra.hisnkids.ui.theme.KidsPalette

/** Opens the offline library; the badge counts the saved videos. */
@Composable
fun OfflineLibraryFab(count: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FloatingActionButton(onClick = onClick, modifier = modifier, containerColor = KidsPalette.Grape) {
        BadgedBox(
            badge = { if (count > 0) Badge { Text("$count") } },
            content = offlineLibraryBadgeIcon,
        )
    }
}

/*
 * Renders one lazy-list row as a rounded card for the child profile at a given index in the list
 * held at construction. The card is highlighted when that profile's id equals the active id, and a
 * tap goes through a click object built from the selection callback and the profile.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.obbetra.hisnkids.kids.model.ChildProfile

internal class SwitchChildItem(private val items: List<ChildProfile>,
                               private val activeProfileId: Long?,
                               private val onSelectProfile: (Long) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this lookup throws.
        val profile = items[index]
        val selected = profile.id == activeProfileId

        // Clipping before clickable keeps the tap ripple inside the rounded corners; the click
        // object is remembered, so it is rebuilt only when the callback or profile changes.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .clickable(
                    onClick = remember(onSelectProfile, profile) { SwitchChildProfileClick(onSelectProfile, profile) }
                ),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (selected) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                }
            )
        ) {
            // The same selected flag drives both the card colour and the content.
            SwitchChildContent(profile = profile, selected = selected)
        }
    }
}

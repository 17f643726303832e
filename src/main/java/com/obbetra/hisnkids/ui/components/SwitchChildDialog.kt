package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbetra.hisnkids.kids.model.ChildProfile

/** "Who is watching now?": one [SwitchChildItem] row per profile; a tap passes the profile's id. */
@Composable
fun SwitchChildDialog(
    profiles: List<ChildProfile>,
    activeProfileId: Long?,
    onSelectProfile: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    val item = SwitchChildItem(profiles, activeProfileId, onSelectProfile)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = switchChildTitle,
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(profiles.size, key = { profiles[it].id }) { index -> item(this, index) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = switchChildCloseLabel) },
        dismissButton = switchChildEmptyContent,
    )
}

/** The click of one row: selects that row's profile by id. */
internal class SwitchChildProfileClick(
    private val onSelectProfile: (Long) -> Unit,
    private val profile: ChildProfile,
) : () -> Unit {
    override fun invoke() = onSelectProfile(profile.id)
}

/** Avatar and name of one profile; the active one is marked. */
@Composable
internal fun SwitchChildContent(profile: ChildProfile, selected: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChildAvatarView(avatarId = profile.avatar, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            profile.name + if (selected) " ✓" else "",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Bold,
        )
    }
}

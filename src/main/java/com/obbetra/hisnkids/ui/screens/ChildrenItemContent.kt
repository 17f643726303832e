/*
 * Draws one row of a lazy list of child profiles as a card showing the avatar, name, age with age
 * group, search permission and maximum clip length. The profile at the given index is compared by
 * id with the active profile. That comparison picks the card colour and decides whether an
 * activate button or an "active" label appears. Selecting and deleting go back to the caller
 * through the two callbacks. The delete button appears only while allProfiles holds more than one
 * profile.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.ui.components.ChildAvatarView

class ChildrenItemContent(
  private val items: List<ChildProfile>,
  private val activeProfile: ChildProfile?,
  private val onSelectProfile: Function1<ChildProfile, Unit>,
  private val allProfiles: List<ChildProfile>,
  private val onDeleteProfile: Function1<ChildProfile, Unit>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
      // The index must be a valid position in items, or the lookup throws
      // IndexOutOfBoundsException.
      val profile = items[index]
      // Matching is by id rather than object equality, so an updated copy of the active profile
      // still counts as active; with no active profile, no row is highlighted.
      val isActive = activeProfile != null && profile.id == activeProfile.id
      Card(
          modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(16.dp),
          colors =
              androidx.compose.material3.CardDefaults.cardColors(
                  containerColor =
                      if (isActive) MaterialTheme.colorScheme.primaryContainer
                      else MaterialTheme.colorScheme.surfaceVariant)) {
            Row(
                modifier = androidx.compose.ui.Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                  ChildAvatarView(profile.avatar, size = 48.dp)
                  Spacer(modifier = androidx.compose.ui.Modifier.width(12.dp))
                  // weight(1f) gives the text column all the width left after the avatar and the
                  // trailing controls, which pushes the button and delete icon to the row's end.
                  Column(
                      modifier = androidx.compose.ui.Modifier.weight(1.0f),
                      horizontalAlignment = Alignment.Start,
                      verticalArrangement = Arrangement.Top) {
                        Text(
                            text = profile.name,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold)
                        val age = profile.computedAge
                        val ageGroupName = profile.ageGroup.displayNameArabic
                        // Arabic age line: the computed age, a fixed "years" word, then the
                        // age-group name in parentheses, so age 7 reads as 7 years followed by the
                        // group name in brackets.
                        Text(
                            text =
                                "العمر: $age سنوات (" +
                                    ageGroupName +
                                    ")",
                            style = MaterialTheme.typography.bodySmall)
                        val searchStatus =
                            if (profile.searchEnabled) {
                              "مسموح"
                            } else {
                              "ممنوع"
                            }
                        // Second status line: search allowed or forbidden, then
                        // maximumVideoDurationMinutes with a minutes suffix, so a value of 10
                        // shows as 10 followed by the minute abbreviation.
                        Text(
                            text =
                                "البحث: $searchStatus • المقاطع: " +
                                    profile.maximumVideoDurationMinutes +
                                    " د",
                            style = MaterialTheme.typography.bodySmall)
                      }
                  // The active profile gets a plain "currently active" label instead of the
                  // activate button, so it cannot be activated again from here.
                  if (!isActive) {
                    OutlinedButton(
                        onClick = { onSelectProfile(profile) },
                        content = { Text("تفعيل") })
                  } else {
                    Text(
                        text = "النشط حالياً ✓",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold)
                  }
                  // The count comes from allProfiles, not items, so the delete icon is hidden
                  // whenever only one profile exists and the last profile cannot be deleted from
                  // this row.
                  if (allProfiles.size > 1) {
                    // contentDescription is null, so accessibility services get no spoken label
                    // for this icon.
                    IconButton(
                        onClick = { onDeleteProfile(profile) },
                        content = { Icon(Icons.Default.Delete, contentDescription = null) })
                  }
                }
          }
    }
}

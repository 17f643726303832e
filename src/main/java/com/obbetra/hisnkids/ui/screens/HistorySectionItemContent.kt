/*
 * Shows one watch-history entry as a clickable card in a lazy list. An instance acts as the
 * item-content lambda: it gets a row index and looks up that entry in its list. The card and its
 * trailing icon button both pass that entry to the same playback callback, and the shared date
 * format renders the entry's time.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import java.text.SimpleDateFormat
import java.util.Date

internal class HistorySectionItemContent(
  private val items: List<WatchHistoryEntry>,
  private val onPlayVideo: (WatchHistoryEntry) -> Unit,
  private val dateFormat: SimpleDateFormat,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie in 0 until items.size, or this throws; for example, index 2 of a
    // three-entry list gives the last entry.
    val entry = items[index]
    // Keyed on the entry and the callback, so recompositions reuse one click lambda until either
    // of them changes.
    val handleClick = remember(entry, onPlayVideo) { historyEntryClick(entry, onPlayVideo) }
    Card(
      onClick = handleClick,
      modifier = Modifier.fillMaxWidth(),
      colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
      historyCardContent(entry, onPlayVideo, dateFormat)
    }
  }
}

/** The click handler of one history row: plays that entry again. */
internal fun historyEntryClick(entry: WatchHistoryEntry, onPlayVideo: (WatchHistoryEntry) -> Unit): () -> Unit =
  { onPlayVideo(entry) }

/** One history row: title, channel and time watched, with the play icon. */
@Composable
internal fun historyCardContent(
  entry: WatchHistoryEntry,
  onPlayVideo: (WatchHistoryEntry) -> Unit,
  dateFormat: SimpleDateFormat,
) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1f gives the text column all the width left over after the icon button and the 12 dp
    // gap.
    Column(modifier = Modifier.weight(1f)) {
      Text(entry.videoTitle, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
      Text(entry.channelName, style = MaterialTheme.typography.bodySmall)
      // Date(Long) reads the timestamp as milliseconds since the epoch, and the supplied format
      // sets the pattern and time zone.
      Text(dateFormat.format(Date(entry.timestamp)), style = MaterialTheme.typography.bodySmall)
    }
    // Does the same as clicking the card, so both targets play this entry.
    androidx.compose.material3.IconButton(onClick = historyEntryClick(entry, onPlayVideo)) {
      ParentDashboardScreenLabels.playIcon()
    }
  }
}

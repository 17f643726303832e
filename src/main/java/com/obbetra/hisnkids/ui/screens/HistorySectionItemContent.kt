package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import java.text.SimpleDateFormat

/**
 * Adapts a list of history entries into an item content lambda that a lazy list calls with a row
 * index.
 */
private class HistorySectionItemContent(
  private val items: List<WatchHistoryEntry>,
  private val onPlayVideo: (WatchHistoryEntry) -> Unit,
  private val dateFormat: SimpleDateFormat,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Index must be within items; an out-of-range index throws, so the row count must match
    // items.size.
    val entry = items[index]
    // Keyed on entry and callback so the click handler is rebuilt only when either changes, not on
    // every recomposition.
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

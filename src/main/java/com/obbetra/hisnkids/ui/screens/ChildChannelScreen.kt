/*
 * Renders a child-facing channel page: a top bar with back, the channel title, a subscribe toggle
 * and a PIN-guarded button, above a spinner, an empty-state message or a paged video grid. All
 * data and actions come in as parameters, and the only state kept here is whether the PIN dialog
 * is open. Scrolling near the end of the grid calls onLoadMore, and when the caller grows videos
 * the check runs again. A correct PIN closes the dialog before onUnlock is called.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.ui.components.BubbleButton
import com.obbetra.hisnkids.ui.components.KidsBackdrop
import com.obbetra.hisnkids.ui.components.ParentPinDialog
import com.obbetra.hisnkids.ui.theme.KidsPalette

@Composable
fun ChildChannelScreen(
    channelName: String,
    videos: List<VideoSummary>,
    isLoading: Boolean,
    isLoadingMore: Boolean = false,
    isSubscribed: Boolean = false,
    watchedVideoIds: Set<String> = emptySet(),
    onSubscribeClick: () -> Unit = {},
    onUnlock: () -> Unit = {},
    checkPin: (String) -> Boolean = { false },
    lockoutMillis: Long = 0L,
    onLoadMore: () -> Unit = {},
    onBackClick: () -> Unit,
    onVideoSelected: (VideoSummary) -> Unit,
    modifier: Modifier = Modifier
) {
    // Local UI state only. The outlined button sets it true, and it goes back to false on dismiss
    // or after a correct PIN.
    var showPinDialog by remember { mutableStateOf(false) }

    KidsBackdrop(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BubbleButton(color = KidsPalette.Sun, onClick = onBackClick, content = ChildChannelScreenLabels.backIcon)
                Spacer(modifier = Modifier.width(10.dp))
                // The weight lets the title column take whatever width the buttons leave, so a
                // long channel name is cut off with an ellipsis instead of pushing the buttons off
                // screen.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        channelName,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                        color = MaterialTheme.colorScheme.onBackground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // شارة وضع الأطفال
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.primaryContainer,
                            content = ChildChannelScreenLabels.newestFirstLabel
                        )
                    }
                }
                Spacer(modifier = Modifier.width(6.dp))
                // The click is passed up unchanged in both states. The colour, icon and label only
                // reflect isSubscribed, so the caller decides what a click means and flips the
                // flag.
                Button(
                    onClick = onSubscribeClick,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (isSubscribed) KidsPalette.Teal else KidsPalette.Bubblegum),
                    contentPadding = PaddingValues(10.dp, 6.dp)
                ) {
                    androidx.compose.material3.Icon(
                        if (isSubscribed) Icons.Filled.Check else Icons.Filled.Add,
                        null, Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    androidx.compose.material3.Text(
                        if (isSubscribed) "متابَع ✓" else "+ متابعة",
                        fontSize = 12.sp, fontWeight = FontWeight.Bold
                    )
                }
                Spacer(modifier = Modifier.width(6.dp))
                // This button performs no action itself. It only opens the PIN dialog, so whatever
                // onUnlock does needs the parent PIN first.
                androidx.compose.material3.OutlinedButton(
                    onClick = { showPinDialog = true },
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    contentPadding = PaddingValues(8.dp, 6.dp),
                    content = ChildChannelScreenLabels.blockButtonContent
                )
            }

            // The spinner shows only while loading with nothing to display. A reload that already
            // has videos keeps the grid visible, and the empty message appears only once loading
            // has stopped.
            if (isLoading && videos.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (videos.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(
                        "لا توجد مقاطع مناسبة في هذه القناة",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                // The grid state is remembered inside this branch, so if videos becomes empty and
                // the branch leaves composition, the scroll position is lost.
                val gridState = androidx.compose.foundation.lazy.grid.rememberLazyGridState()
                // يُحمَّل المزيد عند الاقتراب من النهاية:
                val nearEnd by remember {
                    androidx.compose.runtime.derivedStateOf {
                        // If no item is visible yet, this uses 0. For example, with 30 items and
                        // index 24 visible last, 24 >= 30 - 6 is true. With fewer than 6 items the
                        // threshold is negative, so it is always near the end. totalItemsCount
                        // also counts the loading row while it is shown.
                        val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        last >= gridState.layoutInfo.totalItemsCount - 6
                    }
                }
                // Keying on videos.size as well as nearEnd makes the effect run again after each
                // page arrives. A short page that still leaves the user near the end asks for the
                // next one. If the size stays the same and nearEnd does not change, onLoadMore is
                // not called again.
                androidx.compose.runtime.LaunchedEffect(nearEnd, videos.size) {
                    if (nearEnd) onLoadMore()
                }
                // Adaptive cells fit as many columns of at least 160dp as the width allows, so the
                // column count changes with screen size and rotation.
                androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
                    columns = androidx.compose.foundation.lazy.grid.GridCells.Adaptive(160.dp),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Video ids are used as item keys and must be unique within the list, because
                    // the lazy grid rejects duplicate keys. The index is passed on for the card's
                    // staggered entrance.
                    itemsIndexed(
                        items = videos,
                        key = { _, video -> video.id }
                    ) { index, video ->
                        com.obbetra.hisnkids.ui.components.VideoCard(
                            video = video,
                            onClick = { onVideoSelected(video) },
                            staggerIndex = index,
                            isWatched = video.id in watchedVideoIds
                        )
                    }
                    // The loading row spans the full line, so it sits below the last row of cards
                    // rather than in a single cell.
                    if (isLoadingMore) {
                        item(span = { androidx.compose.foundation.lazy.grid.GridItemSpan(maxLineSpan) }, content = ChildChannelScreenLabels.loadingItem)
                    }
                }
            }
        }

        if (showPinDialog) {
            // onPinSubmitted returns the check result to the dialog. A wrong PIN leaves the dialog
            // open and reports false. With the default checkPin, every PIN is rejected.
            // lockoutMillis is passed through as the lockout-until timestamp, and its default is
            // 0.
            ParentPinDialog(
                onDismiss = { showPinDialog = false },
                onPinSubmitted = { pin ->
                    val isCorrect = checkPin(pin)
                    if (isCorrect) {
                        showPinDialog = false
                        onUnlock()
                    }
                    isCorrect
                },
                lockoutUntilTimestamp = lockoutMillis
            )
        }
    }
}

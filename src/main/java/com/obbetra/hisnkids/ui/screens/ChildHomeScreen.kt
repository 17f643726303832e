/*
 * Renders a child's home feed entirely from state passed in by the caller. An empty video list
 * shows either an error with a retry button or a bouncing loading placeholder. A non-empty list
 * shows a pull-to-refresh grid of video cards, optionally topped by a full-width strip of followed
 * channels and ended by a loading-more footer. Paging comes from a derived near-end flag, read
 * from the grid's layout info, that fires onLoadMore through an effect. Refresh and retry share
 * onRetry. The screen keeps only grid scroll state, so callers own the lists and flags and must
 * supply new values to change what is shown.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.FollowedChannel
import com.obbetra.hisnkids.ui.components.VideoCard
import com.obbetra.hisnkids.ui.theme.KidsPalette

/**
 * The opt-in is required because PullToRefreshBox is marked as an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChildHomeScreen(
    videos: List<VideoSummary>,
    isLoading: Boolean,
    errorMessage: String?,
    isLoadingMore: Boolean = false,
    followedChannels: List<FollowedChannel> = emptyList(),
    watchedVideoIds: Set<String> = emptySet(),
    onChannelClick: (channelId: String, channelName: String) -> Unit = { _, _ -> },
    onLoadMore: () -> Unit = {},
    onRetry: () -> Unit,
    onVideoSelected: (VideoSummary) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This branch returns before the grid state is remembered. If the list empties and later
    // refills, a fresh grid state is created and scrolling starts again at the top.
    // Pull-to-refresh and load-more are not available while the list is empty.
    if (videos.isEmpty()) {
        // The error view appears only when there is an error and loading has finished. An error
        // while isLoading is true, or a null error in either loading state, falls through to the
        // placeholder. This means an empty, error-free result keeps showing the loader.
        if (errorMessage != null && !isLoading) {
            Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        errorMessage,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Retry uses the same onRetry callback as the pull-to-refresh gesture on the
                    // grid below.
                    Button(onClick = onRetry) { Text("إعادة المحاولة") }
                }
            }
        } else {
            Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    BouncingEmoji("\uD83D\uDE80") // 🚀
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "جاري تحضير المقاطع الممتعة...",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
        // Returning here skips the paging effect, so onLoadMore is never called while the list is
        // empty.
        return
    }

    val gridState = rememberLazyGridState()
    // Wrapping the check in derivedStateOf means this composable is notified only when the boolean
    // flips, not on every scroll frame that changes the layout info.
    val nearEnd by remember {
        derivedStateOf {
            // The check counts every grid item, including the channel header and the loading
            // footer. For example, 20 videos plus the header give 21 items and a threshold of 15,
            // so the flag turns true once index 15 is visible. Before the first layout, both
            // values are 0, and 0 >= -6 holds. With five or fewer items the threshold is negative,
            // so the flag starts true and asks for more at once.
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= gridState.layoutInfo.totalItemsCount - 6
        }
    }
    // The effect is keyed on videos.size as well as nearEnd. After a page is appended while the
    // user stays near the end, it runs again and asks for the next page. If the size does not
    // change, a nearEnd that stays true does not repeat the call. This call does not check
    // isLoadingMore.
    LaunchedEffect(nearEnd, videos.size) { if (nearEnd) onLoadMore() }

    // The refresh indicator follows isLoading directly, so it also shows whenever the caller
    // reports loading with a non-empty list, not only after a pull.
    PullToRefreshBox(
        isRefreshing = isLoading,
        onRefresh = onRetry,
        modifier = modifier.fillMaxSize(),
    ) {
        // The adaptive cells fit as many columns of at least 160dp as the width allows. On a 360dp
        // screen, 336dp remain after padding, and (336 + 12) / (160 + 12) gives two columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 160.dp),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Followed channels strip (full-width header).
            if (followedChannels.isNotEmpty()) {
                // A span of maxLineSpan lets the header fill a whole row, whatever the column
                // count.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
                        Text(
                            "\uD83D\uDCFA قنواتك المفضلة",
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                            color = MaterialTheme.colorScheme.onBackground,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        // A horizontal lazy row can sit inside the vertical grid because the two
                        // scroll on different axes.
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // Channel ids serve as lazy keys, so they must be unique within the
                            // list, because a duplicate key makes the lazy layout throw.
                            items(followedChannels, key = { it.channelId }) { ch ->
                                val color = KidsPalette.forKey(ch.channelId)
                                Column(
                                    modifier = Modifier
                                        .width(72.dp)
                                        .clickable { onChannelClick(ch.channelId, ch.channelName) },
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // The tinted circle at 20% alpha shows behind the avatar and
                                    // is the whole background when no image is drawn.
                                    Box(
                                        modifier = Modifier
                                            .size(56.dp)
                                            .clip(CircleShape)
                                            .background(color.copy(alpha = .2f)),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // A blank avatar URL falls back to the channel name's
                                        // first character. An empty name yields an empty string,
                                        // which leaves just the tinted circle.
                                        if (ch.avatarUrl.isNotBlank()) {
                                            AsyncImage(
                                                model = ch.avatarUrl,
                                                contentDescription = ch.channelName,
                                                modifier = Modifier.size(56.dp).clip(CircleShape),
                                                contentScale = ContentScale.Crop,
                                            )
                                        } else {
                                            Text(
                                                ch.channelName.take(1),
                                                color = color,
                                                fontSize = 22.sp,
                                                fontWeight = FontWeight.Black,
                                            )
                                        }
                                    }
                                    Spacer(Modifier.height(4.dp))
                                    // The name is limited to one ellipsized line so that every
                                    // tile keeps the 72dp width and the same height.
                                    Text(
                                        ch.channelName,
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Video grid keyed by video id; the position is passed on to each card.
            itemsIndexed(videos, key = { _, v -> v.id }) { index, video ->
                VideoCard(
                    video = video,
                    onClick = { onVideoSelected(video) },
                    staggerIndex = index,
                    isWatched = watchedVideoIds.contains(video.id),
                )
            }
            // The footer is one more grid item, so it also raises the count that the near-end
            // check compares against.
            if (isLoadingMore) {
                item(span = { GridItemSpan(maxLineSpan) }) { LoadingMoreIndicator() }
            }
        }
    }
}

/** Bouncing emoji loader — playful and clearly "loading". */
@Composable
private fun BouncingEmoji(emoji: String) {
    // The infinite transition runs for as long as the placeholder stays composed and stops when it
    // leaves composition.
    val transition = rememberInfiniteTransition(label = "bounce")
    // The value moves from 0 to -26 over 500 ms and then reverses, giving a one-second bounce
    // cycle. Negative values lift the emoji upward.
    val y by transition.animateFloat(
        initialValue = 0f,
        targetValue = -26f,
        animationSpec = infiniteRepeatable(
            animation = tween(500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "bounceY",
    )
    // The offset moves only where the emoji is drawn, not its layout size, so the spacer and text
    // below stay still while it bounces.
    Text(emoji, fontSize = 64.sp, modifier = Modifier.offset(y = y.dp))
}

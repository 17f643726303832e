package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.OfflineVideo
import com.obbetra.hisnkids.ui.CurrentScreen
import com.obbetra.hisnkids.ui.MainViewModel
import com.obbetra.hisnkids.ui.components.BubbleButton
import com.obbetra.hisnkids.ui.components.KidsBackdrop
import com.obbetra.hisnkids.ui.theme.KidsPalette
import java.util.Locale
import com.obbetra.hisnkids.ui.screens.OfflineLibraryScreenLabels as Labels

@Composable
fun OfflineLibraryScreen(viewModel: MainViewModel) {
    val videos by viewModel.offlineVideos.collectAsState()
    val storageUsed by viewModel.totalStorageUsed.collectAsState()
    // The download waiting for the delete confirmation, if any.
    var toDelete by remember { mutableStateOf<OfflineVideo?>(null) }

    KidsBackdrop(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BubbleButton(
                    color = KidsPalette.Sun,
                    onClick = { viewModel.navigateTo(CurrentScreen.ChildMain) },
                    content = Labels.backIcon
                )
                Spacer(modifier = Modifier.width(10.dp))
                Column {
                    Text(
                        "📥 مقاطعي المحفوظة",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    Text(
                        String.format(Locale.US, "المساحة المستخدمة: %.1f ميجابايت", storageUsed / (1024.0 * 1024.0)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                }
            }
            if (videos.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(
                        "لا توجد مقاطع محفوظة بعد",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(videos, key = { it.videoId }) { video ->
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = MaterialTheme.colorScheme.surface,
                            modifier = Modifier.fillMaxWidth().clickable {
                                viewModel.selectVideo(
                                    VideoSummary(
                                        video.videoId, video.title, video.channelId, video.channelName,
                                        video.thumbnailUrl, video.durationSeconds
                                    )
                                )
                            }
                        ) {
                            Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                AsyncImage(
                                    model = video.thumbnailUrl,
                                    contentDescription = null,
                                    modifier = Modifier.size(96.dp, 54.dp).clip(RoundedCornerShape(10.dp))
                                        .background(KidsPalette.forKey(video.videoId)),
                                    contentScale = ContentScale.Crop
                                )
                                Spacer(modifier = Modifier.width(10.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(video.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        video.channelName + " · " + video.fileSizeFormatted,
                                        style = MaterialTheme.typography.bodySmall,
                                        maxLines = 1
                                    )
                                }
                                IconButton(onClick = { toDelete = video }, content = Labels.deleteIcon)
                            }
                        }
                    }
                }
            }
        }
    }

    toDelete?.let { video ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = Labels.deleteDialogTitle,
            text = { Text(video.title) },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.deleteOfflineVideo(video.videoId); toDelete = null },
                    content = Labels.deleteConfirmLabel
                )
            },
            dismissButton = { TextButton(onClick = { toDelete = null }, content = Labels.cancelLabel) }
        )
    }
}

/*
 * Downloads a video's chosen streams into app-private folders under offline/<videoId> and tracks
 * each video's progress in a StateFlow. It then records the video through the DAO and notes in
 * shared preferences whether the video matched the Toca Boca filter. startDownload runs on an IO
 * scope with a supervisor job, so a failed download leaves the others running.
 * getLocalStreamDetails turns a saved row back into StreamDetails that point at file URIs, and
 * deleteOfflineVideo removes the folder, the row and the preference entry. The library and
 * total-size flows mirror the DAO and start eagerly.
 */
package com.obbetra.hisnkids.playback

import android.content.Context
import android.net.Uri
import com.obbetra.hisnkids.data.OfflineVideoDao
import com.obbetra.hisnkids.extractor.model.AudioStreamRef
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoStreamRef
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.OfflineVideo
import com.obbetra.hisnkids.kids.policy.TocaBocaFilter
import com.obbetra.hisnkids.util.AppLog
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Videos kept for watching without a connection: downloads the chosen streams of a video into the
 * app's files with progress, records them in offline_videos, gives StreamDetails that play the
 * local files, and deletes file and row again.
 */
class OfflineVideoManager(
    private val context: Context,
    private val offlineVideoDao: OfflineVideoDao
) {
    private val TAG = "OfflineVideoManager"
    /**
     * SupervisorJob keeps one failing download from cancelling the scope and the other downloads.
     * Dispatchers.IO is used because download blocks on network and disk.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val httpClient = OkHttpClient()

    /** Ids of downloads whose stream details matched the Toca Boca filter when they were saved. */
    private val tocaBocaDownloads = context.getSharedPreferences("offline_toca_boca", Context.MODE_PRIVATE)

    /**
     * This flow starts eagerly, so its value stays current from construction. It holds emptyList
     * until the DAO first emits.
     */
    val allOfflineVideos: StateFlow<List<OfflineVideo>> = offlineVideoDao.getAllFlow()
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Bytes of all downloaded files together. */
    val totalStorageUsed: StateFlow<Long> = offlineVideoDao.getTotalSizeFlow()
        .map { it ?: 0L }
        .stateIn(scope, SharingStarted.Eagerly, 0L)

    /**
     * A video has an entry only while its download runs, and the finally block removes it.
     * Presence in this map is therefore what startDownload checks to refuse a second download of
     * the same id.
     */
    private val _downloadsInProgress = MutableStateFlow<Map<String, Float>>(emptyMap())

    /** Progress 0..1 of each running download, by video id. */
    val downloadsInProgress: StateFlow<Map<String, Float>> = _downloadsInProgress.asStateFlow()

    private fun folderOf(videoId: String) = File(context.filesDir, "offline/$videoId")

    /**
     * Downloads a progressive stream with its own audio, or else the video stream and the audio
     * stream the player would pick (Arabic first), then records the video.
     */
    fun startDownload(video: VideoSummary, streamDetails: StreamDetails) {
        // A call for a video whose id is still in the progress map is ignored.
        if (video.id in _downloadsInProgress.value) return
        _downloadsInProgress.update { it + (video.id to 0f) }
        scope.launch {
            val folder = folderOf(video.id)
            try {
                val videoStream = streamDetails.findBestProgressiveVideoStream()
                    ?: throw IOException("No video stream for ${video.id}")
                // A progressive stream carries its own audio, so a separate audio file is fetched
                // only when the chosen video stream is video-only.
                val audioStream = if (videoStream.isVideoOnly) {
                    streamDetails.findArabicAudioStream() ?: streamDetails.findBestAudioStream()
                } else {
                    null
                }
                folder.mkdirs()
                val parts = listOfNotNull(
                    videoStream.url to File(folder, "video"),
                    audioStream?.let { it.url to File(folder, "audio") }
                )
                // Progress is spread evenly over the files. With two parts, the audio file at half
                // done reports (1 + 0.5) / 2 = 0.75.
                parts.forEachIndexed { index, (url, file) ->
                    download(url, file) { fraction ->
                        _downloadsInProgress.update { it + (video.id to (index + fraction) / parts.size) }
                    }
                }
                // The filter runs on the stream details after the files are on disk. Its result is
                // kept in preferences beside the row, not in the row itself.
                if (TocaBocaFilter.isBlocked(streamDetails.title, streamDetails.tags, streamDetails.description, streamDetails.channelId)) {
                    tocaBocaDownloads.edit().putBoolean(video.id, true).apply()
                }
                offlineVideoDao.insert(
                    OfflineVideo(
                        videoId = video.id,
                        title = streamDetails.title,
                        channelName = streamDetails.channelName ?: video.channelName.orEmpty(),
                        channelId = streamDetails.channelId ?: video.channelId.orEmpty(),
                        thumbnailUrl = streamDetails.thumbnailUrl ?: video.thumbnailUrl.orEmpty(),
                        durationSeconds = streamDetails.durationSeconds,
                        localFilePath = File(folder, "video").absolutePath,
                        fileSizeBytes = parts.sumOf { it.second.length() }
                    )
                )
                AppLog.i(TAG, "downloaded ${video.id} (${parts.size} file(s))")
            } catch (e: Exception) {
                AppLog.e(TAG, "download of ${video.id} failed", e)
                // Any failure, including a missing video stream, deletes the partly written
                // folder. No row is inserted, because insert comes after all downloads.
                folder.deleteRecursively()
            } finally {
                _downloadsInProgress.update { it - video.id }
            }
        }
    }

    /**
     * Copies the body in 64 KiB chunks and blocks until done. Progress is reported only when the
     * server gives a positive content length. Without one, the shown progress stays at its
     * previous value until the part finishes.
     */
    private fun download(url: String, target: File, onProgress: (Float) -> Unit) {
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            val body = response.body ?: throw IOException("Empty body for $url")
            val length = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        if (length > 0) onProgress(done.toFloat() / length)
                    }
                }
            }
        }
    }

    suspend fun isDownloaded(videoId: String): Boolean = offlineVideoDao.isDownloaded(videoId)

    /** Whether the saved download's stream details matched the Toca Boca filter. */
    fun isTocaBocaDownload(videoId: String): Boolean = tocaBocaDownloads.getBoolean(videoId, false)

    /** StreamDetails whose streams are the downloaded files, or null when the video is not saved. */
    suspend fun getLocalStreamDetails(videoId: String): StreamDetails? {
        // Returns null when no row exists or when the video file is no longer on disk.
        val saved = offlineVideoDao.getById(videoId) ?: return null
        val videoFile = File(saved.localFilePath)
        if (!videoFile.exists()) return null
        // The audio file sits beside the video file in the same folder. Whether it exists decides
        // if the single video stream is marked video-only, so the player pairs the two.
        val audioFile = File(videoFile.parentFile, "audio").takeIf { it.exists() }
        val videoUrl = Uri.fromFile(videoFile).toString()
        return StreamDetails(
            videoId = saved.videoId,
            url = videoUrl,
            title = saved.title,
            channelId = saved.channelId,
            channelName = saved.channelName,
            thumbnailUrl = saved.thumbnailUrl,
            durationSeconds = saved.durationSeconds,
            category = "Offline",
            videoStreams = listOf(VideoStreamRef(videoUrl, "offline", "", isVideoOnly = audioFile != null)),
            audioStreams = listOfNotNull(audioFile?.let { AudioStreamRef(Uri.fromFile(it).toString(), 0, "") })
        )
    }

    /**
     * Deletes the folder first, then the row, then the preference flag. The later steps still run
     * when the folder is already gone.
     */
    suspend fun deleteOfflineVideo(videoId: String) {
        folderOf(videoId).deleteRecursively()
        offlineVideoDao.deleteById(videoId)
        tocaBocaDownloads.edit().remove(videoId).apply()
    }
}

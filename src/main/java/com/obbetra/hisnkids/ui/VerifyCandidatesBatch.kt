package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Checks every candidate against its stream metadata, running no more lookups at once than
 * [gate] allows.
 *
 *   • A cached stream is judged without fetching it again.
 *   • Otherwise the stream info is fetched with a 12-second timeout; allowed results are
 *     cached in [MainViewModel.streamCache], rejected ones are logged.
 *   • Items whose fetch failed because the video is unavailable are dropped; any other
 *     failure or a timeout keeps the item.
 */
internal class VerifyCandidatesBatch(
    private val videos: List<VideoSummary>,
    private val gate: Semaphore,
    private val model: MainViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Boolean> {
        // The returned list keeps the order of videos, so entry i is the verdict for videos[i].
        return videos.map { video ->
            scope.async {
                gate.withPermit {
                    // Warm-cache fast-path: re-use the already-fetched stream details without
                    // hitting the network again.
                    val cached = model.cachedStream(video.id)
                    // This exits only the withPermit block, so the permit is still released; cache
                    // hits also wait for a permit.
                    if (cached != null) return@withPermit model.verdictFor(video.id, cached).allowed

                    val result = withTimeoutOrNull(12_000L) {
                        model.videoRepository.getStreamInfo(video.id)
                    }
                    val details = result?.getOrNull()
                    if (details != null) {
                        val verdict = model.verdictFor(video.id, details)
                        if (verdict.allowed) {
                            // Only allowed details are stored, with the time they were stored, so
                            // a rejected video is fetched again on a later batch.
                            model.streamCache[video.id] = System.currentTimeMillis() to details
                        } else {
                            AppLog.i("HisnSafety", "rejected '${details.title.take(40)}': ${verdict.reason}")
                        }
                        verdict.allowed
                    } else if (model.isUnavailable(result?.exceptionOrNull())) {
                        AppLog.w(
                            "HisnVerify",
                            "dropping unplayable ${video.id}: ${result?.exceptionOrNull()?.message?.take(70)}"
                        )
                        false
                    } else {
                        // Any failure not judged unavailable keeps the item.
                        true
                    }
                }
            }
        }.awaitAll()
    }
}

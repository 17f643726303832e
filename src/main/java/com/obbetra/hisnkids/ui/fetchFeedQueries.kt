/*
 * Searches each query in its own coroutine on the given scope and awaits them all, returning one
 * list per query in input order.
 */
package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.util.AppLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Runs feed queries concurrently and returns raw result lists (possibly empty). */
internal suspend fun MainViewModel.fetchFeedQueries(
    scope: CoroutineScope,
    queries: List<String>,
): List<List<VideoSummary>> =
    queries
        .map { q ->
            scope.async {
                // Thrown errors are logged and turned into an empty list, so awaitAll still gets
                // one list per query.
                try {
                    videoRepository.searchVideos(q).getOrElse { emptyList() }
                } catch (e: Throwable) {
                    AppLog.w("HisnHome", "Query '$q' threw: ${e.message}")
                    emptyList()
                }
            }
        }.awaitAll()

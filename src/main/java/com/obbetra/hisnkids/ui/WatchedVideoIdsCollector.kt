/*
 * Adapts a collector of ID sets to accept ID lists, turning each list into a set with duplicates
 * removed.
 */
package com.obbetra.hisnkids.ui

import kotlinx.coroutines.flow.FlowCollector

class WatchedVideoIdsCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        collector.emit(value.toSet())
    }
}

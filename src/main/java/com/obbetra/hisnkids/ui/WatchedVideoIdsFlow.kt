/*
 * Presents a flow of ID lists as a flow of ID sets.
 */
package com.obbetra.hisnkids.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WatchedVideoIdsFlow(private val flow: Flow<List<String>>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collection starts a fresh collection of the wrapped flow and sends every emitted
        // list through the list-to-set adapter.
        flow.collect(WatchedVideoIdsCollector(collector))
    }
}

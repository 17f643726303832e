/*
 * Wraps an upstream HTTP data source so that googlevideo.com URLs carrying a clen query parameter
 * are fetched as a series of ranged requests of at most 2 MiB, while other URIs pass straight
 * through to one upstream. open records the spec and the byte range, openChunk opens a new
 * upstream for the next slice, and read advances position, opening the next chunk when one ends
 * and retrying a failed read once. Transfer listeners are collected first and attached to every
 * upstream created afterwards.
 */
package com.obbetra.hisnkids.playback

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

import java.io.IOException

class ChunkedHttpDataSource(private val upstreamFactory: DataSource.Factory) : DataSource {

    private val listeners = mutableListOf<TransferListener>()
    private var current: DataSource? = null
    private var spec: DataSpec? = null
    private var chunked = false
    private var position = 0L
    private var end = 0L
    /**
     * Position where a failed read was already retried; -1 means none yet.
     */
    private var retriedAt = -1L

    override fun addTransferListener(transferListener: TransferListener) {
        listeners += transferListener
    }

    private fun newUpstream(): DataSource =
        upstreamFactory.createDataSource().also { source ->
            listeners.forEach(source::addTransferListener)
        }

    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec
        val clen = dataSpec.uri.getQueryParameter("clen")?.toLongOrNull()
        // clen is required because it supplies the end of the range when the spec's length is
        // unset.
        chunked = dataSpec.uri.host?.endsWith("googlevideo.com") == true && clen != null
        if (!chunked) {
            val upstream = newUpstream()
            current = upstream
            return upstream.open(dataSpec)
        }
        position = dataSpec.position
        // end is exclusive: a spec at position 1,000 with length 500 ends at 1,500.
        end = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            dataSpec.position + dataSpec.length
        } else {
            clen!!
        }
        openChunk()
        // Reports the full remaining length, not just the first chunk's, so the caller sees one
        // continuous stream.
        return end - dataSpec.position
    }

    private fun openChunk() {
        val base = checkNotNull(spec)
        // Example: from 0 to an end of 5,000,000, the chunks are 2,097,152, 2,097,152 and 805,696
        // bytes.
        val chunkLength = minOf(CHUNK_BYTES, end - position)
        val chunkSpec = base.buildUpon()
            .setPosition(position)
            .setLength(chunkLength)
            .build()
        // Each source is stored before it opens, so close() releases it even when open throws.
        try {
            newUpstream().also { current = it }.open(chunkSpec)
        } catch (error: IOException) {
            // Retry once with a fresh connection, after closing the failed one.
            runCatching { current?.close() }
            // A second failure propagates to the caller.
            newUpstream().also { current = it }.open(chunkSpec)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (!chunked) return checkNotNull(current).read(buffer, offset, length)
        while (position < end) {
            val read = try {
                checkNotNull(current).read(buffer, offset, length)
            } catch (error: IOException) {
                // Retry once per position; a second failure at the same position is rethrown.
                if (retriedAt == position) throw error
                retriedAt = position
                runCatching { current?.close() }
                openChunk()
                continue
            }
            if (read != C.RESULT_END_OF_INPUT) {
                // The next chunk's start is taken from this position, so every byte returned must
                // be counted here.
                position += read
                return read
            }
            // Chunk exhausted - open the next one.
            checkNotNull(current).close()
            openChunk()
        }
        return C.RESULT_END_OF_INPUT
    }

    /**
     * Falls back to the requested URI when no upstream is open.
     */
    override fun getUri(): Uri? = current?.uri ?: spec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        current?.responseHeaders ?: emptyMap()

    override fun close() {
        try {
            current?.close()
        } finally {
            current = null
        }
    }

    class Factory(
        private val upstreamFactory: DataSource.Factory
    ) : DataSource.Factory {
        /**
         * Each source keeps its own position and listeners, so every call builds a new instance.
         */
        override fun createDataSource(): DataSource = ChunkedHttpDataSource(upstreamFactory)
    }

    companion object {
        // Bytes requested per upstream connection.
        private const val CHUNK_BYTES = 2L * 1024L * 1024L
    }
}

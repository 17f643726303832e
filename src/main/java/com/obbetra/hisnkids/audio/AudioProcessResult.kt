/*
 * Pairs a processing status with the number of bytes written.
 */
package com.obbetra.hisnkids.audio

data class AudioProcessResult(
    val status: AudioProcessStatus,
    val bytesWritten: Int
)

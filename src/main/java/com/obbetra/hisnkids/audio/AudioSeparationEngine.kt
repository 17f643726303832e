package com.obbetra.hisnkids.audio

import java.nio.ByteBuffer

/**
 * محرك معالجة وفصل الصوت
 * يدعم معالجة الإطارات الصوتية.
 */
interface AudioSeparationEngine {
    val supportedModes: Set<AudioProcessingMode>

    fun process(
        mode: AudioProcessingMode,
        inputPcm: ByteBuffer,
        outputPcm: ByteBuffer
    ): AudioProcessResult

    /**
     * Lets callers check a mode before process rather than depending on its result.
     */
    fun canProcess(mode: AudioProcessingMode): Boolean
    fun reset()
}

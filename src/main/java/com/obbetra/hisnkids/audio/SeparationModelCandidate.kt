package com.obbetra.hisnkids.audio

import ai.onnxruntime.OrtException

/**
 * A separation model that can be loaded, warmed up, run on audio chunks into a caller-supplied
 * output array, and released.
 */
interface SeparationModelCandidate {
    val name: String
    val framework: InferenceFramework
    val sampleRate: Int
    val expectedInputSampleCount: Int

    fun load()
    fun warmup()
    fun processChunk(inputAudio: FloatArray, outputAudio: FloatArray)

    /**
     * Declares ONNX Runtime's OrtException, so Java callers must catch or declare it.
     */
    @Throws(OrtException::class)
    fun release()
}

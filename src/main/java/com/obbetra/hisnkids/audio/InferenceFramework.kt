/*
 * Lists the inference runtimes that a separation model candidate can report.
 */
package com.obbetra.hisnkids.audio

enum class InferenceFramework {
    ONNX_RUNTIME, TFLITE, EXECUTORCH
}

/*
 * Holds the results AudioSeparationBenchmarkRunner measured for one candidate and renders them as
 * a text report.
 */
package com.obbetra.hisnkids.audio

/**
 * نتائج معايير أداء النموذج
 */
data class BenchmarkMetrics(
    val framework: InferenceFramework,
    val modelName: String,
    val chunkDurationMs: Double,
    val modelLoadTimeMs: Long,
    val warmupLatencyMs: Long,
    val avgInferenceLatencyMs: Double,
    val p95InferenceLatencyMs: Double,
    val maxInferenceLatencyMs: Double,
    val rtf: Double, // Real-Time Factor: e.g., 0.65 means it processes in 65% of time it takes to listen
    val peakMemoryMb: Double,
    val isRealTimeCapable: Boolean
) {
    /**
     * The verdict text comes from the stored isRealTimeCapable flag rather than from rtf.
     * String.format uses the default locale, so the decimal separator can differ between devices.
     */
    fun getSummary(): String {
        // trimIndent strips the shared indentation and the blank first and last lines.
        return """
            Framework: $framework | Model: $modelName
            Chunk Duration: ${String.format("%.1f", chunkDurationMs)} ms
            Model Load Time: $modelLoadTimeMs ms | Warm-up: ${warmupLatencyMs} ms
            Avg Inference: ${String.format("%.2f", avgInferenceLatencyMs)} ms (P95: ${String.format("%.2f", p95InferenceLatencyMs)} ms, Max: ${String.format("%.2f", maxInferenceLatencyMs)} ms)
            RTF: ${String.format("%.3f", rtf)} (${if (isRealTimeCapable) "REAL-TIME VIABLE" else "TOO SLOW FOR REAL-TIME"})
            Peak Memory: ${String.format("%.1f", peakMemoryMb)} MB
        """.trimIndent()
    }
}

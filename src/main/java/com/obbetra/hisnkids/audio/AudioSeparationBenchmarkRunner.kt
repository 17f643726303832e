package com.obbetra.hisnkids.audio

/**
 * المشغل الذي يقيس أداء نماذج فصل الصوت لضمان مطابقتها لقيود زمن الحقيقة (Real-Time) على الأجهزة المحمولة
 */
class AudioSeparationBenchmarkRunner {

    /**
     * قياس أداء النموذج المرشح في المعالجة المستمرة
     * @param candidate النموذج المراد اختباره
     * @param iterations عدد التكرارات لأخذ متوسط زمن الاستنتاج
     */
    fun runBenchmark(candidate: SeparationModelCandidate, iterations: Int = 30): BenchmarkMetrics {
        // 1. قياس الذاكرة الأولية والزمن لتحميل النموذج
        val runtime = Runtime.getRuntime()
        // Collects garbage first so the memory baseline excludes leftover allocations from earlier
        // work.
        System.gc()
        val beforeMemory = runtime.totalMemory() - runtime.freeMemory()

        val startLoad = System.currentTimeMillis()
        candidate.load()
        val loadTimeMs = System.currentTimeMillis() - startLoad

        // 2. قياس زمن الاحماء والتهيئة (Warm-up)
        val startWarmup = System.currentTimeMillis()
        try { candidate.warmup() } catch (e: Throwable) { candidate.release(); throw e }
        val warmUpTimeMs = System.currentTimeMillis() - startWarmup

        // 3. تجهيز حزمة اختبار صوتية (موجة جيبية لتقليد معالجة الصوت الفعلية)
        val inputSize = candidate.expectedInputSampleCount
        // A 0.5-amplitude sine keeps samples within [-0.5, 0.5]; period is about 126 samples (2π /
        // 0.05).
        val mockInput = FloatArray(inputSize) { i ->
            (kotlin.math.sin(i * 0.05) * 0.5).toFloat()
        }
        val mockOutput = FloatArray(inputSize)

        // 4. أخذ القياسات لقياس زمن الاستنتاج (Inference Latency)
        val latencies = DoubleArray(iterations)

        // Input is reused every pass, so processChunk must not depend on it changing; output is
        // overwritten each time.
        for (i in 0 until iterations) {
            val start = System.nanoTime()
            try { candidate.processChunk(mockInput, mockOutput) } catch (e: Throwable) { candidate.release(); throw e }
            val end = System.nanoTime()
            latencies[i] = (end - start) / 1_000_000.0 // تحويل إلى ميلي ثانية
        }

        // 5. قياس الذاكرة بعد الاستخدام (أقصى ذاكرة مستهلكة)
        val afterMemory = runtime.totalMemory() - runtime.freeMemory()
        // Heap can shrink through collection during the run, so the delta may be negative; it is
        // clamped to zero below.
        val deltaMemoryBytes = afterMemory - beforeMemory
        val peakMemoryMb = deltaMemoryBytes.coerceAtLeast(0L) / (1024.0 * 1024.0)

        // 6. استخراج الإحصائيات (متوسط، أعلى زمن P95، أقصى زمن، وحساب الـ RTF)
        latencies.sort()
        // With iterations of 0 the average is NaN and later indexing fails; at least one iteration
        // is required.
        val avgLatency = latencies.average()
        
        // حساب زمن الأداء P95 (النقطة التي تنقطع فيها 5% من عينات القياس)
        val p95Index = (iterations * 0.95).toInt().coerceIn(0, iterations - 1)
        val p95Latency = latencies[p95Index]
        val maxLatency = latencies.last()

        // For example 480 samples at 48000 Hz gives 10 ms per chunk.
        val chunkDurationMs = (inputSize.toDouble() / candidate.sampleRate) * 1000.0
        // A zero-length chunk yields RTF 1.0, which fails the 0.80 limit below.
        val rtf = if (chunkDurationMs > 0) avgLatency / chunkDurationMs else 1.0

        // Example: 6.5 ms average on a 10 ms chunk gives RTF 0.65, which passes.
        val isRealTimeCapable = rtf <= 0.80 // يجب أن لا يتجاوز استهلاك المعالج 80% من زمن الإطار لضمان عدم حدوث تقطع أو جلجلة صوتية

        // A warmup or processChunk that throws has already released the candidate above.
        candidate.release()

        return BenchmarkMetrics(
            framework = candidate.framework,
            modelName = candidate.name,
            chunkDurationMs = chunkDurationMs,
            modelLoadTimeMs = loadTimeMs,
            warmupLatencyMs = warmUpTimeMs,
            avgInferenceLatencyMs = avgLatency,
            p95InferenceLatencyMs = p95Latency,
            maxInferenceLatencyMs = maxLatency,
            rtf = rtf,
            peakMemoryMb = peakMemoryMb,
            isRealTimeCapable = isRealTimeCapable
        )
    }
}

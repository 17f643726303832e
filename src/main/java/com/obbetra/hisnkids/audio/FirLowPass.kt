/*
 * Low-pass filters audio in place with a Hamming-windowed sinc FIR filter whose taps are fixed at
 * construction. The coefficients are normalised to sum to 1, so DC passes at unit gain. process
 * carries the last taps-1 input samples in history, so consecutive blocks filter as one stream
 * until reset clears them.
 */
package com.obbetra.hisnkids.audio

class FirLowPass(
    sampleRate: Int,
    cutoffHz: Double,
    private val taps: Int = 63
) {
    private val coeffs = FloatArray(taps)
    private val history = FloatArray(taps - 1) { 0f }

    init {
        // fc is the cutoff as a fraction of the sample rate, so 4000 Hz at 16000 Hz gives 0.25.
        val fc = cutoffHz / sampleRate
        val center = (taps - 1) / 2.0
        val rawCoeffs = DoubleArray(taps)
        var sum = 0.0
        for (i in 0 until taps) {
            val x = i - center
            // At x = 0 the sinc value is its limit 2·fc, which avoids a division of 0 by 0.
            val sinc = if (x == 0.0) 2.0 * fc else Math.sin(2.0 * Math.PI * fc * x) / (Math.PI * x)
            val hamming = 0.54 - 0.46 * Math.cos(2.0 * Math.PI * i / (taps - 1))
            rawCoeffs[i] = sinc * hamming
            sum += rawCoeffs[i]
        }
        for (i in 0 until taps) {
            coeffs[i] = (rawCoeffs[i] / sum).toFloat()
        }
    }

    fun reset() {
        history.fill(0f)
    }

    fun process(data: FloatArray, count: Int = data.size) {
        if (count <= 0) return
        val combined = FloatArray(count + taps - 1)
        System.arraycopy(history, 0, combined, 0, taps - 1)
        System.arraycopy(data, 0, combined, taps - 1, count)

        for (i in 0 until count) {
            var sum = 0f
            for (j in 0 until taps) {
                // combined[i + taps - 1] is the current sample data[i], so j walks back through
                // older samples and reaches into history for the first taps-1 outputs.
                sum += coeffs[j] * combined[i + taps - 1 - j]
            }
            data[i] = sum
        }

        // Saves the last taps-1 inputs. When count < taps-1, part of the old history is carried
        // along.
        System.arraycopy(combined, count, history, 0, taps - 1)
    }
}

/*
 * Computes radix-2 discrete Fourier transforms in place for one fixed power-of-two size. The
 * constructor builds a bit-reversal permutation and half-period cosine and sine tables once. fft
 * reorders its arrays with the permutation, then runs butterfly passes of doubling length that
 * read those tables. rfft copies a real signal into fresh scratch arrays, calls fft and keeps bins
 * 0 to n/2 with their magnitudes. irfft rebuilds the conjugate-symmetric upper half from those
 * bins and calls ifft, which conjugates, reuses fft and scales by 1/n.
 */
package com.obbetra.hisnkids.audio

class FastFourierTransform(val n: Int = 512) {
    private val bits: Int
    private val bitRev: IntArray
    private val cosTable: FloatArray
    private val sinTable: FloatArray

    init {
        // The power-of-two test clears the lowest set bit, so 512 and 511 gives 0, while 384 and
        // 383 gives 256 and is rejected.
        require(n > 0 && (n and (n - 1)) == 0) { "FFT size n must be a power of 2, got $n" }
        // bits is log2(n): for n = 512 there are 22 leading zeros, so bits is 9.
        bits = 31 - Integer.numberOfLeadingZeros(n)
        
        bitRev = IntArray(n)
        for (i in 0 until n) {
            var x = i
            var y = 0
            for (j in 0 until bits) {
                // Moves the low bits of i into y in reverse order, so with bits = 3, i = 1 (001)
                // becomes 4 (100).
                y = (y shl 1) or (x and 1)
                x = x shr 1
            }
            bitRev[i] = y
        }

        cosTable = FloatArray(n / 2)
        for (i in 0 until n / 2) {
            // Only angles below pi are stored, because a butterfly index kIdx * (n / len) is
            // always below n/2.
            val angle = 2.0 * Math.PI * i / n
            cosTable[i] = Math.cos(angle).toFloat()
        }
        sinTable = FloatArray(n / 2)
        for (i in 0 until n / 2) {
            val angle = 2.0 * Math.PI * i / n
            sinTable[i] = Math.sin(angle).toFloat()
        }
    }

    fun rfft(timeInput: FloatArray, outReal: FloatArray, outImag: FloatArray, outMag: FloatArray) {
        require(timeInput.size == n) { "timeInput must be size $n" }
        require(outReal.size >= n / 2 + 1)
        require(outImag.size >= n / 2 + 1)
        require(outMag.size >= n / 2 + 1)

        val real = FloatArray(n)
        for (i in 0 until n) {
            real[i] = timeInput[i]
        }
        val imag = FloatArray(n)
        fft(real, imag)

        // For real input the bins above n/2 mirror the lower ones as conjugates, so only n/2 + 1
        // values are written, ending at the Nyquist bin.
        for (k in 0..n / 2) {
            val r = real[k]
            val i = imag[k]
            outReal[k] = r
            outImag[k] = i
            outMag[k] = Math.sqrt((r * r + i * i).toDouble()).toFloat()
        }
    }

    fun irfft(inReal: FloatArray, inImag: FloatArray, outTime: FloatArray) {
        require(inReal.size >= n / 2 + 1)
        require(inImag.size >= n / 2 + 1)
        require(outTime.size >= n)

        val real = FloatArray(n)
        val imag = FloatArray(n)
        for (k in 0..n / 2) {
            real[k] = inReal[k]
            imag[k] = inImag[k]
        }
        // Fills bins n-1 down to n/2+1 with conjugates of bins 1 to n/2-1. Bins 0 and n/2 have no
        // mirror and keep their given imaginary parts.
        for (k in 1 until n / 2) {
            real[n - k] = inReal[k]
            imag[n - k] = -inImag[k]
        }

        ifft(real, imag)
        for (i in 0 until n) {
            outTime[i] = real[i]
        }
    }

    fun fft(real: FloatArray, imag: FloatArray) {
        for (i in 0 until n) {
            val j = bitRev[i]
            // Swapping only when i < j exchanges each pair once; a second swap at index j would
            // undo the first.
            if (i < j) {
                var temp = real[i]
                real[i] = real[j]
                real[j] = temp
                temp = imag[i]
                imag[i] = imag[j]
                imag[j] = temp
            }
        }

        var len = 2
        while (len <= n) {
            val halfLen = len / 2
            // step scales the table index to this pass length, so len = 4 with n = 512 gives step
            // 128 and picks angles 0 and pi/2.
            val step = n / len
            for (blockStart in 0 until n step len) {
                for (kIdx in 0 until halfLen) {
                    val twiddleIdx = kIdx * step
                    val cosVal = cosTable[twiddleIdx]
                    val sinVal = sinTable[twiddleIdx]

                    val idx1 = blockStart + kIdx
                    val idx2 = blockStart + kIdx + halfLen
                    
                    // Multiplies the odd element by cos - i·sin, which is the forward twiddle
                    // e^(-i·angle).
                    val tReal = real[idx2] * cosVal + imag[idx2] * sinVal
                    val tImag = imag[idx2] * cosVal - real[idx2] * sinVal
                    
                    real[idx2] = real[idx1] - tReal
                    imag[idx2] = imag[idx1] - tImag
                    real[idx1] = real[idx1] + tReal
                    imag[idx1] = imag[idx1] + tImag
                }
            }
            len = len shl 1
        }
    }

    fun ifft(real: FloatArray, imag: FloatArray) {
        for (i in 0 until n) {
            // Uses ifft(x) = conj(fft(conj(x))) / n; the negation in the scaling loop below undoes
            // this conjugation.
            imag[i] = -imag[i]
        }
        fft(real, imag)
        val scale = 1.0f / n
        for (i in 0 until n) {
            real[i] = real[i] * scale
            imag[i] = -imag[i] * scale
        }
    }
}

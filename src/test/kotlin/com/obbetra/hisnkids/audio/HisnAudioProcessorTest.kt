/*
 * Drives HisnAudioProcessor as a Media3 AudioProcessor: 16 kHz mono 16-bit in REDUCE_MUSIC mode,
 * DTLN engines built from IdentityDtlnModels, and 4096-byte chunks. Output is read after each
 * queueInput, and nonzero samples mark audio from the earlier 8192-valued chunks, since later
 * chunks are silent. One test checks that a worker given a backlog before its engine exists emits
 * only the newest two chunks. The other checks that a flush after READY discards already processed
 * audio.
 */
package com.obbetra.hisnkids.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HisnAudioProcessorTest {

    /**
     * 2048 samples of 2 bytes fill the 4096 bytes, all with the same value. flip readies the
     * buffer for reading.
     */
    private fun chunk(value: Short) = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN).also { b ->
        repeat(2048) { b.putShort(value) }
        b.flip()
    }

    @Test
    fun workerThatFellBehindKeepsOnlyTheNewestTwoChunks() {
        val processor = HisnAudioProcessor(null)
        processor.mode = AudioProcessingMode.REDUCE_MUSIC
        processor.configure(AudioProcessor.AudioFormat(16000, 1, C.ENCODING_PCM_16BIT))
        // Media3 applies a new format only on flush, so configure must be followed by flush before
        // queueing input.
        processor.flush()
        // With no engine the worker waits, so ten chunks pile up in its queue.
        repeat(10) { processor.queueInput(chunk(8192)) }
        // The engine is loaded before being handed over, and only then can the worker drain the
        // backlog.
        processor.dtlnEngine = DtlnAudioSeparationEngine(IdentityDtlnModels.model1, IdentityDtlnModels.model2).also { it.load() }

        var heard = 0
        // Forty rounds of about 20 ms give the worker time. The silent chunk fed in each round
        // keeps output flowing.
        repeat(40) {
            Thread.sleep(20)
            processor.queueInput(chunk(0))
            val out = processor.output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            while (out.hasRemaining()) if (out.get().toInt() != 0) heard++
        }
        assertEquals(AudioPreparationState.READY, processor.preparationState.value)
        // 2 chunks x 2048 samples are nonzero. The other eight backlogged chunks never reach the
        // output.
        assertEquals(2 * 2048, heard)
    }

    @Test
    fun aSeekDropsTheProcessedAudioQueuedBeforeIt() {
        val processor = HisnAudioProcessor(DtlnAudioSeparationEngine(IdentityDtlnModels.model1, IdentityDtlnModels.model2).also { it.load() })
        processor.mode = AudioProcessingMode.REDUCE_MUSIC
        processor.configure(AudioProcessor.AudioFormat(16000, 1, C.ENCODING_PCM_16BIT))
        processor.flush()
        repeat(2) { processor.queueInput(chunk(8192)) }
        // Polls for up to 250 x 20 ms = 5 s for READY.
        repeat(250) { if (processor.preparationState.value != AudioPreparationState.READY) Thread.sleep(20) }
        assertEquals(AudioPreparationState.READY, processor.preparationState.value)

        // The player flushes its audio processors when it seeks.
        processor.flush()
        processor.queueInput(chunk(0))
        val out = processor.output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // A single nonzero sample would be pre-flush audio leaking out after the seek.
        assertTrue((0 until out.remaining()).all { out.get(it).toInt() == 0 })
    }
}

package com.obbetra.hisnkids.audio

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * DTLN (Dual-Signal Transformation LSTM Network) speech enhancement engine implementation.
 *
 * Audio enhancement using sequential hop streaming
 * with STFT/ISTFT block reconstruction and overlap-add.
 */
class DtlnAudioSeparationEngine(
    private val model1Bytes: ByteArray? = null,
    private val model2Bytes: ByteArray? = null,
    private val model1Path: String? = null,
    private val model2Path: String? = null
) : AudioSeparationEngine, SeparationModelCandidate {

    private var isLoaded: Boolean = false

    override val name: String = "DTLN-ONNX-Mobile"
    override val framework: InferenceFramework = InferenceFramework.ONNX_RUNTIME
    override val expectedInputSampleCount: Int = 128 // Hop size strictly 128 samples
    override val sampleRate: Int = 16000 // 16 kHz mono

    override val supportedModes: Set<AudioProcessingMode> = setOf(
        AudioProcessingMode.ORIGINAL,
        AudioProcessingMode.TEST_GAIN,
        AudioProcessingMode.MUTE,
        AudioProcessingMode.VOICE_ONLY,
        AudioProcessingMode.REDUCE_MUSIC
    )

    private var ortEnv: OrtEnvironment? = null
    private var session1: OrtSession? = null
    private var session2: OrtSession? = null

    // FFT processor for fixed frame size 512
    private val fft = FastFourierTransform(512)

    // Default DTLN real-time input names, replaced by the sessions' own names on load
    // session1 inputs: 'input_2' (rfft_mag_shape: [1, 1, 257]), 'input_3' (S_in_1: [1, 2, 128, 2])
    // session2 inputs: 'input_4' (block shape: [1, 1, 512]), 'input_5' (S_in_2: [1, 2, 128, 2])
    private var inputName1_mag: String = "input_2"
    private var inputName1_states: String = "input_3"
    private var inputName2_block: String = "input_4"
    private var inputName2_states: String = "input_5"

    // Internal streaming buffers
    private val inBuffer = FloatArray(512) // Holds current and past 3 hops (384 samples) shifted by 128
    private val outBuffer = FloatArray(512) // Overlap-add buffer (384 shifted by 128 + 128 zeroed)
    private val states1 = FloatArray(512) // Recurrent state tensor of shape [1, 2, 128, 2]
    private val states2 = FloatArray(512) // Recurrent state tensor of shape [1, 2, 128, 2]
    
    // Reused magnitude, spectrum, mask and block buffers
    private val rfftReal = FloatArray(257)
    private val rfftImag = FloatArray(257)
    private val rfftMag = FloatArray(257)
    private val maskArray = FloatArray(257)
    private val estimatedBlock = FloatArray(512)
    private val outBlockArray = FloatArray(512)

    override fun canProcess(mode: AudioProcessingMode): Boolean {
        return supportedModes.contains(mode)
    }

    /**
     * Instantiates/loads the ONNX models into the ONNX Runtime environment.
     */
    @Synchronized
    override fun load() {
        if (isLoaded) return
        val env = OrtEnvironment.getEnvironment()
        ortEnv = env

        val sessionOptions = OrtSession.SessionOptions().apply {
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            // Limit intra-op parallelism to 2 threads
            setIntraOpNumThreads(2)
        }

        session1 = if (model1Bytes != null) {
            env.createSession(model1Bytes, sessionOptions)
        } else {
            val path = model1Path ?: throw IllegalArgumentException("Neither model1Bytes nor model1Path was provided")
            env.createSession(path, sessionOptions)
        }

        session2 = if (model2Bytes != null) {
            env.createSession(model2Bytes, sessionOptions)
        } else {
            val path = model2Path ?: throw IllegalArgumentException("Neither model2Bytes nor model2Path was provided")
            env.createSession(path, sessionOptions)
        }
        // The sessions keep their own copy of the options.
        sessionOptions.close()

        // Resolve the input names reported by the models
        val s1Inputs = session1!!.inputNames.toList()
        // If a model has fewer than two inputs, the default names are kept.
        if (s1Inputs.size >= 2) {
            inputName1_mag = s1Inputs[0]
            inputName1_states = s1Inputs[1]
        }

        val s2Inputs = session2!!.inputNames.toList()
        if (s2Inputs.size >= 2) {
            inputName2_block = s2Inputs[0]
            inputName2_states = s2Inputs[1]
        }

        // load calls reset so a reload starts from zeroed buffers and states.
        reset() // initializes all streaming buffers and states to zeros
        isLoaded = true
    }

    /**
     * Runs one silent hop through both sessions, then clears the streaming state.
     */
    override fun warmup() {
        if (!isLoaded) load()
        val silentHop = FloatArray(128)
        val outHop = FloatArray(128)
        // The first run of each session pays its setup cost here instead of on the first real hop;
        // the reset then wipes the state the silent hop left behind.
        processHop(silentHop, outHop)
        reset()
    }

    override fun processChunk(inputAudio: FloatArray, outputAudio: FloatArray) {
        if (!isLoaded) load()
        require(inputAudio.size >= expectedInputSampleCount) { "Input must have at least $expectedInputSampleCount samples" }
        require(outputAudio.size >= expectedInputSampleCount) { "Output must have at least $expectedInputSampleCount samples" }
        
        processHop(inputAudio, outputAudio)
    }

    /**
     * Processes exactly 128 new input samples (8ms at 16kHz) and writes exactly 128 output enhanced samples.
     * Updates internal LSTM tensor states sequentially.
     */
    fun processHop(inputHop: FloatArray, outputHop: FloatArray) {
        // These checks fail when processHop is called before load or after release.
        val env = ortEnv ?: throw IllegalStateException("OrtEnvironment is not initialized")
        val session1Local = session1 ?: throw IllegalStateException("Session 1 is not initialized")
        val session2Local = session2 ?: throw IllegalStateException("Session 2 is not initialized")

        // Step 1: Update moving analysis window buffer (shift left by 128, copy new 128 samples)
        System.arraycopy(inBuffer, 128, inBuffer, 0, 384)
        // Only the first 128 values of inputHop are read; more samples in the array are ignored.
        System.arraycopy(inputHop, 0, inBuffer, 384, 128)

        // Step 2: Perform FFT of last 512 samples to get magnitude features
        fft.rfft(inBuffer, rfftReal, rfftImag, rfftMag)

        // Step 3: Run Session 1 to estimate separation mask
        // Input 1: rfft_mag (shape [1, 1, 257])
        val tensorMag = OnnxTensor.createTensor(env, FloatBuffer.wrap(rfftMag), longArrayOf(1, 1, 257))
        // Input 2: S_in_1 recurrent states (shape [1, 2, 128, 2], zeroed after reset)
        val tensorS1 = OnnxTensor.createTensor(env, FloatBuffer.wrap(states1), longArrayOf(1, 2, 128, 2))
        // Inputs are keyed by the names resolved in load, so a model with other input names still
        // works if it lists magnitude first and state second.
        val run1Result = session1Local.run(mapOf(inputName1_mag to tensorMag, inputName1_states to tensorS1))
        
        // Output 1: Mask array [1, 257], Output 2: Updated states S_out_1 [1, 2, 128, 2]
        val outMaskTensor = run1Result[0] as OnnxTensor
        outMaskTensor.floatBuffer.get(maskArray)
        val outS1Tensor = run1Result[1] as OnnxTensor
        outS1Tensor.floatBuffer.get(states1)
        // Results and input tensors hold native memory and are closed on every hop; if a run
        // throws, they are not closed.
        run1Result.close()
        tensorMag.close()
        tensorS1.close()

        // Step 4: Reconstruct spectral block using mask
        for (k in 0 until 257) {
            // The mask scales real and imaginary parts alike, changing each bin's magnitude and
            // keeping its phase.
            rfftReal[k] *= maskArray[k]
            rfftImag[k] *= maskArray[k]
        }
        fft.irfft(rfftReal, rfftImag, estimatedBlock)

        // Step 5: Run Session 2 on the estimated time-domain block
        // Input 1: enhanced block (shape [1, 1, 512])
        val tensorBlock = OnnxTensor.createTensor(env, FloatBuffer.wrap(estimatedBlock), longArrayOf(1, 1, 512))
        // Input 2: S_in_2 recurrent states (shape [1, 2, 128, 2], persisted)
        val tensorS2 = OnnxTensor.createTensor(env, FloatBuffer.wrap(states2), longArrayOf(1, 2, 128, 2))
        val run2Result = session2Local.run(mapOf(inputName2_block to tensorBlock, inputName2_states to tensorS2))

        // Output 1: Final Block [1, 1, 512], Output 2: Updated states S_out_2 [1, 2, 128, 2]
        val refinedBlockTensor = run2Result[0] as OnnxTensor
        // Only 512 values are read, so the model's block output must hold at least that many.
        refinedBlockTensor.floatBuffer.get(outBlockArray)
        val outS2Tensor = run2Result[1] as OnnxTensor
        outS2Tensor.floatBuffer.get(states2)
        run2Result.close()
        tensorBlock.close()
        tensorS2.close()

        // Step 6: Perform overlap-add reconstruction (shift left by 128, zero new 128, add all)
        System.arraycopy(outBuffer, 128, outBuffer, 0, 384)
        // The newest 128 slots were already shifted to the left, so they are cleared before the
        // new block is added.
        for (i in 384 until 512) outBuffer[i] = 0f
        for (i in 0 until 512) outBuffer[i] += outBlockArray[i]

        // Step 7: Copy out exactly 128 samples with hard range clipping [-1.0, 1.0]
        for (i in 0 until 128) {
            // Only the oldest 128 samples are finished (no later block will add to them); clipping
            // affects the output but not the stored overlap-add sum.
            outputHop[i] = outBuffer[i].coerceIn(-1f, 1f)
        }
    }

    /**
     * Processes a full continuous floating-point track offline.
     */
    fun processFullTrack(inputSamples: FloatArray): FloatArray {
        if (!isLoaded) load()
        // Clearing state first means each track starts fresh, without leftovers from a stream or
        // an earlier track.
        reset() // start from zeroed streaming state
        
        val totalSamples = inputSamples.size
        // Number of hops, leaving out the last 384 samples
        val hopCount = (totalSamples - 384) / 128
        val outputSamples = FloatArray(totalSamples)
        
        val hopBufferIn = FloatArray(128)
        val hopBufferOut = FloatArray(128)
        
        for (h in 0 until hopCount) {
            val startOffset = h * 128
            System.arraycopy(inputSamples, startOffset, hopBufferIn, 0, 128)
            processHop(hopBufferIn, hopBufferOut)
            // Output is not shifted to make up for the 384-sample delay of the overlap-add, so
            // each output hop comes from earlier input.
            System.arraycopy(hopBufferOut, 0, outputSamples, startOffset, 128)
        }
        
        return outputSamples
    }

    override fun process(
        mode: AudioProcessingMode,
        inputPcm: ByteBuffer,
        outputPcm: ByteBuffer
    ): AudioProcessResult {
        when (mode) {
            AudioProcessingMode.ORIGINAL -> {
                val bytesProcessed = inputPcm.remaining()
                outputPcm.put(inputPcm)
                return AudioProcessResult(AudioProcessStatus.Passthrough, bytesProcessed)
            }
            AudioProcessingMode.TEST_GAIN -> {
                val bytesProcessed = inputPcm.remaining()
                inputPcm.order(ByteOrder.LITTLE_ENDIAN)
                outputPcm.order(ByteOrder.LITTLE_ENDIAN)
                val inShortBuffer = inputPcm.asShortBuffer()
                val count = inShortBuffer.remaining()
                for (i in 0 until count) {
                    val sampleFloat = inShortBuffer.get().toFloat()
                    val clippedSample = (sampleFloat * 0.5f).toInt().coerceIn(-32768, 32767)
                    outputPcm.putShort(clippedSample.toShort())
                }
                inputPcm.position(inputPcm.limit())
                return AudioProcessResult(AudioProcessStatus.Success, bytesProcessed)
            }
            AudioProcessingMode.MUTE -> {
                val bytesProcessed = inputPcm.remaining()
                val mutedBytes = ByteArray(bytesProcessed)
                outputPcm.put(mutedBytes)
                inputPcm.position(inputPcm.limit())
                return AudioProcessResult(AudioProcessStatus.Success, bytesProcessed)
            }
            // Model modes run through processChunk and processFullTrack on float samples, not
            // through this byte path.
            AudioProcessingMode.REDUCE_MUSIC, AudioProcessingMode.VOICE_ONLY -> {
                // Not handled on the PCM path: reports success without consuming input
                return AudioProcessResult(AudioProcessStatus.Success, 0)
            }
        }
    }

    @Synchronized
    override fun reset() {
        inBuffer.fill(0f)
        outBuffer.fill(0f)
        states1.fill(0f)
        states2.fill(0f)
    }

    /**
     * Tensors were already closed after each hop, so only the sessions need closing here; the
     * shared environment is only dropped, and load can build everything again.
     */
    @Synchronized
    @Throws(OrtException::class)
    override fun release() {
        session1?.close()
        session2?.close()
        session1 = null
        session2 = null
        ortEnv = null
        isLoaded = false
    }
}

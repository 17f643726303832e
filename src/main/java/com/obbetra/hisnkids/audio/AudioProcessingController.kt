/*
 * Keeps the selected processing mode as observable state and passes each change made through
 * setMode on to the HisnAudioProcessor, along with a status text for display. Diagnostics and
 * preparation state come straight from that processor. The init block copies the starting
 * REDUCE_MUSIC mode into the processor, so the two agree from the start.
 */
package com.obbetra.hisnkids.audio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * وحدة التحكم والواجهة الرئيسية لإدارة معالجة الصوت في مشغل Hisn Kids
 */
class AudioProcessingController(
    val engine: AudioSeparationEngine = DefaultAudioSeparationEngine(),
    val hisnAudioProcessor: HisnAudioProcessor = HisnAudioProcessor()
) {
    private val _activeMode = MutableStateFlow(AudioProcessingMode.REDUCE_MUSIC)
    val activeMode: StateFlow<AudioProcessingMode> = _activeMode.asStateFlow()

    /**
     * Starts equal to the REDUCE_MUSIC text in setMode, so it matches the default mode before any
     * call.
     */
    private val _statusMessage = MutableStateFlow("تنقية الصوت نشطة (DTLN Background Reduction)")
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    val pcmDiagnostics = hisnAudioProcessor.diagnostics
    val preparationState = hisnAudioProcessor.preparationState

    init {
        hisnAudioProcessor.mode = _activeMode.value
    }

    /**
     * تغيير وضع المعالجة وتحديث الحالة
     */
    fun setMode(mode: AudioProcessingMode): Boolean {
        _activeMode.value = mode
        hisnAudioProcessor.mode = mode
        
        // This when is an expression over all five modes, so a mode added to AudioProcessingMode
        // will not compile until it gets a message here.
        _statusMessage.value = when (mode) {
            AudioProcessingMode.ORIGINAL -> "الصوت الأصلي نشط (Diagnostic Pass-through)"
            AudioProcessingMode.TEST_GAIN -> "نمط اختبار الكسب نشط (50% PCM Gain)"
            AudioProcessingMode.MUTE -> "كتم الصوت نشط رقمياً (PCM Zeroing)"
            AudioProcessingMode.REDUCE_MUSIC -> "تنقية الصوت نشطة (DTLN Background Reduction)"
            AudioProcessingMode.VOICE_ONLY -> "عزل الصوت البشري (Phase 9 Future Model)"
        }
        
        return true
    }

    /**
     * إعادة محاولة معالجة الصوت
     */
    fun retryProcessing() {
        hisnAudioProcessor.retryAudioProcessing()
    }

    /**
     * محاكاة زمن المعالجة (لأغراض الاختبار)
     */
    fun setSimulatedDelay(delayMs: Long) {
        hisnAudioProcessor.simulatedDelayMs = delayMs
    }

    /**
     * Reads the controller's own flow, so it reflects only modes set through setMode, not ones
     * assigned on the processor directly.
     */
    fun isMuted(): Boolean {
        return _activeMode.value == AudioProcessingMode.MUTE
    }
}

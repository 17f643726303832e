package com.obbetra.hisnkids.audio

/**
 * يعرف أوضاع معالجة الصوت المختلفة المدعومة في مشغل Hisn Kids
 */
enum class AudioProcessingMode {
    /**
     * Order matters to anything using ordinal; append new modes at the end.
     */
    ORIGINAL,
    TEST_GAIN,
    MUTE,
    REDUCE_MUSIC,
    VOICE_ONLY
}

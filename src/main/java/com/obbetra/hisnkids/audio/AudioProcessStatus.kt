package com.obbetra.hisnkids.audio

/**
 * حالة معالجة الصوت
 */
sealed class AudioProcessStatus {
    /** تم معالجة الإطار بنجاح */
    object Success : AudioProcessStatus()

    /** توجيه البيانات كما هي (Passthrough) لعدم دعم النموذج حالياً بدون تشويه */
    object Passthrough : AudioProcessStatus()

    /** حدث خطأ أثناء المعالجة */
    data class Error(val throwable: Throwable) : AudioProcessStatus()

    /** النموذج غير مستعد أو غير محمل في الذاكرة */
    data class NotReady(val reason: String) : AudioProcessStatus()

    /** الوضع غير مدعوم حالياً */
    data class Unsupported(val mode: com.obbetra.hisnkids.audio.AudioProcessingMode) : AudioProcessStatus()
}

package com.obbetra.hisnkids.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.backup.CloudBackupManager
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.AgeGroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Both managers are passed in rather than built here, so tests can supply their own.
 */
class MainViewModel(
    val modeManager: KidsModeManager,
    val cloudBackupManager: CloudBackupManager
) : ViewModel() {

    /**
     * Starts false; only the read-only StateFlow is exposed, so just this view model can change
     * it.
     */
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * The callback runs on the coroutine launched in viewModelScope, so it is dropped if the view
     * model is cleared before the restore finishes.
     */
    fun restoreFromCloud(email: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val result = cloudBackupManager.restoreFromCloud(email)
            // On success the mode manager reloads its state before the caller is told, so a caller
            // reacting to true sees the restored data; the Arabic text is used only when the
            // result carries no message.
            result.fold(
                onSuccess = {
                    modeManager.loadInitialState()
                    onResult(true, it.message ?: "تمت استعادة البيانات بنجاح")
                },
                onFailure = { onResult(false, it.message ?: "فشل استعادة النسخة الاحتياطية") }
            )
        }
    }

    // Search queries used to fetch content for the given age group.
    private fun queriesFor(level: AgeGroup): List<String> = when (level) {
        // The `when` covers every AgeGroup without an else branch, so adding a group forces a new
        // query list here.
        AgeGroup.BABY -> listOf(
            "أناشيد أطفال",
            "كرتون أطفال صغار",
            "قصص الأنبياء للصغار",
            "قصص إسلامية للأطفال",
            "تعليم الحروف للأطفال",
            "تعليم الأرقام للأطفال",
            "تعليم الألوان للأطفال",
            "قصص أطفال قصيرة",
            "أغاني أطفال بدون موسيقى",
            "أصوات الحيوانات للأطفال",
            "ألعاب تعليمية للأطفال",
            "رسم وتلوين للأطفال",
            "أناشيد الروضة للأطفال",
            "طيور بيبي بدون إيقاع",
            "قصص قبل النوم للأطفال",
            "تعليم الأشكال للأطفال",
            "أناشيد طيور الجنة للأطفال",
            "عالم الأسماك للأطفال",
            "تعليم الخضار والفواكه للأطفال"
        )
        // Several queries repeat across groups, and the first two here differ only in word order,
        // so fetched results may overlap.
        AgeGroup.KIDS -> listOf(
            // قصص دينية
            "قناة السبيل أبطال الإسلام",
            "أبطال الإسلام قناة السبيل",
            "قصص الأنبياء للأطفال",
            "قصص الصحابيات للأطفال",
            "قصص الصحابة للأطفال",
            "قصص القرآن للأطفال",
            "كرتون أطفال",
            "قصص أطفال",
            "تجارب علمية للأطفال",
            "تعلم للأطفال",
            "برامج تعليمية وثقافية للأطفال",
            "حيوانات للأطفال",
            "رسم للأطفال",
            "أناشيد أطفال",
            "ألغاز للأطفال",
            "كرتون تعليمي",
            "أفلام كرتون للأطفال",
            "تعلم الإنجليزي للأطفال",
            "أعمال يدوية للأطفال",
            "قصص أخلاقية للأطفال"
        )
        // The list includes queries ending in "for children" as well as broader ones.
        AgeGroup.TEENS -> listOf(
            // قصص دينية
            "قناة السبيل أبطال الإسلام",
            "أبطال الإسلام",
            "قصص الأنبياء",
            "قصص الصحابيات للأطفال",
            "قصص الصحابة",
            // تعليم وثقافة
            "تاريخ إسلامي للأطفال",
            "علوم للأطفال",
            "وثائقي للأطفال",
            "معلومات مدهشة للأطفال",
            "برامج تثقيفية وتعليمية للأطفال",
            "رياضيات للأطفال",
            "تجارب علمية للأطفال",
            "فضاء للأطفال",
            "اختراعات للأطفال",
            "قصص مغامرات للأطفال",
            "كرتون مغامرات",
            "تعلم البرمجة للأطفال",
            "حيوانات وثائقي للأطفال",
            "جغرافيا للأطفال",
            "تاريخ للأطفال",
            "أعمال يدوية وتصنيع للأطفال"
        )
    }
}

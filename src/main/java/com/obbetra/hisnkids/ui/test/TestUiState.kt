/*
 * Holds the test screen's immutable state, which the view model replaces by copying.
 */
package com.obbetra.hisnkids.ui.test

import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.kids.policy.ContentEvaluation

/**
 * Defaults give a prefilled URL and an idle screen with no results, error or audio message.
 */
data class TestUiState(
    val urlInput: String = "https://www.youtube.com/watch?v=aqz-KE-bpKQ",
    val isExtracting: Boolean = false,
    val extractedDetails: StreamDetails? = null,
    val policyEvaluation: ContentEvaluation? = null,
    val extractionError: String? = null,
    val audioStatusMessage: String? = null
)

/*
 * Pairs a decision with the rule behind it; allow results from KidsContentPolicy leave message
 * null.
 */
package com.obbetra.hisnkids.kids.policy

data class ContentEvaluation(
    val decision: PolicyDecision,
    val reason: PolicyReason,
    val message: String? = null
)

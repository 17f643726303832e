/*
 * Possible outcomes of a content check, paired with a PolicyReason.
 */
package com.obbetra.hisnkids.kids.policy

enum class PolicyDecision {
    ALLOW, BLOCK, PARENT_REVIEW, UNKNOWN
}

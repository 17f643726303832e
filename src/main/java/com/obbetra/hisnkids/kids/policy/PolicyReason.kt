/*
 * Names the rule that decided a content check. RECOMMENDED_SAFE labels several different allow
 * paths in evaluateVideo.
 */
package com.obbetra.hisnkids.kids.policy

enum class PolicyReason {
    CHANNEL_BLOCKED,
    VIDEO_BLOCKED,
    EXPLICIT_VIDEO_ALLOWED,
    EXPLICIT_CHANNEL_ALLOWED,
    AGE_MISMATCH,
    SEARCH_DISABLED,
    SEARCH_MODE_RESTRICTED,
    DURATION_EXCEEDED,
    TOPIC_BLOCKED,
    SHORTS_DISABLED,
    LIVE_DISABLED,
    UNKNOWN_CHANNEL,
    RECOMMENDED_SAFE,
    PARENT_MODE_BYPASS
}

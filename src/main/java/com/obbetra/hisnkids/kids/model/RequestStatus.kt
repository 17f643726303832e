/*
 * States a request can take: pending, one video or a whole channel approved, rejected, or channel
 * blocked.
 */
package com.obbetra.hisnkids.kids.model

enum class RequestStatus {
    PENDING,
    APPROVED_VIDEO,
    APPROVED_CHANNEL,
    REJECTED,
    BLOCKED_CHANNEL
}

/*
 * Snapshot of a child's daily limit, minutes used and minutes remaining.
 */
package com.obbetra.hisnkids.kids.manager

data class WatchTimeSummary(
    val dailyLimitMinutes: Int,
    val usedMinutesToday: Int,
    val remainingMinutesToday: Int,
    val isTimeExceeded: Boolean,
)

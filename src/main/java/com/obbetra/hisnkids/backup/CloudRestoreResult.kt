/*
 * Carries the outcome of a cloud restore: a success flag, counts of restored items and a message.
 */
package com.obbetra.hisnkids.backup

data class CloudRestoreResult(
    val success: Boolean,
    val profilesCount: Int = 0,
    val followedChannelsCount: Int = 0,
    val historyCount: Int = 0,
    val message: String = ""
)

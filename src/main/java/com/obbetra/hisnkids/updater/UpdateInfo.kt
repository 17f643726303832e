/*
 * Result of a successful update check: newer version, download link and title.
 */
package com.obbetra.hisnkids.updater

data class UpdateInfo(
    val latestVersionName: String,
    val downloadUrl: String,
    val appTitle: String
)

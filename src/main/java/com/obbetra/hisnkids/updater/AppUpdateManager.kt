/*
 * Checks for a newer app build by fetching a web page, scraping it for this app's entry and
 * comparing versions. checkForUpdates runs on the IO dispatcher, fetches updateCheckUrl and hands
 * the body to parseUpdateInfo. It returns the result only if isNewerVersion says the remote
 * version is ahead of the current one. A non-2xx status, a blank body, no matching entry or any
 * thrown exception all end as null, so callers get null both when the app is up to date and when
 * the check fails.
 */
package com.obbetra.hisnkids.updater

import com.obbetra.hisnkids.BuildConfig
import com.obbetra.hisnkids.util.AppLog
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Both dependencies can be injected; the URL comes from the hisnkids.update.url system property
 * when it is set, and is read once at construction.
 */
class AppUpdateManager(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
    private val updateCheckUrl: String = System.getProperty("hisnkids.update.url") ?: "https://apps.updates.example/"
) {
    /**
     * The blocking execute() call is acceptable here because the whole body runs on
     * Dispatchers.IO.
     */
    suspend fun checkForUpdates(currentVersion: String = BuildConfig.VERSION_NAME): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(updateCheckUrl)
                .header("User-Agent", "HisnKids-Android/${BuildConfig.VERSION_NAME}")
                .build()
            val response = client.newCall(request).execute()
            // A non-2xx response is logged and treated as no update.
            if (!response.isSuccessful) {
                AppLog.w("AppUpdateManager", "Server returned HTTP ${response.code}")
                response.close()
                return@withContext null
            }
            val body = response.body?.string().orEmpty()
            // A missing or empty body cannot hold an entry, so parsing is skipped.
            if (body.isBlank()) return@withContext null

            val updateInfo = parseUpdateInfo(body) ?: return@withContext null
            // Equal versions, or a local version ahead of the remote one, also give null.
            if (isNewerVersion(updateInfo.latestVersionName, currentVersion)) {
                AppLog.i("AppUpdateManager", "Update available! Latest: ${updateInfo.latestVersionName}, Current: $currentVersion")
                return@withContext updateInfo
            } else {
                AppLog.i("AppUpdateManager", "App is up to date (Latest: ${updateInfo.latestVersionName}, Current: $currentVersion)")
                return@withContext null
            }
        } catch (e: Exception) {
            // Network errors, timeouts and parse exceptions all end here and are reported as no
            // update instead of being thrown.
            AppLog.w("AppUpdateManager", "Update check failed: ${e.message}")
            return@withContext null
        }
    }

    /**
     * Scans each article whose class starts with public-app, in document order. It returns the
     * first one whose download link's package parameter equals this build's application ID and
     * that also yields a version; later articles are ignored. The non-greedy DOTALL match keeps
     * each group to a single article across line breaks.
     */
    internal fun parseUpdateInfo(html: String): UpdateInfo? {
        // Find <article class="public-app..."> blocks
        val articleMatcher = Pattern.compile("<article[^>]*class=\"public-app[^\"]*\"[^>]*>(.*?)</article>", Pattern.DOTALL).matcher(html)
        while (articleMatcher.find()) {
            val articleBody = articleMatcher.group(1) ?: continue

            // Extract the download link to check if package matches
            val downloadMatcher = Pattern.compile("href=\"([^\"]*(?:\\?r=get|package=)[^\"]*)\"").matcher(articleBody)
            // HTML escapes "&amp;" to "&" so the query string can be parsed for the package
            // parameter.
            val downloadUrl = downloadMatcher.takeIf { it.find() }?.group(1).orEmpty().replace("&amp;", "&")

            // Check target package name
            val pkgMatcher = Pattern.compile("[?&]package=([^\"'\\s&<>]+)").matcher(downloadUrl)
            // An article with no link, or a link without a package parameter, gets an empty
            // package and is skipped.
            val appPackage = if (pkgMatcher.find()) pkgMatcher.group(1) else ""

            if (appPackage == BuildConfig.APPLICATION_ID) {
                // Extract version number
                val verMatcher = Pattern.compile("الإصدار\\s*([0-9.]+)").matcher(articleBody)
                // The version is the run of digits and dots after a fixed label, e.g. "2.3.1". If
                // the label is absent the version stays empty and the check at the end skips the
                // article.
                val version = if (verMatcher.find()) verMatcher.group(1).orEmpty() else ""

                // Normalize relative download URL to absolute
                val absDownloadUrl = when {
                    // Makes the link an absolute https URL. An http link is upgraded,
                    // "?r=get&package=x" and "/dl" are joined to the site root, and any other
                    // non-https value is treated as relative to that root.
                    downloadUrl.startsWith("http://") -> downloadUrl.replaceFirst("http://", "https://")
                    downloadUrl.startsWith("?") -> "https://apps.updates.example/$downloadUrl"
                    downloadUrl.startsWith("/") -> "https://apps.updates.example$downloadUrl"
                    !downloadUrl.startsWith("https://") -> "https://apps.updates.example/$downloadUrl"
                    else -> downloadUrl
                }

                val titleMatcher = Pattern.compile("<h3>(.*?)</h3>").matcher(articleBody)
                // The text of the first h3 is used raw, inner markup included; the fixed fallback
                // title applies when there is no h3.
                val appTitle = if (titleMatcher.find()) titleMatcher.group(1).orEmpty() else "حصن"

                // Only the version can fail this check, since the package match means the link,
                // and so the URL, is non-empty.
                if (version.isNotBlank() && absDownloadUrl.isNotBlank()) {
                    return UpdateInfo(version, absDownloadUrl, appTitle)
                }
            }
        }
        return null
    }

    /**
     * Compares dotted versions numerically, part by part, and pads the shorter one with zeros.
     * "1.10" vs "1.9" gives true because 10 > 9, while "1.2" vs "1.2.0" gives false because they
     * are equal.
     */
    internal fun isNewerVersion(remoteVersion: String, localVersion: String): Boolean {
        // Parts that are not plain integers are dropped, so "1.2-beta" becomes [1] and any later
        // parts shift left.
        val remoteParts = remoteVersion.split(".").mapNotNull { it.toIntOrNull() }
        val localParts = localVersion.split(".").mapNotNull { it.toIntOrNull() }

        val maxLength = maxOf(remoteParts.size, localParts.size)
        for (i in 0 until maxLength) {
            val remotePart = remoteParts.getOrNull(i) ?: 0
            val localPart = localParts.getOrNull(i) ?: 0
            if (remotePart > localPart) return true
            if (remotePart < localPart) return false
        }
        return false
    }

    companion object {
        /**
         * A shared instance with the default client and URL, created once with the companion
         * object.
         */
        val default: AppUpdateManager = AppUpdateManager()
    }
}

package com.obbetra.hisnkids.backup

import com.obbetra.hisnkids.kids.model.ParentSettings
import com.obbetra.hisnkids.util.AppLog
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Uses the same normalization and hash as the backup, so an address typed with other case or
 * spaces still finds its payload.
 */
internal suspend fun CloudBackupManager.restoreFromCloudWork(email: String): Result<CloudRestoreResult> {
    val normalizedEmail = email.trim().lowercase()

    if (!normalizedEmail.contains("@") || !normalizedEmail.contains(".")) {
        return Result.failure(IllegalArgumentException("يرجى إدخال بريد إلكتروني صحيح"))
    }

    try {
        val emailHash = computeBlindEmailHash(normalizedEmail)
        val form = FormBody.Builder()
            .add("action", "restore")
            .add("email_hash", emailHash)
            .build()

        var encryptedPayload: String? = null
        var lastError: Exception? = null

        // The first endpoint that reports success ends the search, even if its payload is blank.
        for (url in listOf(PRIMARY_URL, FALLBACK_URL)) {
            try {
                val request = Request.Builder().url(url).post(form).build()
                val response = httpClient.newCall(request).execute()
                val responseBody = response.body?.string().orEmpty()

                // Non-2xx or empty replies are skipped without recording an error.
                if (!response.isSuccessful || responseBody.isBlank()) continue

                val parsed = JSONObject(responseBody)
                // A reply without "success": true moves on to the fallback endpoint.
                if (!parsed.optBoolean("success", false)) continue
                encryptedPayload = parsed.optString("payload")
            } catch (error: Exception) {
                lastError = error
                continue
            }
            break
        }

        // A blank payload from a successful reply also ends here, reported as "no backup found"
        // unless an earlier endpoint threw.
        if (encryptedPayload.isNullOrBlank()) {
            return Result.failure(
                Exception(lastError?.localizedMessage ?: "لم يتم العثور على نسخة احتياطية مرتبطة بهذا البريد")
            )
        }

        val json = decryptPayload(encryptedPayload!!, normalizedEmail)
        val result = importDatabaseFromJson(json)

        // Restoring stamps lastCloudBackupAt with the current time, not the time the backup was
        // made.
        val dao = database.parentSettingsDao()
        val current = dao.getSettings() ?: ParentSettings.createDefault()
        dao.upsert(
            current.copy(
                cloudEmail = normalizedEmail,
                lastCloudBackupAt = System.currentTimeMillis()
            )
        )

        AppLog.i(TAG, "Cloud restore succeeded: ${result.message}")
        return Result.success(result)
    } catch (error: Throwable) {
        AppLog.e(TAG, "restoreFromCloud failed", error)
        return Result.failure(error)
    }
}

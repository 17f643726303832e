package com.obbetra.hisnkids.backup

import com.obbetra.hisnkids.kids.model.ParentSettings
import com.obbetra.hisnkids.util.AppLog
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Returns the backup time in epoch millis on success; every failure, including the local export,
 * comes back as a failed Result.
 */
internal suspend fun CloudBackupManager.backupToCloudWork(email: String): Result<Long> {
    val normalizedEmail = email.trim().lowercase()

    // Only checks that "@" and "." appear somewhere, so "a@b." passes; an empty or blank address
    // fails here before any network call.
    if (!normalizedEmail.contains("@") || !normalizedEmail.contains(".")) {
        return Result.failure(IllegalArgumentException("يرجى إدخال بريد إلكتروني صحيح"))
    }

    try {
        val emailHash = computeBlindEmailHash(normalizedEmail)
        val json = exportDatabaseToJson()
        val encryptedPayload = encryptPayload(json, normalizedEmail)
        val form = FormBody.Builder()
            .add("action", "backup")
            .add("email_hash", emailHash)
            .add("payload", encryptedPayload)
            .build()

        var lastJson: JSONObject? = null
        var lastError: Exception? = null
        // Only a reply with "success": true counts; a parsed reply without it is kept in lastJson
        // so its message can be reported.
        var successJson: JSONObject? = null

        // Try the primary endpoint first, then the fallback.
        for (url in listOf(PRIMARY_URL, FALLBACK_URL)) {
            try {
                val request = Request.Builder().url(url).post(form).build()
                val response = httpClient.newCall(request).execute()
                val responseBody = response.body?.string().orEmpty()

                // An HTTP error or empty body records neither a message nor an error, so the next
                // endpoint is tried.
                if (!response.isSuccessful || responseBody.isBlank()) continue

                JSONObject(responseBody).also { parsed ->
                    lastJson = parsed
                    if (parsed.optBoolean("success", false)) {
                        successJson = parsed
                    }
                }
            } catch (error: Exception) {
                lastError = error
            }

            if (successJson != null) break
        }

        val result = successJson
        if (result == null) {
            // A message from a parsed server reply wins over a transport error.
            val backendMessage = lastJson
                ?.optString("message")
                ?: lastError?.localizedMessage
                ?: "فشل الاتصال بسحابة cloud.example"
            return Result.failure(Exception(backendMessage))
        }

        val now = System.currentTimeMillis()
        val dao = database.parentSettingsDao()
        val current = dao.getSettings() ?: ParentSettings.createDefault()
        // Settings are written only after a server confirmed success, so lastCloudBackupAt never
        // records a failed attempt.
        dao.upsert(current.copy(cloudEmail = normalizedEmail, lastCloudBackupAt = now))

        AppLog.i(TAG, "Cloud backup completed successfully for hash ${emailHash.take(8)}...")
        return Result.success(now)
    } catch (error: Throwable) {
        AppLog.e(TAG, "backupToCloud failed", error)
        return Result.failure(error)
    }
}

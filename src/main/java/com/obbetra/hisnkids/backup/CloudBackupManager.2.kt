package com.obbetra.hisnkids.backup

import android.util.Base64
import com.obbetra.hisnkids.data.KidsDatabase
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.ChannelRule
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import com.obbetra.hisnkids.kids.model.FollowedChannel
import com.obbetra.hisnkids.kids.model.ParentSettings
import com.obbetra.hisnkids.kids.model.SearchMode
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.StandardCharsets

class CloudBackupManager(
    private val database: KidsDatabase,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
) {
    private val TAG = "CloudBackupManager"
    private val PRIMARY_URL = "https://backup-host.example/api/backup.php"
    private val FALLBACK_URL = "https://backup-host.example/backup.php"

    /**
     * يحسب هاش الهوية المبهم (Blind Identity Hash) للإيميل
     */
    fun computeBlindEmailHash(email: String): String {
        val normalized = email.trim().lowercase()
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest("hisn_blind_identity_v1:$normalized".toByteArray(StandardCharsets.UTF_8))
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * يولد مفتاح AES-256 مشتقاً من الإيميل
     */
    private fun deriveEncryptionKey(email: String): SecretKey {
        val normalized = email.trim().lowercase()
        val digest = MessageDigest.getInstance("SHA-256")
        val keyBytes = digest.digest("hisn_payload_enc_v1:$normalized".toByteArray(StandardCharsets.UTF_8))
        return SecretKeySpec(keyBytes, "AES")
    }

    /**
     * يشفر محتوى النص (JSON / Backup Data) باستخدام AES-GCM
     */
    fun encryptPayload(plainText: String, email: String): String {
        val key = deriveEncryptionKey(email)
        val iv = ByteArray(12)
        SecureRandom().nextBytes(iv)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, key, spec)

        val cipherText = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
        val out = ByteArray(iv.size + cipherText.size)
        System.arraycopy(iv, 0, out, 0, iv.size)
        System.arraycopy(cipherText, 0, out, iv.size, cipherText.size)

        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    /**
     * يفك تشفير البيانات المشفرة بواسطة encryptPayload
     */
    fun decryptPayload(cipherTextBase64: String, email: String): String {
        val key = deriveEncryptionKey(email)
        val inputBytes = Base64.decode(cipherTextBase64, Base64.NO_WRAP)
        if (inputBytes.size < 12) throw IllegalArgumentException("بيانات النسخة الاحتياطية غير صالحة")

        val iv = ByteArray(12)
        System.arraycopy(inputBytes, 0, iv, 0, 12)

        val cipherText = ByteArray(inputBytes.size - 12)
        System.arraycopy(inputBytes, 12, cipherText, 0, cipherText.size)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)

        val decryptedBytes = cipher.doFinal(cipherText)
        return String(decryptedBytes, StandardCharsets.UTF_8)
    }

    /**
     * يحوّل محتوى قاعدة البيانات إلى نص JSON
     */
    suspend fun exportDatabaseToJson(): String = withContext(Dispatchers.IO) {
        val root = JSONObject()
        root.put("version", 1)
        root.put("createdAt", System.currentTimeMillis())

        // 1. إعدادات المراقب
        val parentSettings = database.parentSettingsDao().getSettings() ?: ParentSettings.createDefault()
        val settingsObj = JSONObject().apply {
            put("parentPinEnabled", parentSettings.parentPinEnabled)
            put("parentPinHash", parentSettings.parentPinHash ?: "")
            put("parentPinSalt", parentSettings.parentPinSalt ?: "")
            put("parentPinIterations", parentSettings.parentPinIterations)
            put("allowUnknownChannels", parentSettings.allowUnknownChannels)
            put("eyeWarmFilterEnabled", parentSettings.eyeWarmFilterEnabled)
            put("eyeWarmFilterStrength", parentSettings.eyeWarmFilterStrength)
            put("maxBrightnessPercent", parentSettings.maxBrightnessPercent)
            put("eyeBreaksEnabled", parentSettings.eyeBreaksEnabled)
            put("nightModeEnabled", parentSettings.nightModeEnabled)
            put("nightStartHour", parentSettings.nightStartHour)
            put("nightEndHour", parentSettings.nightEndHour)
            put("requireMadeForKids", parentSettings.requireMadeForKids)
        }
        root.put("settings", settingsObj)

        // 2. الملفات الشخصية للطفل
        val profiles = database.childProfileDao().getAll()
        val profilesArray = JSONArray()
        for (p in profiles) {
            profilesArray.put(JSONObject().apply {
                put("id", p.id)
                put("name", p.name)
                put("avatar", p.avatar)
                put("birthYear", p.birthYear)
                put("ageGroup", p.ageGroup.name)
                put("searchMode", p.searchMode.name)
                put("dailyWatchLimitMinutes", p.dailyWatchLimitMinutes)
                put("searchEnabled", p.searchEnabled)
                put("allowShorts", p.allowShorts)
                put("allowLive", p.allowLive)
                put("allowedChannels", JSONArray(p.allowedChannels))
                put("allowedVideos", JSONArray(p.allowedVideos))
                put("interests", JSONArray(p.interests))
            })
        }
        root.put("profiles", profilesArray)

        // 3. القنوات المتابعة
        val allFollowed = database.followedChannelDao().getAll()
        val followedArray = JSONArray()
        for (f in allFollowed) {
            followedArray.put(JSONObject().apply {
                put("childProfileId", f.childProfileId)
                put("channelId", f.channelId)
                put("channelName", f.channelName)
                put("avatarUrl", f.avatarUrl)
                put("followedAt", f.followedAt)
            })
        }
        root.put("followedChannels", followedArray)

        // 4. الفيديوهات المفضلة
        val allFavorites = database.favoriteVideoDao().getAll()
        val favArray = JSONArray()
        for (fv in allFavorites) {
            favArray.put(JSONObject().apply {
                put("childProfileId", fv.childProfileId)
                put("videoId", fv.videoId)
                put("videoTitle", fv.videoTitle)
                put("channelName", fv.channelName)
                put("channelId", fv.channelId)
                put("thumbnailUrl", fv.thumbnailUrl)
                put("durationSeconds", fv.durationSeconds)
                put("addedAt", fv.addedAt)
            })
        }
        root.put("favorites", favArray)

        // 5. قواعد القنوات
        val allRules = database.channelRuleDao().getAllList()
        val rulesArray = JSONArray()
        for (r in allRules) {
            rulesArray.put(JSONObject().apply {
                put("channelId", r.channelId)
                put("channelName", r.channelName)
                put("status", r.status.name)
                put("updatedAt", r.updatedAt)
            })
        }
        root.put("channelRules", rulesArray)

        // 6. سجل المشاهدة (آخر 200 مشاهدة فقط)
        val recentHistory = database.watchHistoryDao().getAllRecent(200)
        val histArray = JSONArray()
        for (h in recentHistory) {
            histArray.put(JSONObject().apply {
                put("childProfileId", h.childProfileId)
                put("videoId", h.videoId)
                put("videoTitle", h.videoTitle)
                put("channelName", h.channelName)
                put("channelId", h.channelId ?: "")
                put("watchedDurationSeconds", h.watchedDurationSeconds)
                put("completed", h.completed)
                put("timestamp", h.timestamp)
            })
        }
        root.put("watchHistory", histArray)

        root.toString()
    }

    /**
     * يرفع النسخة الاحتياطية المشفرة إلى الخادم السحابي
     */
    suspend fun backupToCloud(email: String): Result<Long> = withContext(Dispatchers.IO) {
        try {
            val emailHash = computeBlindEmailHash(email)
            val jsonStr = exportDatabaseToJson()
            val encryptedBase64 = encryptPayload(jsonStr, email)

            val bodyJson = JSONObject().apply {
                put("emailHash", emailHash)
                put("backupPayload", encryptedBase64)
            }

            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = bodyJson.toString().toRequestBody(mediaType)

            // المحاولة الأولى: /api/backup.php
            var request = Request.Builder()
                .url(PRIMARY_URL)
                .post(requestBody)
                .build()

            var response = httpClient.newCall(request).execute()
            if (response.code == 404) {
                // المحاولة الاحتياطية: /backup.php في الجذر
                request = Request.Builder()
                    .url(FALLBACK_URL)
                    .post(requestBody)
                    .build()
                response = httpClient.newCall(request).execute()
            }

            val resBody = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val resJson = JSONObject(resBody)
                if (resJson.optBoolean("success", false)) {
                    val timestamp = resJson.optLong("timestamp", System.currentTimeMillis())
                    
                    // حفظ هاش الهوية كعلامة على وجود النسخة في ذاكرة الإعدادات
                    val settings = database.parentSettingsDao().getSettings()
                    if (settings != null) {
                        database.parentSettingsDao().updateSettings(settings.copy(cloudAccountEmailHash = emailHash))
                    } else {
                        database.parentSettingsDao().insertSettings(ParentSettings.createDefault().copy(cloudAccountEmailHash = emailHash))
                    }
                    
                    return@withContext Result.success(timestamp)
                } else {
                    return@withContext Result.failure(Exception(resJson.optString("error", "فشل النسخ الاحتياطي على السيرفر")))
                }
            } else {
                return@withContext Result.failure(Exception("خطأ في طلب الاتصال بالسيرفر: رمز ${response.code}"))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * يسحب النسخة الاحتياطية من السحابة، يفك تشفيرها، ويدمج جداولها في قاعدة البيانات
     */
    suspend fun restoreFromCloud(email: String): Result<CloudRestoreResult> = withContext(Dispatchers.IO) {
        try {
            val emailHash = computeBlindEmailHash(email)
            val bodyJson = JSONObject().apply {
                put("emailHash", emailHash)
            }

            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = bodyJson.toString().toRequestBody(mediaType)

            var request = Request.Builder()
                .url(PRIMARY_URL)
                .post(requestBody)
                .build()

            var response = httpClient.newCall(request).execute()
            if (response.code == 404) {
                request = Request.Builder()
                    .url(FALLBACK_URL)
                    .post(requestBody)
                    .build()
                response = httpClient.newCall(request).execute()
            }

            val resBody = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val resJson = JSONObject(resBody)
                if (resJson.optBoolean("success", false)) {
                    val encryptedPayload = resJson.getString("backupPayload")
                    val decryptedJsonStr = decryptPayload(encryptedPayload, email)
                    
                    // التحليل والدمج في قاعدة البيانات
                    val importResult = importDatabaseFromJson(decryptedJsonStr)
                    
                    // تحديث هاش الإيميل في الإعدادات بعد الاستعادة الناجحة
                    val settings = database.parentSettingsDao().getSettings()
                    if (settings != null) {
                        database.parentSettingsDao().updateSettings(settings.copy(cloudAccountEmailHash = emailHash))
                    } else {
                        database.parentSettingsDao().insertSettings(ParentSettings.createDefault().copy(cloudAccountEmailHash = emailHash))
                    }

                    return@withContext Result.success(importResult)
                } else {
                    return@withContext Result.failure(Exception(resJson.optString("error", "بيانات الحساب غير مسجلة في الخادم السحابي")))
                }
            } else {
                return@withContext Result.failure(Exception("خطأ في الاتصال بالسيرفر: رمز ${response.code}"))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    suspend fun importDatabaseFromJson(jsonStr: String): CloudRestoreResult = withContext(Dispatchers.IO) {
        val root = JSONObject(jsonStr)
        var restored = 0

        // 1. إعدادات المراقب (تعمل كـ Upsert حيث يتم تحديث الأعمدة الناقصة)
        if (root.has("settings")) {
            val sObj = root.getJSONObject("settings")
            val currentSettings = database.parentSettingsDao().getSettings() ?: ParentSettings.createDefault()
            val mergedSettings = currentSettings.copy(
                parentPinEnabled = sObj.optBoolean("parentPinEnabled", currentSettings.parentPinEnabled),
                allowUnknownChannels = sObj.optBoolean("allowUnknownChannels", currentSettings.allowUnknownChannels),
                eyeWarmFilterEnabled = sObj.optBoolean("eyeWarmFilterEnabled", currentSettings.eyeWarmFilterEnabled),
                eyeWarmFilterStrength = sObj.optInt("eyeWarmFilterStrength", currentSettings.eyeWarmFilterStrength),
                maxBrightnessPercent = sObj.optInt("maxBrightnessPercent", currentSettings.maxBrightnessPercent),
                eyeBreaksEnabled = sObj.optBoolean("eyeBreaksEnabled", currentSettings.eyeBreaksEnabled),
                nightModeEnabled = sObj.optBoolean("nightModeEnabled", currentSettings.nightModeEnabled),
                nightStartHour = sObj.optInt("nightStartHour", currentSettings.nightStartHour),
                nightEndHour = sObj.optInt("nightEndHour", currentSettings.nightEndHour),
                requireMadeForKids = sObj.optBoolean("requireMadeForKids", currentSettings.requireMadeForKids)
            )
            database.parentSettingsDao().updateSettings(mergedSettings)
        }

        // 2. الملفات الشخصية (إدراج حسب المعرف الأصلي)
        if (root.has("profiles")) {
            val array = root.getJSONArray("profiles")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val profile = ChildProfile(
                    id = obj.optString("id"),
                    name = obj.optString("name", "طفل"),
                    avatar = obj.optString("avatar", "👶"),
                    birthYear = obj.optInt("birthYear", 2010),
                    ageGroup = obj.optString("ageGroup", "PRESCHOOL").let { AgeGroup.valueOf(it) },
                    searchMode = obj.optString("searchMode", "STRICT").let { SearchMode.valueOf(it) },
                    dailyWatchLimitMinutes = obj.optInt("dailyWatchLimitMinutes", 120),
                    searchEnabled = obj.optBoolean("searchEnabled", true),
                    allowShorts = obj.optBoolean("allowShorts", false),
                    allowLive = obj.optBoolean("allowLive", false),
                    allowedChannels = parseStringList(obj.optJSONArray("allowedChannels")),
                    allowedVideos = parseStringList(obj.optJSONArray("allowedVideos")),
                    interests = parseStringList(obj.optJSONArray("interests"))
                )
                database.childProfileDao().insert(profile)
                restored++
            }
        }

        // 3. القنوات المتابعة والفيديوهات المفضلة
        if (root.has("followedChannels")) {
            val array = root.getJSONArray("followedChannels")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                database.followedChannelDao().follow(
                    FollowedChannel(
                        childProfileId = obj.optString("childProfileId"),
                        channelId = obj.optString("channelId"),
                        channelName = obj.optString("channelName"),
                        avatarUrl = obj.optString("avatarUrl"),
                        followedAt = obj.optLong("followedAt", System.currentTimeMillis())
                    )
                )
                restored++
            }
        }

        if (root.has("favorites")) {
            val array = root.getJSONArray("favorites")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                database.favoriteVideoDao().addFavorite(
                    FavoriteVideo(
                        childProfileId = obj.optString("childProfileId"),
                        videoId = obj.optString("videoId"),
                        videoTitle = obj.optString("videoTitle"),
                        channelName = obj.optString("channelName"),
                        channelId = obj.optString("channelId"),
                        thumbnailUrl = obj.optString("thumbnailUrl"),
                        durationSeconds = obj.optLong("durationSeconds", 0),
                        addedAt = obj.optLong("addedAt", System.currentTimeMillis())
                    )
                )
                restored++
            }
        }

        // 4. قواعد القنوات
        if (root.has("channelRules")) {
            val array = root.getJSONArray("channelRules")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val status = obj.optString("status", "ALLOWED").let { ChannelStatus.valueOf(it) }
                database.channelRuleDao().upsert(
                    ChannelRule(
                        channelId = obj.optString("channelId"),
                        channelName = obj.optString("channelName"),
                        status = status,
                        updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())
                    )
                )
                restored++
            }
        }

        // 5. سجل المشاهدة الأخير لدمج الإحصاءات
        if (root.has("watchHistory")) {
            val array = root.getJSONArray("watchHistory")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                database.watchHistoryDao().insert(
                    WatchHistoryEntry(
                        childProfileId = obj.optString("childProfileId"),
                        videoId = obj.optString("videoId"),
                        videoTitle = obj.optString("videoTitle"),
                        channelName = obj.optString("channelName"),
                        channelId = obj.optString("channelId").takeIf { it.isNotEmpty() },
                        watchedDurationSeconds = obj.optInt("watchedDurationSeconds", 0),
                        completed = obj.optBoolean("completed", false),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                    )
                )
                restored++
            }
        }

        CloudRestoreResult(restored = restored)
    }

    private fun parseStringList(array: JSONArray?): List<String> {
        val list = mutableListOf<String>()
        if (array == null) return list
        for (i in 0 until array.length()) {
            list.add(array.getString(i))
        }
        return list
    }
}

/*
 * Serializes the kids database (parent settings, child profiles, followed channels, favorites,
 * channel rules and recent watch history) into one JSON document, encrypts it with AES-GCM under a
 * key derived from an e-mail address, and exchanges it with a backup server. A backup runs export,
 * then encrypt, then upload, then records the e-mail and a timestamp in the parent settings. A
 * restore runs download, then decrypt, then import, and records the same settings fields. The
 * server only receives a separately salted SHA-256 of the normalized e-mail as the account
 * identifier. Two request styles exist: JSON-body methods that fall back to the second URL only on
 * 404, and form-body extension functions that try both URLs in turn.
 */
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
import com.obbetra.hisnkids.util.AppLog
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.StandardCharsets

/**
 * Every export, import and network routine here reads this database and HTTP client. The default
 * client waits up to 15 seconds to connect and up to 20 seconds to read a response.
 */
class CloudBackupManager(
    internal val database: KidsDatabase,
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Log tag used by the extension functions below when they report success or failure through
     * AppLog.
     */
    internal val TAG = "CloudBackupManager"
    // -Dhisnkids.backup.url points these at another server (e.g. the stand-in in stubs/); unset, the app's own.
    internal val PRIMARY_URL = System.getProperty("hisnkids.backup.url")?.let { it.trimEnd('/') + "/api/backup.php" }
        ?: "https://backup-host.example/api/backup.php"
    /**
     * Built from the same property as PRIMARY_URL, but without the api segment. trimEnd drops a
     * trailing slash first, so a base of X/ yields X/api/backup.php and X/backup.php rather than
     * X//backup.php.
     */
    internal val FALLBACK_URL = System.getProperty("hisnkids.backup.url")?.let { it.trimEnd('/') + "/backup.php" }
        ?: "https://backup-host.example/backup.php"

    /**
     * Restores settings, profiles, followed channels, favorites, channel rules and
     * watch history from a JSON backup and reports how many entries were restored.
     */
    suspend fun importDatabaseFromJson(jsonStr: String): CloudRestoreResult = withContext(Dispatchers.IO) {
        // A malformed string throws JSONException here, before any row is written. This method
        // opens no transaction, so a later failure, such as an array element that is not an
        // object, leaves every row already written in place.
        val root = JSONObject(jsonStr)
        // Only profiles, followed channels with a non-blank id and history entries with a
        // non-blank videoId are counted. Favorites and channel rules are written but never
        // counted.
        var profilesRestored = 0
        var channelsRestored = 0
        var historyRestored = 0

        // 1. Restore Settings
        root.optJSONObject("settings")?.let { s ->
            val existing = database.parentSettingsDao().getSettings() ?: ParentSettings.createDefault()
            // Each key absent from the backup keeps the current value, so a partial settings
            // object changes only the fields it names. backupEmail and lastBackupTimestamp are
            // never taken from the backup. Export writes a missing PIN hash or salt as "", which
            // ifBlank turns into null, so the elvis keeps the device's current hash instead of
            // clearing it.
            val updated = existing.copy(
                parentPinEnabled = s.optBoolean("parentPinEnabled", existing.parentPinEnabled),
                parentPinHash = s.optString("parentPinHash").ifBlank { null } ?: existing.parentPinHash,
                parentPinSalt = s.optString("parentPinSalt").ifBlank { null } ?: existing.parentPinSalt,
                parentPinIterations = s.optInt("parentPinIterations", existing.parentPinIterations),
                allowUnknownChannels = s.optBoolean("allowUnknownChannels", existing.allowUnknownChannels),
                eyeWarmFilterEnabled = s.optBoolean("eyeWarmFilterEnabled", existing.eyeWarmFilterEnabled),
                eyeWarmFilterStrength = s.optDouble("eyeWarmFilterStrength", existing.eyeWarmFilterStrength.toDouble()).toFloat(),
                maxBrightnessPercent = s.optInt("maxBrightnessPercent", existing.maxBrightnessPercent),
                eyeBreaksEnabled = s.optBoolean("eyeBreaksEnabled", existing.eyeBreaksEnabled),
                nightModeEnabled = s.optBoolean("nightModeEnabled", existing.nightModeEnabled),
                nightStartHour = s.optInt("nightStartHour", existing.nightStartHour),
                nightEndHour = s.optInt("nightEndHour", existing.nightEndHour),
                requireMadeForKids = s.optBoolean("requireMadeForKids", existing.requireMadeForKids),
                updatedAt = System.currentTimeMillis()
            )
            // upsert covers both cases: getSettings may have returned null, in which case
            // createDefault supplied the base row.
            database.parentSettingsDao().upsert(updated)
        }

        // 2. Restore Profiles
        root.optJSONArray("profiles")?.let { arr ->
            for (i in 0 until arr.length()) {
                // getJSONObject throws if the element is not an object, which aborts the whole
                // import with earlier rows kept.
                val p = arr.getJSONObject(i)
                // A missing array leaves the list empty rather than null, so the profile is still
                // built.
                val allowedChannels = mutableListOf<String>()
                p.optJSONArray("allowedChannels")?.let { al ->
                    for (j in 0 until al.length()) allowedChannels.add(al.getString(j))
                }
                val allowedVideos = mutableListOf<String>()
                p.optJSONArray("allowedVideos")?.let { av ->
                    for (j in 0 until av.length()) allowedVideos.add(av.getString(j))
                }
                val interests = mutableListOf<String>()
                p.optJSONArray("interests")?.let { ai ->
                    for (j in 0 until ai.length()) interests.add(ai.getString(j))
                }

                // The id comes from the backup (0 when absent), so the DAO's insert decides what
                // happens when a profile with that id already exists. Enum names that do not match
                // fall back to AGE_6_8 or SAFE_RECOMMENDED instead of failing, and avatar falls
                // back to an avatarId key, then child_boy.
                val profile = ChildProfile(
                    id = p.optLong("id", 0L),
                    name = p.optString("name", "طفل"),
                    avatar = p.optString("avatar", p.optString("avatarId", "child_boy")),
                    birthYear = p.optInt("birthYear", 2020),
                    ageGroup = try { AgeGroup.valueOf(p.optString("ageGroup", "AGE_6_8")) } catch (e: Exception) { AgeGroup.AGE_6_8 },
                    interests = interests,
                    allowedChannels = allowedChannels,
                    allowedVideos = allowedVideos,
                    dailyWatchLimitMinutes = p.optInt("dailyWatchLimitMinutes", 60),
                    searchEnabled = p.optBoolean("searchEnabled", true),
                    searchMode = try { SearchMode.valueOf(p.optString("searchMode", "SAFE_RECOMMENDED")) } catch (e: Exception) { SearchMode.SAFE_RECOMMENDED },
                    allowShorts = p.optBoolean("allowShorts", false),
                    allowLive = p.optBoolean("allowLive", false)
                )
                database.childProfileDao().insert(profile)
                profilesRestored++
            }
        }

        // 3. Restore Followed Channels
        root.optJSONArray("followedChannels")?.let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                // childProfileId defaults to 1 when the key is missing, and followedAt defaults to
                // the time of the restore.
                val channel = FollowedChannel(
                    childProfileId = c.optLong("childProfileId", 1L),
                    channelId = c.optString("channelId"),
                    channelName = c.optString("channelName"),
                    avatarUrl = c.optString("avatarUrl", ""),
                    followedAt = c.optLong("followedAt", System.currentTimeMillis())
                )
                // optString returns "" for a missing key, so entries without a channelId are
                // skipped and not counted.
                if (channel.channelId.isNotBlank()) {
                    database.followedChannelDao().follow(channel)
                    channelsRestored++
                }
            }
        }

        // 4. Restore Favorite Items
        root.optJSONArray("favorites")?.let { arr ->
            for (i in 0 until arr.length()) {
                val f = arr.getJSONObject(i)
                // channelName also accepts a channelTitle key, and addedAt also accepts
                // addedTimestamp, so either spelling restores the same field.
                val fav = FavoriteVideo(
                    childProfileId = f.optLong("childProfileId", 1L),
                    videoId = f.optString("videoId"),
                    videoTitle = f.optString("videoTitle"),
                    channelName = f.optString("channelName", f.optString("channelTitle", "")),
                    channelId = f.optString("channelId", ""),
                    thumbnailUrl = f.optString("thumbnailUrl", ""),
                    durationSeconds = f.optLong("durationSeconds", 0L),
                    addedAt = f.optLong("addedAt", f.optLong("addedTimestamp", System.currentTimeMillis()))
                )
                // Entries without a videoId are dropped silently; written favorites add nothing to
                // the result counts.
                if (fav.videoId.isNotBlank()) {
                    database.favoriteVideoDao().insert(fav)
                }
            }
        }

        // 5. Restore Channel Rules
        root.optJSONArray("channelRules")?.let { arr ->
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                // A status string that is not a ChannelStatus name becomes ALLOWED rather than
                // aborting the import.
                val rule = ChannelRule(
                    channelId = r.optString("channelId"),
                    channelName = r.optString("channelName"),
                    status = try { ChannelStatus.valueOf(r.optString("status", "ALLOWED")) } catch (e: Exception) { ChannelStatus.ALLOWED },
                    updatedAt = r.optLong("updatedAt", System.currentTimeMillis())
                )
                // Rules are keyed by channelId here, so a blank id is skipped before
                // insertOrUpdate.
                if (rule.channelId.isNotBlank()) {
                    database.channelRuleDao().insertOrUpdate(rule)
                }
            }
        }

        // 6. Restore Watch History
        root.optJSONArray("watchHistory")?.let { arr ->
            for (i in 0 until arr.length()) {
                val h = arr.getJSONObject(i)
                // Export never writes thumbnailUrl for history, so after a round trip every
                // restored entry has an empty thumbnail.
                val history = WatchHistoryEntry(
                    childProfileId = h.optLong("childProfileId", 1L),
                    videoId = h.optString("videoId"),
                    videoTitle = h.optString("videoTitle"),
                    channelName = h.optString("channelName"),
                    channelId = h.optString("channelId", ""),
                    thumbnailUrl = h.optString("thumbnailUrl", ""),
                    watchedDurationSeconds = h.optLong("watchedDurationSeconds", 0L),
                    completed = h.optBoolean("completed", false),
                    timestamp = h.optLong("timestamp", System.currentTimeMillis())
                )
                // Each written entry adds one to historyRestored, which is reported in the result
                // but not in the message text.
                if (history.videoId.isNotBlank()) {
                    database.watchHistoryDao().insert(history)
                    historyRestored++
                }
            }
        }

        // The message names only the profile and channel counts. The three counts follow the
        // success flag in the order profiles, channels, history.
        val msg = "تمت استعادة $profilesRestored أطفال و $channelsRestored قنوات بنجاح"
        CloudRestoreResult(true, profilesRestored, channelsRestored, historyRestored, msg)
    }

    /**
     * يحسب هاش الهوية المبهم (Blind Identity Hash) للإيميل
     */
    fun computeBlindEmailHash(email: String): String {
        val normalized = email.trim().lowercase()
        val digest = MessageDigest.getInstance("SHA-256")
        // The prefix differs from the one in deriveEncryptionKey, so the value sent to the server
        // is a different digest from the encryption key bytes.
        val hashBytes = digest.digest("hisn_blind_identity_v1:$normalized".toByteArray(StandardCharsets.UTF_8))
        // "%02x" formats each Byte as its unsigned value padded to two digits, so -1 becomes ff
        // and 10 becomes 0a. The 32 digest bytes give a 64-character lowercase hex string.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * يولد مفتاح AES-256 مشتقاً من الإيميل
     */
    private fun deriveEncryptionKey(email: String): SecretKey {
        val normalized = email.trim().lowercase()
        val digest = MessageDigest.getInstance("SHA-256")
        // SHA-256 yields 32 bytes, which is an AES-256 key. The key depends only on the normalized
        // e-mail, so the same address produces the same key on any install, and that is what
        // allows a restore to decrypt.
        val keyBytes = digest.digest("hisn_payload_enc_v1:$normalized".toByteArray(StandardCharsets.UTF_8))
        return SecretKeySpec(keyBytes, "AES")
    }

    /**
     * يشفر محتوى النص (JSON / Backup Data) باستخدام AES-GCM
     */
    fun encryptPayload(plainText: String, email: String): String {
        val key = deriveEncryptionKey(email)
        // The 12-byte nonce is drawn fresh on every call, so encrypting the same text twice gives
        // different output.
        val iv = ByteArray(12)
        SecureRandom().nextBytes(iv)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag is requested, and doFinal appends those 16 bytes to the ciphertext.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, key, spec)

        val cipherText = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
        // The output layout is nonce followed by ciphertext and tag. For a 10-byte plaintext that
        // is 12 + 10 + 16 = 38 bytes, which encodes to 52 Base64 characters. decryptPayload relies
        // on this layout.
        val out = ByteArray(iv.size + cipherText.size)
        System.arraycopy(iv, 0, out, 0, iv.size)
        System.arraycopy(cipherText, 0, out, iv.size, cipherText.size)

        // NO_WRAP keeps the result on one line with no newlines, matching the flag decryptPayload
        // decodes with.
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    /**
     * يفك تشفير البيانات المشفرة بواسطة encryptPayload
     */
    fun decryptPayload(cipherTextBase64: String, email: String): String {
        val key = deriveEncryptionKey(email)
        // Text that is not valid Base64 makes decode throw IllegalArgumentException before any
        // cipher work.
        val inputBytes = Base64.decode(cipherTextBase64, Base64.NO_WRAP)
        // This checks only that the nonce is present. Inputs of 12 to 27 bytes pass this check but
        // are shorter than nonce plus tag, so they fail later in doFinal.
        if (inputBytes.size < 12) throw IllegalArgumentException("بيانات النسخة الاحتياطية غير صالحة")

        val iv = ByteArray(12)
        System.arraycopy(inputBytes, 0, iv, 0, 12)

        // The remainder after the first 12 bytes is ciphertext with the 16-byte tag at its end,
        // which GCM decryption expects as one array.
        val cipherText = ByteArray(inputBytes.size - 12)
        System.arraycopy(inputBytes, 12, cipherText, 0, cipherText.size)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)

        // doFinal verifies the tag before returning anything. A different e-mail gives a different
        // key, so the call throws AEADBadTagException instead of returning garbage.
        val decryptedBytes = cipher.doFinal(cipherText)
        return String(decryptedBytes, StandardCharsets.UTF_8)
    }

    /**
     * يحوّل محتوى قاعدة البيانات إلى نص JSON
     */
    suspend fun exportDatabaseToJson(): String = withContext(Dispatchers.IO) {
        val root = JSONObject()
        // version and createdAt are written for the document, but neither import routine here
        // reads them.
        root.put("version", 1)
        root.put("createdAt", System.currentTimeMillis())

        // 1. إعدادات المراقب
        val parentSettings = database.parentSettingsDao().getSettings() ?: ParentSettings.createDefault()
        val settingsObj = JSONObject().apply {
            put("parentPinEnabled", parentSettings.parentPinEnabled)
            // A null hash or salt is written as "", and import treats a blank value as absent and
            // keeps the current one.
            put("parentPinHash", parentSettings.parentPinHash ?: "")
            put("parentPinSalt", parentSettings.parentPinSalt ?: "")
            put("parentPinIterations", parentSettings.parentPinIterations)
            put("allowUnknownChannels", parentSettings.allowUnknownChannels)
            put("eyeWarmFilterEnabled", parentSettings.eyeWarmFilterEnabled)
            // The Float is stored as a JSON number. Import reads it back with optDouble and
            // narrows it to Float again.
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
                // JSONArray built from the list yields a JSON array of strings, which import reads
                // back element by element with getString.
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
        // thumbnailUrl is not written for history entries, unlike favorites, so import fills it
        // with "".
        val histArray = JSONArray()
        for (h in recentHistory) {
            histArray.put(JSONObject().apply {
                put("childProfileId", h.childProfileId)
                put("videoId", h.videoId)
                put("videoTitle", h.videoTitle)
                put("channelName", h.channelName)
                put("channelId", h.channelId)
                put("watchedDurationSeconds", h.watchedDurationSeconds)
                put("completed", h.completed)
                put("timestamp", h.timestamp)
            })
        }
        root.put("watchHistory", histArray)

        // toString produces compact JSON with no indentation, which is what encryptPayload
        // receives.
        root.toString()
    }

    /** Uploads through [backupToCloudWork]: the e-mail is checked, and the e-mail and time are recorded. */
    suspend fun backupToCloud(email: String): Result<Long> = withContext(Dispatchers.IO) { backupToCloudWork(email) }

    /** Restores through [restoreFromCloudWork] and [importDatabaseFromJson]. */
    suspend fun restoreFromCloud(email: String): Result<CloudRestoreResult> =
        withContext(Dispatchers.IO) { restoreFromCloudWork(email) }

    /**
     * يرفع النسخة الاحتياطية المشفرة إلى الخادم السحابي
     * (JSON-body form; the app calls [backupToCloud].)
     */
    suspend fun backupToCloudJson(email: String): Result<Long> = withContext(Dispatchers.IO) {
        try {
            // computeBlindEmailHash and deriveEncryptionKey both normalize internally, so passing
            // the raw e-mail gives the same hash and key as the form variant. The raw string is
            // what ends up stored in backupEmail, however.
            val emailHash = computeBlindEmailHash(email)
            val jsonStr = exportDatabaseToJson()
            val encryptedBase64 = encryptPayload(jsonStr, email)

            val bodyJson = JSONObject().apply {
                put("emailHash", emailHash)
                put("backupPayload", encryptedBase64)
            }

            // The body carries emailHash and backupPayload keys, not the action, email_hash and
            // payload form fields that backupToCloudWork sends.
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = bodyJson.toString().toRequestBody(mediaType)

            // المحاولة الأولى: /api/backup.php
            var request = Request.Builder()
                .url(PRIMARY_URL)
                .post(requestBody)
                .build()

            var response = httpClient.newCall(request).execute()
            // Only a 404 triggers the fallback URL; any other error status goes straight to the
            // failure branch. The first response is closed to release its connection, and the same
            // string-backed requestBody is sent again.
            if (response.code == 404) {
                response.close()
                // المحاولة الاحتياطية: /backup.php في الجذر
                request = Request.Builder()
                    .url(FALLBACK_URL)
                    .post(requestBody)
                    .build()
                response = httpClient.newCall(request).execute()
            }

            // string() consumes the body and can be read only once, so the text is kept for
            // parsing below.
            val resBody = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // A successful status with a non-JSON body throws JSONException, which the outer
                // catch returns as a failure.
                val resJson = JSONObject(resBody)
                if (resJson.optBoolean("success", false)) {
                    // The server's timestamp is preferred, and the local clock is used only when
                    // the response has none. The form variant always uses the local clock.
                    val timestamp = resJson.optLong("timestamp", System.currentTimeMillis())
                    
                    // حفظ الإيميل ووقت النسخة كعلامة على وجود النسخة في ذاكرة الإعدادات
                    val settings = database.parentSettingsDao().getSettings()
                    // update needs an existing row, so a missing settings row is created from
                    // createDefault with the same two fields set.
                    if (settings != null) {
                        database.parentSettingsDao().update(settings.copy(backupEmail = email, lastBackupTimestamp = timestamp))
                    } else {
                        database.parentSettingsDao().insert(ParentSettings.createDefault().copy(backupEmail = email, lastBackupTimestamp = timestamp))
                    }
                    
                    // return@withContext leaves the IO block with this value as the coroutine's
                    // result.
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
     * (JSON-body form; the app calls [restoreFromCloud].)
     */
    suspend fun restoreFromCloudJson(email: String): Result<CloudRestoreResult> = withContext(Dispatchers.IO) {
        try {
            // Only the hash is sent; the server must return the encrypted payload stored under
            // that hash.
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

            // The same rule applies as in backupToCloudJson: only a 404 from the primary URL leads
            // to the fallback request.
            var response = httpClient.newCall(request).execute()
            if (response.code == 404) {
                response.close()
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
                    // getString throws when backupPayload is missing, and the catch turns that
                    // into a failure before anything is imported.
                    val encryptedPayload = resJson.getString("backupPayload")
                    // Decryption runs before import, so a wrong e-mail fails on the tag check
                    // before any database row changes.
                    val decryptedJsonStr = decryptPayload(encryptedPayload, email)
                    
                    // التحليل والدمج في قاعدة البيانات
                    val importResult = importDatabaseFromJson(decryptedJsonStr)
                    
                    // تحديث الإيميل في الإعدادات بعد الاستعادة الناجحة
                    val settings = database.parentSettingsDao().getSettings()
                    // Only backupEmail changes here. lastBackupTimestamp is kept, whereas
                    // restoreFromCloudWork overwrites it with the current time.
                    if (settings != null) {
                        database.parentSettingsDao().update(settings.copy(backupEmail = email))
                    } else {
                        database.parentSettingsDao().insert(ParentSettings.createDefault().copy(backupEmail = email))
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

    /**
     * Merges a backup like importDatabaseFromJson, but without its safeguards: there is no
     * blank-id filtering and no fallback for unknown enum names, and every entry of every kind is
     * counted in one total.
     */
    suspend fun mergeDatabaseFromJson(jsonStr: String): CloudRestoreResult = withContext(Dispatchers.IO) {
        val root = JSONObject(jsonStr)
        var restored = 0

        // 1. إعدادات المراقب (تعمل كـ Upsert حيث يتم تحديث الأعمدة الناقصة)
        if (root.has("settings")) {
            val sObj = root.getJSONObject("settings")
            val currentSettings = database.parentSettingsDao().getSettings() ?: ParentSettings.createDefault()
            // PIN hash, salt and iterations are not copied, only the enabled flag, so a merged
            // backup can enable a PIN without changing its hash. updatedAt is also left as it was.
            val mergedSettings = currentSettings.copy(
                parentPinEnabled = sObj.optBoolean("parentPinEnabled", currentSettings.parentPinEnabled),
                allowUnknownChannels = sObj.optBoolean("allowUnknownChannels", currentSettings.allowUnknownChannels),
                eyeWarmFilterEnabled = sObj.optBoolean("eyeWarmFilterEnabled", currentSettings.eyeWarmFilterEnabled),
                eyeWarmFilterStrength = sObj.optDouble("eyeWarmFilterStrength", currentSettings.eyeWarmFilterStrength.toDouble()).toFloat(),
                maxBrightnessPercent = sObj.optInt("maxBrightnessPercent", currentSettings.maxBrightnessPercent),
                eyeBreaksEnabled = sObj.optBoolean("eyeBreaksEnabled", currentSettings.eyeBreaksEnabled),
                nightModeEnabled = sObj.optBoolean("nightModeEnabled", currentSettings.nightModeEnabled),
                nightStartHour = sObj.optInt("nightStartHour", currentSettings.nightStartHour),
                nightEndHour = sObj.optInt("nightEndHour", currentSettings.nightEndHour),
                requireMadeForKids = sObj.optBoolean("requireMadeForKids", currentSettings.requireMadeForKids)
            )
            database.parentSettingsDao().upsert(mergedSettings)
        }

        // 2. الملفات الشخصية (إدراج حسب المعرف الأصلي)
        if (root.has("profiles")) {
            val array = root.getJSONArray("profiles")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // valueOf has no fallback here, so an ageGroup or searchMode name that is not an
                // enum constant throws IllegalArgumentException. That ends the merge, and earlier
                // rows stay written. The id defaults to 0 when absent.
                val profile = ChildProfile(
                    id = obj.optLong("id"),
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
                // There is no blank check, so an entry without a channelId is still followed and
                // counted. childProfileId defaults to 0 here, where importDatabaseFromJson uses 1.
                database.followedChannelDao().follow(
                    FollowedChannel(
                        childProfileId = obj.optLong("childProfileId"),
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
                // Every favorite is inserted and counted even when videoId is empty, because
                // optString returns "" for a missing key.
                database.favoriteVideoDao().insert(
                    FavoriteVideo(
                        childProfileId = obj.optLong("childProfileId"),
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
                // An unknown status name throws instead of becoming ALLOWED as in
                // importDatabaseFromJson.
                val status = obj.optString("status", "ALLOWED").let { ChannelStatus.valueOf(it) }
                database.channelRuleDao().insertOrUpdate(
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
                // History entries get no thumbnailUrl argument here, and each one is counted
                // whether or not its videoId is blank.
                database.watchHistoryDao().insert(
                    WatchHistoryEntry(
                        childProfileId = obj.optLong("childProfileId"),
                        videoId = obj.optString("videoId"),
                        videoTitle = obj.optString("videoTitle"),
                        channelName = obj.optString("channelName"),
                        channelId = obj.optString("channelId"),
                        watchedDurationSeconds = obj.optLong("watchedDurationSeconds", 0),
                        completed = obj.optBoolean("completed", false),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                    )
                )
                restored++
            }
        }

        // Only the success flag and message are given, so the per-kind counts take whatever
        // defaults CloudRestoreResult declares.
        CloudRestoreResult(true, message = "تمت استعادة $restored عنصر")
    }

    /**
     * A null array yields an empty list, so a profile without allowedChannels, allowedVideos or
     * interests still gets non-null lists.
     */
    private fun parseStringList(array: JSONArray?): List<String> {
        val list = mutableListOf<String>()
        if (array == null) return list
        for (i in 0 until array.length()) {
            list.add(array.getString(i))
        }
        return list
    }
}

/**
 * Uploads the encrypted export as a form post to the primary URL, then the fallback URL. It
 * returns the local time of the upload on success and a failure Result for invalid input, for
 * server refusal or for any exception.
 */
internal suspend fun CloudBackupManager.backupToCloudWork(email: String): Result<Long> {
    // Normalizing once here makes the hash, the key and the stored backupEmail all use the same
    // lowercase trimmed form.
    val normalizedEmail = email.trim().lowercase()

    if (!normalizedEmail.contains("@") || !normalizedEmail.contains(".")) {
        return Result.failure(IllegalArgumentException("يرجى إدخال بريد إلكتروني صحيح"))
    }

    try {
        val emailHash = computeBlindEmailHash(normalizedEmail)
        val json = exportDatabaseToJson()
        val encryptedPayload = encryptPayload(json, normalizedEmail)
        // The form fields are action, email_hash and payload, which differ from the JSON keys used
        // by backupToCloudJson.
        val form = FormBody.Builder()
            .add("action", "backup")
            .add("email_hash", emailHash)
            .add("payload", encryptedPayload)
            .build()

        // lastJson keeps the most recent parsed reply, lastError the most recent exception, and
        // successJson the first reply whose success flag is true.
        var lastJson: JSONObject? = null
        var lastError: Exception? = null
        var successJson: JSONObject? = null

        // Try the primary endpoint first, then the fallback.
        for (url in listOf(PRIMARY_URL, FALLBACK_URL)) {
            try {
                val request = Request.Builder().url(url).post(form).build()
                val response = httpClient.newCall(request).execute()
                val responseBody = response.body?.string().orEmpty()

                // Any non-2xx status, not only 404, or an empty body moves on to the next URL. If
                // both URLs fail this way, lastJson and lastError stay null.
                if (!response.isSuccessful || responseBody.isBlank()) continue

                // A reply that parses but reports success false is remembered in lastJson, and the
                // loop still tries the next URL.
                JSONObject(responseBody).also { parsed ->
                    lastJson = parsed
                    if (parsed.optBoolean("success", false)) {
                        successJson = parsed
                    }
                }
            } catch (error: Exception) {
                lastError = error
            }

            // The loop stops at the first server reporting success, so the fallback is contacted
            // only after the primary did not succeed.
            if (successJson != null) break
        }

        // Copying to a local val lets the compiler smart-cast; successJson is a captured var and
        // cannot be narrowed directly.
        val result = successJson
        if (result == null) {
            // optString returns "" when message is missing, so once any reply parsed, the error
            // text comes from it, even if that text is empty. lastError and the default text are
            // used only when nothing parsed.
            val backendMessage = lastJson
                ?.optString("message")
                ?: lastError?.localizedMessage
                ?: "فشل الاتصال بسحابة cloud.example"
            return Result.failure(Exception(backendMessage))
        }

        // The local clock is used; any timestamp in the server reply is ignored.
        val now = System.currentTimeMillis()
        val dao = database.parentSettingsDao()
        val current = dao.getSettings() ?: ParentSettings.createDefault()
        // Settings are written only after a server confirmed success, so lastBackupTimestamp never
        // records a failed attempt.
        dao.upsert(current.copy(backupEmail = normalizedEmail, lastBackupTimestamp = now))

        // Only the first 8 of the 64 hex characters are logged, so the full hash does not appear
        // in logs.
        AppLog.i(TAG, "Cloud backup completed successfully for hash ${emailHash.take(8)}...")
        return Result.success(now)
    } catch (error: Throwable) {
        AppLog.e(TAG, "backupToCloud failed", error)
        return Result.failure(error)
    }
}

/**
 * Downloads the encrypted backup by hash from the primary URL, then the fallback URL, decrypts it
 * with the e-mail, imports it, and records the e-mail and the restore time. Every error is
 * returned as a failure Result rather than thrown.
 */
internal suspend fun CloudBackupManager.restoreFromCloudWork(email: String): Result<CloudRestoreResult> {
    val normalizedEmail = email.trim().lowercase()

    if (!normalizedEmail.contains("@") || !normalizedEmail.contains(".")) {
        return Result.failure(IllegalArgumentException("يرجى إدخال بريد إلكتروني صحيح"))
    }

    try {
        val emailHash = computeBlindEmailHash(normalizedEmail)
        // The action field tells the server this is a restore, and no payload is sent.
        val form = FormBody.Builder()
            .add("action", "restore")
            .add("email_hash", emailHash)
            .build()

        // encryptedPayload stays null until a server replies with success true.
        var encryptedPayload: String? = null
        var lastError: Exception? = null

        // The first endpoint that reports success ends the search, even if its payload is blank.
        for (url in listOf(PRIMARY_URL, FALLBACK_URL)) {
            try {
                val request = Request.Builder().url(url).post(form).build()
                val response = httpClient.newCall(request).execute()
                val responseBody = response.body?.string().orEmpty()

                // Non-2xx status codes and empty bodies move on to the fallback URL without
                // recording an error.
                if (!response.isSuccessful || responseBody.isBlank()) continue

                val parsed = JSONObject(responseBody)
                // A reply with success false is not remembered, so a refusal from both URLs ends
                // with the default message unless an exception occurred.
                if (!parsed.optBoolean("success", false)) continue
                // optString yields "" when payload is missing, and the blank check below turns
                // that into a failure.
                encryptedPayload = parsed.optString("payload")
            } catch (error: Exception) {
                lastError = error
                continue
            }
            // The break is reached only after a success reply, because every other path continues
            // the loop.
            break
        }

        // Both null (no success reply) and "" (success without payload) fail here, using the last
        // exception's message when there was one.
        if (encryptedPayload.isNullOrBlank()) {
            return Result.failure(
                Exception(lastError?.localizedMessage ?: "لم يتم العثور على نسخة احتياطية مرتبطة بهذا البريد")
            )
        }

        // A wrong key or corrupted data throws here and is returned by the outer catch, before any
        // database write.
        val json = decryptPayload(encryptedPayload, normalizedEmail)
        // importDatabaseFromJson switches to Dispatchers.IO itself, so calling it from this
        // suspend function needs no extra context.
        val result = importDatabaseFromJson(json)

        // Restoring stamps lastBackupTimestamp with the current time, not the time the backup was
        // made.
        val dao = database.parentSettingsDao()
        // A missing settings row is created from defaults, so the e-mail and time are recorded
        // even on a fresh install.
        val current = dao.getSettings() ?: ParentSettings.createDefault()
        dao.upsert(
            current.copy(
                backupEmail = normalizedEmail,
                lastBackupTimestamp = System.currentTimeMillis()
            )
        )

        AppLog.i(TAG, "Cloud restore succeeded: ${result.message}")
        return Result.success(result)
    } catch (error: Throwable) {
        AppLog.e(TAG, "restoreFromCloud failed", error)
        return Result.failure(error)
    }
}

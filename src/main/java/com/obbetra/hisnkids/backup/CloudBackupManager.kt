package com.obbetra.hisnkids.backup

import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.ChannelRule
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import com.obbetra.hisnkids.kids.model.FollowedChannel
import com.obbetra.hisnkids.kids.model.ParentSettings
import com.obbetra.hisnkids.kids.model.SearchMode
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Reads a JSON backup into the local database, section by section in a fixed order. Top-level
 * sections that are missing are skipped rather than treated as errors.
 */
class CloudBackupManager {

    /**
     * Restores settings, profiles, followed channels, favorites, channel rules and
     * watch history from a JSON backup and reports how many entries were restored.
     */
    suspend fun importDatabaseFromJson(jsonStr: String): CloudRestoreResult = withContext(Dispatchers.IO) {
        // Malformed JSON throws here, before any section has been written.
        val root = JSONObject(jsonStr)
        var profilesRestored = 0
        var channelsRestored = 0
        var historyRestored = 0

        // 1. Restore Settings
        root.optJSONObject("settings")?.let { s ->
            val existing = database.parentSettingsDao().getSettings() ?: ParentSettings.createDefault()
            // Starts from the stored settings, or the defaults when none are stored. A key missing
            // from the backup keeps its current value, and updatedAt is always set to the time of
            // the restore.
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
            database.parentSettingsDao().upsert(updated)
        }

        // 2. Restore Profiles
        root.optJSONArray("profiles")?.let { arr ->
            for (i in 0 until arr.length()) {
                // getJSONObject throws if an array element is not an object. An element inside
                // allowedChannels, allowedVideos or interests that cannot be read as a string
                // (getString) also throws.
                val p = arr.getJSONObject(i)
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

                // Fields missing from the backup get fixed defaults. For example, an entry with
                // only a name gets birthYear 2020, AGE_6_8 and 60 daily minutes. An unknown
                // ageGroup or searchMode name falls back to its default instead of failing. The
                // avatar key is tried first, then avatarId.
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
                    searchMode = try { SearchMode.valueOf(p.optString("searchMode", "SAFE_RECOMMENDED")) } catch (e: Exception) { SearchMode.SAFE_RECOMMENDED },
                    allowShorts = p.optBoolean("allowShorts", false),
                    allowLive = p.optBoolean("allowLive", false)
                )
                // Every profile entry is inserted and counted. There is no blank check here,
                // unlike the later sections.
                database.childProfileDao().insert(profile)
                profilesRestored++
            }
        }

        // 3. Restore Followed Channels
        root.optJSONArray("followedChannels")?.let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                // A missing childProfileId becomes 1. The same default is used for favorites and
                // watch history.
                val channel = FollowedChannel(
                    childProfileId = c.optLong("childProfileId", 1L),
                    channelId = c.optString("channelId"),
                    channelName = c.optString("channelName"),
                    avatarUrl = c.optString("avatarUrl", ""),
                    followedAt = c.optLong("followedAt", System.currentTimeMillis())
                )
                // Entries with a blank channelId are dropped and not counted in channelsRestored.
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
                // The channelName key takes precedence over channelTitle, and addedAt over
                // addedTimestamp. Either key name is accepted.
                val fav = FavoriteVideo(
                    childProfileId = f.optLong("childProfileId", 1L),
                    videoId = f.optString("videoId"),
                    videoTitle = f.optString("videoTitle"),
                    channelTitle = f.optString("channelName", f.optString("channelTitle", "")),
                    channelId = f.optString("channelId", ""),
                    thumbnailUrl = f.optString("thumbnailUrl", ""),
                    durationSeconds = f.optLong("durationSeconds", 0L),
                    addedTimestamp = f.optLong("addedAt", f.optLong("addedTimestamp", System.currentTimeMillis()))
                )
                // Favorites are inserted but never counted. The result carries no favorites total.
                if (fav.videoId.isNotBlank()) {
                    database.favoriteVideoDao().insert(fav)
                }
            }
        }

        // 5. Restore Channel Rules
        root.optJSONArray("channelRules")?.let { arr ->
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                // An unknown or missing status becomes ALLOWED.
                val rule = ChannelRule(
                    channelId = r.optString("channelId"),
                    channelName = r.optString("channelName"),
                    status = try { ChannelStatus.valueOf(r.optString("status", "ALLOWED")) } catch (e: Exception) { ChannelStatus.ALLOWED },
                    updatedAt = r.optLong("updatedAt", System.currentTimeMillis())
                )
                // Rules go through insertOrUpdate, so a rule restored for an existing channel
                // replaces it. Rules are not counted in the result.
                if (rule.channelId.isNotBlank()) {
                    database.channelRuleDao().insertOrUpdate(rule)
                }
            }
        }

        // 6. Restore Watch History
        root.optJSONArray("watchHistory")?.let { arr ->
            for (i in 0 until arr.length()) {
                val h = arr.getJSONObject(i)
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
                // Only entries with a non-blank videoId are inserted and counted in
                // historyRestored.
                if (history.videoId.isNotBlank()) {
                    database.watchHistoryDao().insert(history)
                    historyRestored++
                }
            }
        }

        // The message reports only the profile and channel counts. The history count is passed in
        // the result but left out of the text.
        val msg = "تمت استعادة $profilesRestored أطفال و $channelsRestored قنوات بنجاح"
        // Success is always true once every section has been processed. Any parsing error before
        // this point is thrown out of the method instead of producing a result.
        CloudRestoreResult(true, profilesRestored, channelsRestored, historyRestored, msg)
    }

}

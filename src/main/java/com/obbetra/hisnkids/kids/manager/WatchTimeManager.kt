/*
 * Keeps each child's watched seconds for today in private shared preferences and publishes a
 * derived WatchTimeSummary through a StateFlow. The add, refresh and reset methods each read or
 * write today's stored count and then call publish with that profile's limit. canStartNewVideo
 * reads only the last published summary, so it reflects whichever profile was published most
 * recently. A null profile makes every update a no-op.
 */
package com.obbetra.hisnkids.kids.manager

import android.content.Context
import android.content.SharedPreferences
import com.obbetra.hisnkids.kids.model.ChildProfile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WatchTimeManager(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "watch_time",
            Context.MODE_PRIVATE,
        )
    private val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
    /**
     * Placeholder summary shown before the first publish: a 60-minute limit, nothing used, not
     * exceeded.
     */
    private val _summary = MutableStateFlow(WatchTimeSummary(60, 0, 60, false))
    val summary: StateFlow<WatchTimeSummary> = _summary.asStateFlow()

    private fun key(childId: Long): String {
        // SimpleDateFormat is not thread-safe, so formatting is synchronized; because the key
        // embeds the date, each new day starts from zero without deleting old entries.
        val day = synchronized(dayFormat) { dayFormat.format(Date()) }
        return "used_${childId}_$day"
    }

    fun usedSecondsToday(childId: Long): Long = prefs.getLong(key(childId), 0L)

    fun addPlayedSeconds(profile: ChildProfile?, seconds: Int = 1) {
        if (profile == null) return
        // Adds to today's stored total, e.g. 120 stored plus the default 1 gives 121.
        val total = usedSecondsToday(profile.id) + seconds
        prefs.edit().putLong(key(profile.id), total).apply()
        publish(profile, total)
    }

    fun refreshUsage(profile: ChildProfile?) {
        if (profile == null) return
        publish(profile, usedSecondsToday(profile.id))
    }

    fun resetTodayUsage(profile: ChildProfile?) {
        if (profile == null) return
        prefs.edit().putLong(key(profile.id), 0L).apply()
        publish(profile, 0L)
    }

    private fun publish(profile: ChildProfile, usedSeconds: Long) {
        val limitMinutes = profile.dailyWatchLimitMinutes
        // A limit of zero or less means watching is unlimited.
        if (limitMinutes <= 0) {
            _summary.value = WatchTimeSummary(
                dailyLimitMinutes = -1,
                usedMinutesToday = (usedSeconds / 60L).toInt(),
                remainingMinutesToday = 9999,
                isTimeExceeded = false,
            )
            return
        }
        // Example: a 30-minute limit is 1800 s; after 1750 s used, 50 s remain, which round up to
        // 1 minute; after 1900 s, remaining clamps to 0 and the limit counts as exceeded.
        val limitSeconds = limitMinutes * 60L
        val remaining = (limitSeconds - usedSeconds).coerceAtLeast(0L)
        _summary.value = WatchTimeSummary(
            dailyLimitMinutes = limitMinutes,
            usedMinutesToday = (usedSeconds / 60L).toInt(),
            // Remaining minutes are rounded up.
            remainingMinutesToday = ((remaining + 59L) / 60L).toInt(),
            isTimeExceeded = usedSeconds >= limitSeconds,
        )
    }

    fun canStartNewVideo(): Boolean {
        val current = _summary.value
        // A negative limit marks unlimited mode from publish.
        if (current.dailyLimitMinutes < 0) return true
        return !current.isTimeExceeded
    }
}

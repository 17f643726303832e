package com.obbetra.hisnkids.data

import androidx.room.TypeConverter
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.RequestStatus
import com.obbetra.hisnkids.kids.model.SearchMode
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Enums are stored by name, so SQL can compare with literals such as 'PENDING'. A string list is
 * stored as one JSON array, so commas or quotes inside an item survive the round trip.
 */
class KidsConverters {
    @TypeConverter fun fromAgeGroup(value: AgeGroup): String = value.name
    /**
     * valueOf throws IllegalArgumentException for a name that is no longer in AgeGroup, so
     * renaming or removing a constant breaks rows already stored. The same holds for every enum
     * below.
     */
    @TypeConverter fun toAgeGroup(value: String): AgeGroup = AgeGroup.valueOf(value)

    @TypeConverter fun fromChannelStatus(value: ChannelStatus): String = value.name
    @TypeConverter fun toChannelStatus(value: String): ChannelStatus = ChannelStatus.valueOf(value)

    @TypeConverter fun fromSearchMode(value: SearchMode): String = value.name
    @TypeConverter fun toSearchMode(value: String): SearchMode = SearchMode.valueOf(value)

    @TypeConverter fun fromRequestStatus(value: RequestStatus): String = value.name
    @TypeConverter fun toRequestStatus(value: String): RequestStatus = RequestStatus.valueOf(value)

    @TypeConverter fun fromDecisionType(value: DecisionType): String = value.name
    @TypeConverter fun toDecisionType(value: String): DecisionType = DecisionType.valueOf(value)

    /**
     * For example, listOf("a,b", "c") is stored as ["a,b","c"] and reads back as two items.
     */
    @TypeConverter fun fromStringList(value: List<String>): String = Json.encodeToString(value)
    /**
     * Throws on text that is not a JSON array of strings.
     */
    @TypeConverter fun toStringList(value: String): List<String> = Json.decodeFromString(value)
}

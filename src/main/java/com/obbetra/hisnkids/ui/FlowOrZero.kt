package com.obbetra.hisnkids.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Emits 0 in place of a missing value. */
internal fun Flow<Long?>.orZero(): Flow<Long> = map { it ?: 0L }

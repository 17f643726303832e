/*
 * Declares the three review states a channel rule can take.
 */
package com.obbetra.hisnkids.kids.model

enum class ChannelStatus { ALLOWED, BLOCKED, NEEDS_REVIEW }

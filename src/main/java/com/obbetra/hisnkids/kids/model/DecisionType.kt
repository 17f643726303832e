package com.obbetra.hisnkids.kids.model

/** A child's feedback on a video, stored by name: ALLOW for a like, BLOCK for a dislike. */
enum class DecisionType {
    /**
     * Stored by name, so renaming a constant leaves rows already saved unreadable as this enum.
     */
    ALLOW,
    BLOCK
}

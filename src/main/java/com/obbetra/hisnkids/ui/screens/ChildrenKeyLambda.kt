package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.model.ChildProfile

/** Maps a list index to the key of the profile at that position. */
class ChildrenKeyLambda(
  private val key: Function1<ChildProfile, Any>,
  private val items: List<ChildProfile>
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBounds if index is outside items; items must match the list's item count.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

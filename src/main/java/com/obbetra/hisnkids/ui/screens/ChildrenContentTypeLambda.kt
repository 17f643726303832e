package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.model.ChildProfile

/** Maps a list index to the content type of the profile at that position. */
class ChildrenContentTypeLambda(
  private val contentType: Function1<ChildProfile, Any?>,
  private val items: List<ChildProfile>
) : Function1<Int, Any?> {
    /**
     * Index must be within items, which has to be the same list given to the lazy list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

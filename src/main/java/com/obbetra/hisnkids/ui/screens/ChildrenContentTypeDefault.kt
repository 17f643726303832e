/*
 * Returns null as the content type for every child profile.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.kids.model.ChildProfile

object ChildrenContentTypeDefault : Function1<ChildProfile, Nothing?> {
    override fun invoke(it: ChildProfile): Nothing? = null
}

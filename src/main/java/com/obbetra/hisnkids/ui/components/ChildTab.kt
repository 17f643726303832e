/*
 * Names the tabs a child can switch between: home, followed and search.
 */
package com.obbetra.hisnkids.ui.components

// ── Tab definitions ────────────────────────────────────────────────────────

enum class ChildTab {
    HOME, FOLLOWED, SEARCH
}

package com.obbetra.hisnkids.ui.components

/**
 * Tracks how many seconds have been watched in this session. It lives in memory
 * as a process-wide singleton, so it survives lifecycle changes (rotations, app
 * backgrounding) and resets only when the process itself is killed.
 */
object EyeBreakTracker {
    const val WATCH_SECONDS = 20 * 60      // show a break after this much watch time
    const val BREAK_SECONDS = 20            // how long the break screen lasts

    /**
     * Volatile makes each write visible to other threads, but a read-then-increment is still not
     * atomic.
     */
    @Volatile
    var watchedSeconds: Int = 0
}

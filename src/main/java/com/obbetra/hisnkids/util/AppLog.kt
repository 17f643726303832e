package com.obbetra.hisnkids.util

import android.util.Log

/** The app's log: one place that writes to android.util.Log. */
object AppLog {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    /**
     * With a null throwable only the message is logged; otherwise its stack trace follows the
     * message.
     */
    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}

package com.obbetra.hisnkids.kids.model

/** Whether the app is currently running in child-facing or parent-facing mode. */
enum class KidsMode { CHILD, PARENT }

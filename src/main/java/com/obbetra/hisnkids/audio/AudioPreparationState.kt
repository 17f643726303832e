/*
 * Lists four preparation states: idle, preparing, ready and failed.
 */
package com.obbetra.hisnkids.audio

enum class AudioPreparationState {
    IDLE,
    PREPARING,
    READY,
    FAILED
}

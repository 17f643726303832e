package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * Kids-Mode Parent Settings.
 * Stores PIN configuration and enforcement scope.
 * A single instance is used (id = 1).
 */
@Serializable
data class ParentSettings(
    val id: Long = SINGLETON_ID,
    
    /**
     * Whether Parent PIN is enabled.
     */
    val parentPinEnabled: Boolean = false,
    
    /**
     * PBKDF2 hash of the PIN.
     */
    val parentPinHash: String? = null,
    
    /**
     * Salt for PBKDF2.
     */
    val parentPinSalt: String? = null,
    
    /**
     * PBKDF2 iteration count.
     */
    val parentPinIterations: Int = DEFAULT_PBKDF2_ITERATIONS,
    
    /**
     * Active child profile ID for this device.
     */
    val activeChildProfileId: Long? = null,
    
    /**
     * Whether unknown external channels are allowed.
     */
    val allowUnknownChannels: Boolean = true,
    
    // ==================== PIN LOCKOUT ====================
    
    /**
     * Number of consecutive failed PIN attempts.
     */
    val failedPinAttempts: Int = 0,
    
    /**
     * Timestamp when lockout expires (0 = no lockout).
     */
    val lockoutUntilTimestamp: Long = 0,
    
    // ==================== AUDIO ====================
    
    /**
     * Whether audio processing is required for video validation.
     * Default: true
     */
    val audioProcessingRequired: Boolean = true,
    
    // ==================== EYE-HEALTH SETTINGS ====================
    
    /**
     * Enable warm filter.
     * Default: true
     */
    val eyeWarmFilterEnabled: Boolean = true,
    
    /**
     * Warm filter strength.
     * Default: 0.20
     */
    val eyeWarmFilterStrength: Float = 0.2f,
    
    /**
     * Maximum brightness cap as percentage.
     * Default: 50%
     */
    val maxBrightnessPercent: Int = 50,
    
    /**
     * Enable eye-break reminders.
     * Default: true
     */
    val eyeBreaksEnabled: Boolean = true,
    
    /**
     * Enable night mode scheduling.
     * Default: true
     */
    val nightModeEnabled: Boolean = true,
    
    /**
     * Night start hour (24h format).
     * Default: 19 (7 PM)
     */
    val nightStartHour: Int = 19,
    
    /**
     * Night end hour (24h format).
     * Default: 6 (6 AM)
     */
    val nightEndHour: Int = 6,
    
    // ==================== IMPORT ====================
    
    /**
     * Require "Made for Kids" flag for imported videos.
     * Default: false
     */
    val requireMadeForKids: Boolean = false,
    
    // ==================== BACKUP ====================
    
    /**
     * Email address for backups.
     * Empty by default.
     */
    val backupEmail: String = "",
    
    /**
     * Timestamp (epoch ms) of the last completed backup.
     */
    val lastBackupTimestamp: Long = 0,
    
    // ==================== TIMESTAMPS ====================
    
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Both defaults here feed the constructor, so settings built with no arguments get id
     * SINGLETON_ID and DEFAULT_PBKDF2_ITERATIONS; changing either value changes every default
     * instance.
     */
    companion object {
        /**
         * Every instance built with the default id gets this value, so two default-built settings
         * share one id; callers rely on that to treat the settings as one record.
         */
        const val SINGLETON_ID = 1L
        /**
         * Only the default for new settings: a stored instance keeps its own parentPinIterations,
         * so a saved hash stays checkable when this value changes, provided verification reads the
         * count from the instance rather than from this constant.
         */
        const val DEFAULT_PBKDF2_ITERATIONS = 100000
        
        /**
         * Create default settings (PIN disabled).
         */
        fun createDefault(): ParentSettings = ParentSettings()
    }
}

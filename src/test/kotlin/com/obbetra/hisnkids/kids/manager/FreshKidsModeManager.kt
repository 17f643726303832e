package com.obbetra.hisnkids.kids.manager

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obbetra.hisnkids.data.KidsDatabase
import com.obbetra.hisnkids.kids.model.ChildProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * KidsModeManager.getInstance on an empty database: the process-wide singletons of the previous
 * test are dropped first. Returns once the first start has stored the default settings.
 */
fun freshKidsModeManager(): KidsModeManager {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // Clears the private static instance field of both classes. The old database is closed before
    // its file is deleted.
    for (owner in listOf(KidsModeManager::class.java, KidsDatabase::class.java)) {
        val field = owner.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as? KidsDatabase)?.close()
        field.set(null, null)
    }
    // Deleting the file ensures the next getInstance starts from an empty database.
    context.deleteDatabase("hisn_kids.db")
    val manager = KidsModeManager.getInstance(context)
    // Waits at most 10 s for isOnboardingRequired to emit true.
    runBlocking { withTimeout(10_000) { manager.isOnboardingRequired.first { it } } }
    return manager
}

/** A fresh manager after onboarding with PIN 1234 and [child] as the first, active child. */
fun onboardedKidsModeManager(child: ChildProfile = ChildProfile(name = "Sara")): KidsModeManager =
    freshKidsModeManager().also { runBlocking { it.completeOnboarding("1234", child) } }

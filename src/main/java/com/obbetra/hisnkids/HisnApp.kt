package com.obbetra.hisnkids

import android.app.Application
import android.os.Build
import com.obbetra.hisnkids.audio.DtlnAudioSeparationEngine
import com.obbetra.hisnkids.backup.CloudBackupManager
import com.obbetra.hisnkids.data.KidsDatabase
import com.obbetra.hisnkids.extractor.NewPipeVideoPlatformRepository
import com.obbetra.hisnkids.extractor.VideoPlatformRepository
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.manager.WatchTimeManager
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.kids.recommendation.KidsRecommendationEngine
import com.obbetra.hisnkids.playback.OfflineVideoManager
import com.obbetra.hisnkids.util.AppLog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Application class for Hisn Kids.
 * Provides global access to singleton dependencies and manages the lifecycle of core app components
 * like the database, audio processors, and managers.
 *
 * The DtlnAudioSeparationEngine runs model loading and warmup in a background coroutine.
 */
class HisnApp : Application() {

    /** 
     * Core dependencies initialized during startup.
     */
    lateinit var database: KidsDatabase
        private set
    lateinit var modeManager: KidsModeManager
        private set
    lateinit var contentPolicy: KidsContentPolicy
        private set
    lateinit var videoRepository: VideoPlatformRepository
        private set
    lateinit var recommendationEngine: KidsRecommendationEngine
        private set
    lateinit var watchTimeManager: WatchTimeManager
        private set
    lateinit var offlineVideoManager: OfflineVideoManager
        private set
    lateinit var cloudBackupManager: CloudBackupManager
        private set
    lateinit var dtlnEngine: DtlnAudioSeparationEngine
        private set

    /**
     * Controller combining the separation engine with the audio processor.
     */
    lateinit var audioController: com.obbetra.hisnkids.audio.AudioProcessingController
        private set

    companion object {
        private lateinit var instance: HisnApp

        /** Returns the singleton instance of the application. */
        fun getInstance(): HisnApp = instance
    }

    /**
     * One-time setup of the app's components.
     */
    override fun onCreate() {
        super.onCreate()
        // This is set before any other setup, so getInstance() works for code that runs during the
        // rest of onCreate. Calling getInstance() before onCreate throws, because the property is
        // not yet initialized.
        instance = this

        // Remove previously stored model files
        File(filesDir, "models").deleteRecursively()
        
        // Clear stored audio engine preferences
        getSharedPreferences("audio_engine", MODE_PRIVATE).edit().clear().apply()

        AppLog.i("HisnApp", "start: ${Build.MODEL} Android ${Build.VERSION.RELEASE} cores=${Runtime.getRuntime().availableProcessors()}")
        
        // Global crash handler
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { th, ex ->
            AppLog.e("HisnCrash", "Uncaught on ${th.name}", ex)
            // Passing the exception on keeps the platform's default crash behaviour. When no
            // earlier handler exists, the exception is only logged.
            defaultHandler?.uncaughtException(th, ex)
        }

        // Initialize core infrastructure
        database = KidsDatabase.getInstance(this)
        modeManager = KidsModeManager.getInstance(this)
        // The order matters here: the content policy needs modeManager, and the recommendation
        // engine needs contentPolicy.
        contentPolicy = KidsContentPolicy(modeManager)
        videoRepository = NewPipeVideoPlatformRepository()
        recommendationEngine = KidsRecommendationEngine(contentPolicy)
        watchTimeManager = WatchTimeManager(this)
        offlineVideoManager = OfflineVideoManager(this, database.offlineVideoDao())
        cloudBackupManager = CloudBackupManager(database)
        
        // Initialize Audio Separation Engine (DTLN)
        // Load models from assets and warm up in background.
        try {
            // Both model files must load before the engine is built; if either asset read throws,
            // the catch below builds the engine without model data instead.
            val model1Bytes = assets.open("models/dtln/model_1.onnx").use { it.readBytes() }
            val model2Bytes = assets.open("models/dtln/model_2.onnx").use { it.readBytes() }
            dtlnEngine = DtlnAudioSeparationEngine(model1Bytes, model2Bytes)
            
            // Load and warm up the engine off the main thread
            CoroutineScope(Dispatchers.Default).launch {
                // load() must finish before warmup(), since both run in order in the same
                // coroutine. The engine is assigned before this runs, so callers can reach it
                // before it is loaded or warmed up.
                dtlnEngine.load()
                dtlnEngine.warmup()
                AppLog.i("HisnApp", "DTLN audio separation engine initialized and warmed up")
            }
        } catch (e: Throwable) {
            // Catching Throwable also covers errors such as running out of memory while reading
            // the model bytes, so startup always continues with a usable dtlnEngine.
            AppLog.e("HisnApp", "Failed to load DTLN models from assets", e)
            // Fall back to an engine created without model data
            dtlnEngine = DtlnAudioSeparationEngine()
        }

        // Initialize Audio Processing Subsystem
        val audioProcessor = com.obbetra.hisnkids.audio.HisnAudioProcessor(dtlnEngine)
        // The controller and processor share one dtlnEngine, either the loaded one or the
        // fallback.
        audioController = com.obbetra.hisnkids.audio.AudioProcessingController(dtlnEngine, audioProcessor)
    }
}

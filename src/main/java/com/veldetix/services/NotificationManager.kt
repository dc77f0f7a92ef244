package com.veldetix.services

import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.veldetix.workers.NotificationCheckWorker
import com.veldetix.workers.NotificationSyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NotificationManager private constructor(private val context: Context) : DefaultLifecycleObserver {
    
    companion object {
        private const val TAG = "NotificationManager"
        
        @Volatile
        private var INSTANCE: NotificationManager? = null
        
        fun getInstance(context: Context): NotificationManager {
            return INSTANCE ?: synchronized(this) {
                // Stores the application context, so the singleton never holds an Activity. The
                // second null check inside the lock stops two threads from each creating an
                // instance.
                INSTANCE ?: NotificationManager(context.applicationContext).also { 
                    // The observer is added once, only when the instance is created. Lifecycle
                    // requires addObserver on the main thread, so the first getInstance call must
                    // happen there.
                    INSTANCE = it
                    // Register lifecycle observer
                    ProcessLifecycleOwner.get().lifecycle.addObserver(it)
                }
            }
        }
    }
    
    private val notificationRepository = NotificationRepository(context)
    private val realtimeService = RealtimeNotificationService(context)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main dispatcher keeps
     * isAppInForeground reads in the same thread as the lifecycle callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    /**
     * 0L means no user; connection, sync stop and checks are skipped while it holds.
     */
    private var currentUserId: Long = 0L
    private var isAppInForeground = false
    
    /**
     * Initialize the notification system for a user
     */
    fun initialize(userId: Long, deviceToken: String? = null) {
        currentUserId = userId
        notificationRepository.setUserId(userId)
        
        Log.d(TAG, "Initializing notification system for user $userId")
        
        // Register device token if provided
        if (deviceToken != null) {
            registerDeviceToken(userId, deviceToken)
        }
        
        // Start background sync
        startBackgroundSync(userId)
        
        // Start real-time connection if app is in foreground
        if (isAppInForeground) {
            // If the app was already in the foreground, onStart ran before a user was set and did
            // not connect, so the connection starts here.
            startRealtimeConnection(userId)
        }
    }
    
    /**
     * Register device token
     */
    fun registerDeviceToken(userId: Long, deviceToken: String) {
        scope.launch {
            try {
                val result = notificationRepository.registerDeviceToken(userId, deviceToken)
                if (result.isSuccess) {
                    Log.d(TAG, "Device token registered successfully")
                } else {
                    Log.e(TAG, "Failed to register device token: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error registering device token", e)
            }
        }
    }
    
    /**
     * Start real-time notification connection
     */
    fun startRealtimeConnection(userId: Long) {
        if (userId == 0L) return
        
        Log.d(TAG, "Starting real-time connection")
        realtimeService.startRealtimeConnection(userId)
    }
    
    /**
     * Stop real-time notification connection
     */
    fun stopRealtimeConnection() {
        Log.d(TAG, "Stopping real-time connection")
        realtimeService.disconnect()
    }
    
    /**
     * Start background sync
     */
    private fun startBackgroundSync(userId: Long) {
        Log.d(TAG, "Starting background sync")
        
        // Start periodic sync
        NotificationSyncWorker.startPeriodicSync(context, userId)
    }
    
    /**
     * Stop background sync
     */
    private fun stopBackgroundSync(userId: Long) {
        Log.d(TAG, "Stopping background sync")
        
        NotificationSyncWorker.stopPeriodicSync(context, userId)
    }
    
    /**
     * Check for notifications immediately
     */
    fun checkNotificationsNow(userId: Long = currentUserId) {
        if (userId == 0L) return
        
        Log.d(TAG, "Checking notifications now")
        NotificationCheckWorker.checkNow(context, userId)
    }
    
    /**
     * Get notification repository
     */
    fun getRepository() = notificationRepository
    
    /**
     * Get real-time service
     */
    fun getRealtimeService() = realtimeService
    
    /**
     * Get current user ID
     */
    fun getCurrentUserId() = currentUserId
    
    /**
     * Check if real-time connection is active
     */
    fun isRealtimeConnected() = realtimeService.isConnected()
    
    /**
     * Cleanup resources
     */
    fun cleanup() {
        Log.d(TAG, "Cleaning up notification manager")
        
        stopRealtimeConnection()
        
        if (currentUserId != 0L) {
            stopBackgroundSync(currentUserId)
        }
        
        // Also drops any pending 30-second disconnect launched by onStop; the scope itself stays
        // usable for a later initialize().
        scope.coroutineContext.cancelChildren()
        currentUserId = 0L
    }
    
    // Lifecycle observer methods
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        isAppInForeground = true
        Log.d(TAG, "App moved to foreground")
        
        // Start real-time connection when app comes to foreground
        if (currentUserId != 0L) {
            startRealtimeConnection(currentUserId)
        }
    }
    
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        isAppInForeground = false
        Log.d(TAG, "App moved to background")
        
        // Keep real-time connection active briefly in background,
        // then disconnect unless the app came back to the foreground
        scope.launch {
            // The flag is checked after the delay, so returning to the foreground within 30000 ms
            // keeps the connection. Each onStop starts its own timer.
            delay(30000) // 30 seconds
            if (!isAppInForeground) {
                stopRealtimeConnection()
            }
        }
    }
}

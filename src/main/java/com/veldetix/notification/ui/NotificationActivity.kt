/*
 * Shows the user's notifications in a list and lets them refresh, mark one or all as read, and tap
 * an item. The activity takes the shared VeldetixNotificationManager and, from lifecycleScope
 * coroutines, collects four of its flows: the list, the unread count, loading and error. Each flow
 * drives one update method, so the screen redraws from manager state rather than from call
 * results. Call results are only used for toasts. Views must be bound and the adapter created
 * before collection starts, because the collectors write to them.
 */
package com.veldetix.notification.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldetix.R
import com.veldetix.notification.data.NotificationItem
import com.veldetix.notification.manager.VeldetixNotificationManager
import kotlinx.coroutines.launch

class NotificationActivity : AppCompatActivity() {
    
    private lateinit var notificationManager: VeldetixNotificationManager
    private lateinit var adapter: NotificationAdapter
    
    // UI Components
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var btnRefresh: Button
    private lateinit var btnMarkAllRead: Button
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        
        // Initialize notification manager
        notificationManager = VeldetixNotificationManager.getInstance(this)
        // The initialize call runs in its own coroutine, so onCreate carries on with setup and the
        // first load without waiting for it to finish.
        lifecycleScope.launch {
            notificationManager.initialize()
        }
        
        // The order matters: views and the adapter have to exist before the collectors in
        // setupObservers can touch them, and the collectors are attached before the first load.
        setupUI()
        setupRecyclerView()
        setupObservers()
        setupClickListeners()
        
        // Load notifications when activity starts
        loadNotifications()
    }
    
    private fun setupUI() {
        // Initialize UI components
        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        tvError = findViewById(R.id.tvError)
        layoutEmpty = findViewById(R.id.layoutEmpty)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnMarkAllRead = findViewById(R.id.btnMarkAllRead)
        
        // Setup toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }
    
    private fun setupRecyclerView() {
        adapter = NotificationAdapter { notification ->
            handleNotificationClick(notification)
        }
        
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }
    
    /**
     * Each flow gets its own coroutine because collect suspends for as long as the flow keeps
     * emitting. All four end when lifecycleScope is cancelled as the activity is destroyed.
     */
    private fun setupObservers() {
        // Observe notifications list
        lifecycleScope.launch {
            notificationManager.notifications.collect { notifications ->
                updateNotificationsList(notifications)
            }
        }
        
        // Observe unread count
        lifecycleScope.launch {
            notificationManager.unreadCount.collect { unreadCount ->
                updateUnreadCount(unreadCount)
            }
        }
        
        // Observe loading state
        lifecycleScope.launch {
            notificationManager.isLoading.collect { isLoading ->
                updateLoadingState(isLoading)
            }
        }
        
        // Observe error state
        lifecycleScope.launch {
            notificationManager.error.collect { error ->
                updateErrorState(error)
            }
        }
    }
    
    private fun setupClickListeners() {
        btnRefresh.setOnClickListener {
            refreshNotifications()
        }
        
        btnMarkAllRead.setOnClickListener {
            markAllAsRead()
        }
        
        // Setup toolbar back button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
    
    /**
     * Returning true tells the framework that the toolbar's up arrow was handled by the same path
     * as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    
    /**
     * Only failures are handled here. A successful load reaches the screen through the
     * notifications flow collected in setupObservers.
     */
    private fun loadNotifications(forceRefresh: Boolean = false) {
        lifecycleScope.launch {
            val result = notificationManager.loadNotifications(forceRefresh)
            result.onFailure { error ->
                showError("Failed to load notifications: ${error.message}")
            }
        }
    }
    
    private fun refreshNotifications() {
        // The error is cleared first so that a stale error message is hidden before the forced
        // reload begins.
        notificationManager.clearError()
        loadNotifications(forceRefresh = true)
    }
    
    private fun markAllAsRead() {
        lifecycleScope.launch {
            val result = notificationManager.markAllAsRead()
            result.onSuccess {
                Toast.makeText(this@NotificationActivity, "All notifications marked as read", Toast.LENGTH_SHORT).show()
            }.onFailure { error ->
                Toast.makeText(this@NotificationActivity, "Failed to mark all as read: ${error.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * Marking as read is launched separately, so the type-specific toast below appears without
     * waiting for it. Items that are already read skip the call.
     */
    private fun handleNotificationClick(notification: NotificationItem) {
        // Mark as read if not already read
        if (!notification.isRead) {
            lifecycleScope.launch {
                val result = notificationManager.markAsRead(notification.id)
                result.onFailure { error ->
                    Toast.makeText(this@NotificationActivity, "Failed to mark as read: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        
        // Handle different notification types
        when (notification.type) {
            "match_update" -> {
                Toast.makeText(this, "Opening match details...", Toast.LENGTH_SHORT).show()
            }
            "announcement" -> {
                // Show announcement content
                Toast.makeText(this, "Announcement: ${notification.title}", Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Show notification content
                Toast.makeText(this, notification.title, Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * The empty view needs both an empty list and no load in progress. For example, an empty list
     * that arrives while loading is true keeps the RecyclerView visible instead of showing "no
     * notifications" too early.
     */
    private fun updateNotificationsList(notifications: List<NotificationItem>) {
        adapter.submitList(notifications)
        
        // Show/hide empty state using Flow value
        if (notifications.isEmpty() && !notificationManager.isLoading.value) {
            layoutEmpty.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            layoutEmpty.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
    
    /**
     * The title and button both follow the count. A count of 3 gives "Notifications (3 unread)"
     * and an enabled, fully opaque button. A count of 0 gives a plain title and a disabled button
     * at half alpha.
     */
    private fun updateUnreadCount(count: Int) {
        // Show unread count in the title
        title = if (count > 0) "Notifications ($count unread)" else "Notifications"
        
        // Enable/disable mark all read button
        btnMarkAllRead.isEnabled = count > 0
        btnMarkAllRead.alpha = if (count > 0) 1.0f else 0.5f
    }
    
    /**
     * While loading, the refresh button is disabled and relabelled "Loading…", so a second forced
     * reload can't be started from here until loading is false again.
     */
    private fun updateLoadingState(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        btnRefresh.isEnabled = !isLoading
        btnRefresh.text = if (isLoading) "Loading..." else "Refresh"
    }
    
    /**
     * A null error hides the error text. Any other value, an empty string included, is shown as it
     * stands.
     */
    private fun updateErrorState(error: String?) {
        if (error != null) {
            tvError.text = error
            tvError.visibility = View.VISIBLE
        } else {
            tvError.visibility = View.GONE
        }
    }
    
    private fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // The manager comes from getInstance rather than being created here, yet cleanup is called
        // on it every time this activity is destroyed.
        notificationManager.cleanup()
    }
}

/*
 * Shows one user's notifications in a list, filling it from a NotificationRepository fetch and
 * keeping it current with pushes from a RealtimeNotificationService. onCreate reads the user id
 * from the launching intent and sets up views, services, the adapter and listeners. It then starts
 * collecting the realtime flows, loads the list and opens the connection. The adapter's
 * currentList is the shared state: loads replace it, pushes put items at its top, and read actions
 * rewrite items in it and submit it again. The toolbar title shows the unread count and the
 * subtitle shows the connection state; lastNotificationId is updated by loads and pushes and
 * handed to the connection when it starts.
 */
package com.veldetix.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldetix.R
import com.veldetix.adapters.NotificationAdapter
import com.veldetix.models.NotificationItem
import com.veldetix.services.NotificationRepository
import com.veldetix.services.RealtimeNotificationService
import com.veldetix.services.RealtimeNotificationService.ConnectionState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class NotificationActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "NotificationActivity"
        /**
         * Key written by newIntent and read in onCreate, so both sides must use this constant.
         */
        private const val EXTRA_USER_ID = "user_id"

        /**
         * onCreate rejects a user id of 0, so callers must pass a nonzero id here.
         */
        fun newIntent(context: Context, userId: Long): Intent {
            return Intent(context, NotificationActivity::class.java).apply {
                putExtra(EXTRA_USER_ID, userId)
            }
        }
    }

    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var btnRefresh: Button
    private lateinit var btnMarkAllRead: Button
    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var notificationAdapter: NotificationAdapter
    private lateinit var notificationRepository: NotificationRepository
    private lateinit var realtimeService: RealtimeNotificationService

    /**
     * Holds 0 until onCreate reads the extra; the value 0 is treated as invalid.
     */
    private var userId: Long = 0
    /**
     * A load sets this to the highest id fetched, and a push sets it to the pushed id even when
     * that id is lower.
     */
    private var lastNotificationId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        // Get user ID from intent
        userId = intent.getLongExtra(EXTRA_USER_ID, 0)
        // getLongExtra returns the default 0 when the extra is missing, so a missing id and an
        // explicit 0 both end the screen. The early return leaves the lateinit services unset,
        // which is why onDestroy and onResume check isInitialized.
        if (userId == 0L) {
            Toast.makeText(this, "Invalid user ID", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Order matters: setupRecyclerView needs recyclerView from initViews, and
        // observeRealtimeUpdates needs realtimeService from initServices.
        initViews()
        initServices()
        setupRecyclerView()
        setupClickListeners()
        observeRealtimeUpdates()

        // Load initial data
        loadNotifications()

        // Start realtime connection
        startRealtimeConnection()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        tvError = findViewById(R.id.tvError)
        layoutEmpty = findViewById(R.id.layoutEmpty)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnMarkAllRead = findViewById(R.id.btnMarkAllRead)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Wrap the RecyclerView in a SwipeRefreshLayout when its parent is a LinearLayout
        if (recyclerView.parent is LinearLayout) {
            // Detach the RecyclerView first so it can be added to the SwipeRefreshLayout
            val parent = recyclerView.parent as LinearLayout
            parent.removeView(recyclerView)

            swipeRefresh = SwipeRefreshLayout(this).apply {
                addView(recyclerView)
                setOnRefreshListener {
                    loadNotifications()
                }
            }

            // Put the SwipeRefreshLayout where the RecyclerView was
            parent.addView(swipeRefresh, 2)
        }
    }

    private fun initServices() {
        notificationRepository = NotificationRepository(this)
        realtimeService = RealtimeNotificationService(this)
    }

    private fun setupRecyclerView() {
        // A row click opens the detail dialog, while the mark-as-read callback goes straight to
        // the repository call.
        notificationAdapter = NotificationAdapter(
            onItemClick = { notification ->
                // Handle notification click
                showNotificationDetail(notification)
            },
            onMarkAsRead = { notification ->
                // Handle mark as read click
                markNotificationAsRead(notification)
            }
        )

        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@NotificationActivity)
            adapter = notificationAdapter
        }
    }

    private fun setupClickListeners() {
        btnRefresh.setOnClickListener {
            loadNotifications()
        }

        btnMarkAllRead.setOnClickListener {
            markAllNotificationsAsRead()
        }

        // The toolbar's navigation icon and the home menu item both end in onBackPressed.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_notifications, menu)
        return true
    }

    /**
     * Returns true for the ids handled here and passes any other id to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_mark_all_read -> {
                markAllNotificationsAsRead()
                true
            }
            R.id.action_refresh -> {
                loadNotifications()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each flow is collected in its own coroutine so that one long collect cannot block the
     * others. collectLatest cancels an unfinished block when a newer value arrives, and
     * lifecycleScope stops all three on destroy.
     */
    private fun observeRealtimeUpdates() {
        // Observe connection state
        lifecycleScope.launch {
            realtimeService.connectionState.collectLatest { state ->
                Log.d(TAG, "Connection state: $state")
                updateConnectionStatus(state)
            }
        }

        // Observe new notifications
        lifecycleScope.launch {
            realtimeService.notifications.collectLatest { notification ->
                Log.d(TAG, "New notification received: ${notification.title}")

                // Add new notification to the list
                val currentList = notificationAdapter.currentList.toMutableList()
                // An item the list already holds, such as one a load just fetched, moves to the top
                // instead of showing twice.
                currentList.removeAll { it.id == notification.id }
                // Example: with ids [5, 4, 3] in the list, a push of id 4 gives [4, 5, 3], and a
                // push of id 9 gives [9, 5, 4, 3].
                currentList.add(0, notification) // Add to the top
                // Update empty state once the list is committed
                notificationAdapter.submitList(currentList) { updateEmptyState() }

                // Update last notification ID
                lastNotificationId = notification.id

                // Show toast for new notification
                Toast.makeText(
                    this@NotificationActivity,
                    "New: ${notification.title}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Observe unread count updates
        lifecycleScope.launch {
            // Both this collector and the callbacks of loads and read actions set the title, so
            // whichever runs last decides the count shown.
            realtimeService.unreadCount.collectLatest { count ->
                updateToolbarTitle(count)
            }
        }
    }

    /**
     * Runs in a coroutine: it shows the spinner, clears any old error, fetches, and on success
     * replaces the whole list. Pushed items that are missing from the fetch result are dropped by
     * the replacement.
     */
    private fun loadNotifications() {
        lifecycleScope.launch {
            showLoading(true)
            hideError()
            try {
                val result = notificationRepository.getUserNotifications(userId, 50, 0)

                if (result.isSuccess) {
                    val notifications = result.getOrThrow()
                    // The callback runs after the adapter commits the new list, so
                    // updateEmptyState and getUnreadCount read the fetched items, not the previous
                    // ones.
                    notificationAdapter.submitList(notifications) {
                        // Update empty state
                        updateEmptyState()

                        // Update toolbar title with unread count
                        updateToolbarTitle(notificationAdapter.getUnreadCount())
                    }

                    // Update last notification ID
                    if (notifications.isNotEmpty()) {
                        // Example: fetched ids 12, 30 and 7 give 30; the `?: 0` fallback cannot be
                        // reached because of the isNotEmpty check.
                        lastNotificationId = notifications.maxOfOrNull { it.id } ?: 0
                    }
                }

                // On failure the error text is shown and the list already on screen is left
                // unchanged.
                result.exceptionOrNull()?.let { error ->
                    showError("Failed to load notifications: ${error.message}")
                }

            } finally {
                // A finally block runs on success, on failure and on cancellation, so the spinner
                // and the swipe indicator are always cleared.
                showLoading(false)
                if (::swipeRefresh.isInitialized) {
                    swipeRefresh.isRefreshing = false
                }
            }
        }
    }

    /**
     * Marks a notification read on the server first and changes the local copy only after a
     * successful result.
     */
    private fun markNotificationAsRead(notification: NotificationItem) {
        lifecycleScope.launch {
            try {
                val result = notificationRepository.markAsRead(userId, notification.id)

                if (result.isSuccess) {
                    // Update local list
                    val currentList = notificationAdapter.currentList.toMutableList()
                    // Gives -1 when the item is no longer in the list, for example after a reload
                    // dropped it; then nothing changes locally.
                    val index = currentList.indexOfFirst { it.id == notification.id }
                    if (index != -1) {
                        // The copy is built from the notification passed in, so its other fields
                        // are those from when the click happened.
                        currentList[index] = notification.copy(isRead = true)
                        notificationAdapter.submitList(currentList) {
                            // Update toolbar title
                            updateToolbarTitle(notificationAdapter.getUnreadCount())
                        }
                    }
                }

                // A Result is either a success or a failure, so after any call only one of the two
                // branches above runs.
                if (result.exceptionOrNull() != null) {
                    Toast.makeText(
                        this@NotificationActivity,
                        "Failed to mark as read",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } catch (e: Exception) {
                // Handles exceptions thrown by the call itself rather than returned inside the
                // Result.
                Toast.makeText(
                    this@NotificationActivity,
                    "Error: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun markAllNotificationsAsRead() {
        lifecycleScope.launch {
            try {
                val result = notificationRepository.markAllAsRead(userId)

                if (result.isSuccess) {
                    // Update all notifications as read
                    val currentList = notificationAdapter.currentList.map {
                        it.copy(isRead = true)
                    }
                    notificationAdapter.submitList(currentList)

                    // Update toolbar title
                    updateToolbarTitle(0)

                    Toast.makeText(
                        this@NotificationActivity,
                        "All notifications marked as read",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                if (result.exceptionOrNull() != null) {
                    Toast.makeText(
                        this@NotificationActivity,
                        "Failed to mark all as read",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } catch (e: Exception) {
                Toast.makeText(
                    this@NotificationActivity,
                    "Error: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Called outside a coroutine, so it passes whatever lastNotificationId holds at this moment. A
     * failure is only logged and does not stop the screen.
     */
    private fun startRealtimeConnection() {
        try {
            realtimeService.startRealtimeConnection(userId, lastNotificationId)
            Log.d(TAG, "Started realtime connection for user $userId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start realtime connection", e)
        }
    }

    /**
     * The dialog keeps the notification as it was when clicked, so the neutral button skips the
     * server call only if that copy was already read.
     */
    private fun showNotificationDetail(notification: NotificationItem) {
        AlertDialog.Builder(this)
            .setTitle(notification.title)
            .setMessage(notification.body)
            .setPositiveButton("OK", null)
            .setNeutralButton("Mark as Read") { _, _ ->
                if (!notification.isRead) {
                    markNotificationAsRead(notification)
                }
            }
            .show()
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }

    private fun hideError() {
        tvError.visibility = View.GONE
    }

    /**
     * currentList changes only when a submit is committed, so this should be called from a
     * submitList callback to see the new items.
     */
    private fun updateEmptyState() {
        val isEmpty = notificationAdapter.currentList.isEmpty()
        layoutEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    /**
     * Example: 3 gives "Notifications (3)", while 0 or any negative count gives plain
     * "Notifications".
     */
    private fun updateToolbarTitle(unreadCount: Int) {
        val title = if (unreadCount > 0) {
            "Notifications ($unreadCount)"
        } else {
            "Notifications"
        }
        supportActionBar?.title = title
    }

    private fun updateConnectionStatus(state: ConnectionState) {
        // Each connected or transitional state maps to its own symbol; DISCONNECTED maps to an
        // empty string.
        val statusIcon = when (state) {
            ConnectionState.CONNECTED -> "\u25cf"
            ConnectionState.CONNECTING -> "\u25cb"
            ConnectionState.RECONNECTING -> "\u25d0"
            ConnectionState.ERROR -> "\u26a0"
            ConnectionState.DISCONNECTED -> ""
        }

        // Show the connection state as the toolbar subtitle
        supportActionBar?.subtitle = if (statusIcon.isNotEmpty()) "Real-time $statusIcon" else null
    }

    /**
     * The check is needed because onCreate can return before initServices runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Clean up realtime connection
        if (::realtimeService.isInitialized) {
            realtimeService.disconnect()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Runs after onCreate as well, so the connection is started again only if it is not already
     * connected, and the list is reloaded on every resume.
     */
    override fun onResume() {
        super.onResume()
        // Resume connection if needed
        if (::realtimeService.isInitialized) {
            if (!realtimeService.isConnected()) {
                startRealtimeConnection()
            }
        }
        // Reload notifications on resume
        loadNotifications()
    }
}

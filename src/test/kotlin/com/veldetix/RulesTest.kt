/*
 * Checks the rules of the notification package's PreferencesManager and NotificationRepository
 * against the backend. It covers the preference defaults and what each clear call removes, the
 * repository's cache and unread count under success and failure, and how checkNewNotifications
 * uses the stored last check time. Suspend calls run under runBlocking, each test with a fresh
 * user.
 */
package com.veldetix

import com.veldetix.notification.data.NotificationItem
import com.veldetix.notification.repository.NotificationRepository
import com.veldetix.notification.utils.PreferencesManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {

    @Test
    fun `preferences default to enabled and clear as documented`() {
        val preferences = PreferencesManager(context)
        val defaults = preferences.getNotificationPreferences()
        assertTrue(defaults.isEnabled && defaults.soundEnabled && defaults.vibrationEnabled)
        assertTrue(defaults.showAnnouncementNotifications && defaults.showAlertNotifications && defaults.showMatchUpdateNotifications)
        // 900_000 ms is a check every 15 minutes.
        assertEquals(900_000L, defaults.checkInterval)
        assertFalse(preferences.hasUserId())

        preferences.setUserId(5)
        preferences.setLastNotificationCheck(123)
        preferences.setFirstTime(false)
        preferences.saveNotificationPreferences(defaults.copy(soundEnabled = false))
        // Clears only the last check time; the user id and the saved preferences survive.
        preferences.clearNotificationCache()
        assertEquals(0L, preferences.getLastNotificationCheck())
        assertEquals(5L, preferences.getUserId())
        assertFalse(preferences.getNotificationPreferences().soundEnabled)

        // Resets everything, including the preferences, which go back to their defaults.
        preferences.clearAllData()
        assertFalse(preferences.hasUserId())
        assertTrue(preferences.isFirstTime())
        assertTrue(preferences.getNotificationPreferences().soundEnabled)
    }

    @Test
    fun `the repository's cache dedupes by id, floors the count at zero and survives failures`() = runBlocking {
        val user = newUser()
        val item = backend.addNotification(user, "Only", "Body", isRead = true)
        val repository = NotificationRepository(context)
        repository.getUserNotifications(user, forceRefresh = true).getOrThrow()
        assertEquals(0, repository.getCurrentUnreadCount())

        // The number of server calls before a second, unforced load; it must not change.
        val calls = calls("/notifications/get-user-notifications")
        repository.getUserNotifications(user)
        assertEquals("a filled cache answers without the server", calls, calls("/notifications/get-user-notifications"))

        // Marking an item that was already read succeeds, and the count stays at 0 rather than
        // dropping to -1.
        assertTrue(repository.markAsRead(user, item.id).isSuccess)
        assertEquals(0, repository.getCurrentUnreadCount())

        val cached = repository.getCurrentNotifications()
        assertTrue(repository.markAsRead(user, 424_242L).isFailure)
        assertTrue(repository.getUserNotifications(999_999L, forceRefresh = true).isFailure)
        // A failed call leaves the cached list as it was.
        assertEquals(cached, repository.getCurrentNotifications())

        // Same id as the cached item, but unread and retitled: it replaces the entry instead of
        // adding a second one, and the count goes from 0 to 1.
        val streamed = NotificationItem(item.id, "Only, edited", "Body", null, "general", false, "2026-01-01T00:00:00.000000Z")
        repository.addNotificationToCache(streamed)
        assertEquals(listOf("Only, edited"), repository.getCurrentNotifications().map { it.title })
        assertEquals(1, repository.getCurrentUnreadCount())
    }

    @Test
    fun `check-new adds only unseen items and moves the last check time`() = runBlocking {
        val user = newUser()
        // Created 1 000 ms after the epoch, long before any check time.
        backend.addNotification(user, "Old", "Body", createdAt = 1_000)
        val repository = NotificationRepository(context)
        repository.getUserNotifications(user, forceRefresh = true)
        val preferences = PreferencesManager(context)

        val first = repository.checkNewNotifications(user).getOrThrow()
        assertTrue(first.hasNew)
        // The check found an item that was already cached, so the list still holds it only once.
        assertEquals(listOf("Old"), repository.getCurrentNotifications().map { it.title })
        // The last check time now lies past the item, so the next check leaves it out.
        assertTrue(preferences.getLastNotificationCheck() > 1_000)

        assertFalse(repository.checkNewNotifications(user).getOrThrow().hasNew)
        assertEquals(1, repository.getCurrentUnreadCount())
    }
}

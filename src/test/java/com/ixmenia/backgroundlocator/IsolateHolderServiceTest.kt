/*
 * Drives IsolateHolderService with START and SHUTDOWN intents and checks its foreground
 * notification, wake lock, and the init and dispose calls it sends on the background channel.
 * Preferences stored with DartSide.store decide which handles and data go out; SHUTDOWN after each
 * test releases the wake lock.
 */
package com.ixmenia.backgroundlocator

import android.app.Notification
import android.content.Intent
import android.os.Looper
import com.ixmenia.DartSide
import io.flutter.plugin.common.MethodCall
import locator.Keys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class IsolateHolderServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val messenger = DartSide.launch()
    private val service = Robolectric.buildService(IsolateHolderService::class.java).create()

    private fun command(action: String) {
        service.withIntent(Intent(action)).startCommand(0, 1)
        // Runs work the service posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Flattened to [channel, method, arguments] so whole calls compare in one assertEquals.
     */
    private fun sentToDart() = messenger.callsToDart.map { (channel, call) -> listOf(channel, call.method, call.arguments) }

    @After
    fun shutDown() = command("SHUTDOWN")

    @Test
    fun startShowsNotificationHoldsWakeLockAndInitsDartOnceEngineComes() {
        DartSide.store(context, Keys.INIT_CALLBACK_HANDLE_KEY to 7L, Keys.INIT_DATA_KEY to """{"zone":"north"}""")
        // With no cached engine START still shows the notification and takes the wake lock, but
        // sends nothing to Dart.
        IsolateHolderService.setCachedEngine(null)
        command("START")

        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Driver", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Driver mode is on", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(listOf<Any>(), sentToDart())

        Robolectric.buildService(LocatorService::class.java).create()
        // After LocatorService is created a second START sends one init, with the stored JSON
        // parsed to a map: {"zone":"north"} becomes mapOf("zone" to "north").
        command("START")
        val init = mapOf(Keys.ARG_INIT_CALLBACK to 7L, Keys.ARG_INIT_DATA to mapOf("zone" to "north"))
        assertEquals(listOf(listOf(Keys.BACKGROUND_CHANNEL_ID, Keys.METHOD_INIT, init)), sentToDart())
    }

    @Test
    fun notificationTapShutsDownAndDisposesSoNextStartSetsUpAgain() {
        DartSide.store(context, Keys.INIT_CALLBACK_HANDLE_KEY to 7L, Keys.DISPOSE_CALLBACK_HANDLE_KEY to 9L)
        Robolectric.buildService(LocatorService::class.java).create()
        command("START")
        val wakeLock = ShadowPowerManager.getLatestWakeLock()

        // The notification's content intent is unwrapped to its Intent and launched; the service
        // command that follows is taken from the next started service.
        val tap = shadowOf(shadowOf(service.get()).lastForegroundNotification.contentIntent).savedIntent
        DartSide.launch(tap)
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(wakeLock.isHeld)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Init came from START and dispose from the tap, in that order; dispose carries only the
        // dispose handle.
        assertEquals(listOf(Keys.METHOD_INIT, Keys.METHOD_DISPOSE), messenger.callsToDart.map { it.second.method })
        assertEquals(mapOf(Keys.ARG_DISPOSE_CALLBACK to 9L), messenger.callsToDart[1].second.arguments)

        // Init is sent again after shutdown.
        command("START")
        assertEquals(Keys.METHOD_INIT, messenger.callsToDart[2].second.method)
    }

    @Test
    fun nothingGoesToDartWithoutStoredHandles() {
        // With no handles stored, neither command sends anything, even with LocatorService
        // created.
        Robolectric.buildService(LocatorService::class.java).create()
        command("START")
        command("SHUTDOWN")
        assertEquals(listOf<MethodCall>(), messenger.callsToDart)
    }
}

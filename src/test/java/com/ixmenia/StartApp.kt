/*
 * Stores the init handle, init data and dispose handle, creates LocatorService and
 * IsolateHolderService, then sends START and SHUTDOWN, printing the overlay answer, the foreground
 * notification's title and text, and the calls each command sent to Dart. The looper is idled
 * after each command so posted work has run.
 */
package com.ixmenia

import android.app.Notification
import android.content.Intent
import android.os.Looper
import com.ixmenia.backgroundlocator.IsolateHolderService
import com.ixmenia.backgroundlocator.LocatorService
import locator.Keys
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does, then plays the Dart side; it prints and asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val messenger = DartSide.launch()
        println("overlay_app -> ${DartSide.call(messenger, "overlay_app")}")

        // What the Dart side stores with shared_preferences before it turns driver mode on.
        DartSide.store(RuntimeEnvironment.getApplication(), Keys.INIT_CALLBACK_HANDLE_KEY to 1L,
            Keys.INIT_DATA_KEY to """{"driver":"demo"}""", Keys.DISPOSE_CALLBACK_HANDLE_KEY to 2L)
        // Without LocatorService created first, START sends nothing to Dart, as
        // IsolateHolderServiceTest shows.
        Robolectric.buildService(LocatorService::class.java).create()
        val service = Robolectric.buildService(IsolateHolderService::class.java).create()
        // A lambda, so each print reads callsToDart as it stands then.
        val toDart = { messenger.callsToDart.map { (channel, call) -> "$channel ${call.method} ${call.arguments}" } }

        service.withIntent(Intent("START")).startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val extras = shadowOf(service.get()).lastForegroundNotification.extras
        println("START -> notification: ${extras.getString(Notification.EXTRA_TITLE)} / ${extras.getString(Notification.EXTRA_TEXT)}")
        println("START -> to Dart: ${toDart()}")

        // Cleared so the SHUTDOWN line shows only that command's calls.
        messenger.callsToDart.clear()
        service.withIntent(Intent("SHUTDOWN")).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        println("SHUTDOWN -> to Dart: ${toDart()}")
    }
}

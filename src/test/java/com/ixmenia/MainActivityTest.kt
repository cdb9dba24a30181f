/*
 * Checks MainActivity's app channel using DartSide.call and the answer lists it returns. Overlay
 * permission is set through ShadowSettings, settings results are fed back with receiveResult, and
 * the main looper is advanced by hand to time delayed answers.
 */
package com.ixmenia

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import com.ixmenia.DartSide.call
import com.ixmenia.backgroundlocator.IsolateHolderService
import com.ixmenia.backgroundlocator.LocatorService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test has its own activity and registered
     * handlers.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    @Test
    fun startOpensAppChannelAndAttachesEngine() {
        assertTrue(DartSide.APP_CHANNEL in messenger.handlers)
        // Creating LocatorService is expected to leave this messenger as IsolateHolderService's
        // cached engine.
        Robolectric.buildService(LocatorService::class.java).create()
        assertSame(messenger, IsolateHolderService.getCachedEngine())
    }

    @Test
    fun overlayAppAnswersWhetherDrawingIsAllowed() {
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(listOf(false), call(messenger, "overlay_app"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(listOf(true), call(messenger, "overlay_app"))
    }

    @Test
    fun overlayAppSettingsAnswersOnReturnWhetherGranted() {
        // Stays empty until the settings screen returns and the delay after it runs out.
        val denied = call(messenger, "overlay_app_settings")
        var started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(5469, started.requestCode)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.action)
        assertEquals("package:com.ixmenia", started.intent.dataString)

        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // Three seconds of looper time let the delayed answer through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf(false), denied)

        val granted = call(messenger, "overlay_app_settings")
        started = shadowOf(activity).nextStartedActivityForResult
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        // Idling 2999 ms shows the answer waits a full three seconds after the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999))
        assertEquals(listOf<Any?>(), granted)
        // A check during the delay is answered at once and leaves the settings call pending.
        val checked = call(messenger, "overlay_app")
        // The last millisecond releases the answer; denied still holds its single false, so each
        // settings call is answered once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf(true), checked)
        assertEquals(listOf(true), granted)
        assertEquals(listOf(false), denied)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // The app channel has a handler, so this answer comes from it calling notImplemented.
        assertEquals(listOf(DartSide.NOT_IMPLEMENTED), call(messenger, "unknown"))
    }
}

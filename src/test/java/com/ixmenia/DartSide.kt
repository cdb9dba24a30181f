/*
 * Drives the app from outside: launch builds MainActivity through Robolectric, call sends method
 * calls to the handlers on its messenger, and store writes preferences as the Dart side would.
 */
package com.ixmenia

import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric

/** Plays the Dart side for the tests and the start example. */
object DartSide {
    const val APP_CHANNEL = "rido.runtime/app.runtime"
    const val NOT_IMPLEMENTED = "notImplemented"

    /** Launches MainActivity as Android does; returns its engine's messenger. */
    fun launch(intent: Intent? = null): BinaryMessenger =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().flutterEngine!!.dartExecutor.binaryMessenger

    /** Calls [method] on [channel]; the list fills with the answers as they come. */
    fun call(messenger: BinaryMessenger, method: String, channel: String = APP_CHANNEL): List<Any?> {
        // A handler may answer after a delay, so callers keep the list and check it after idling
        // the looper.
        val answers = mutableListOf<Any?>()
        messenger.send(channel, MethodCall(method, null), object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            override fun notImplemented() { answers += NOT_IMPLEMENTED }
        })
        return answers
    }

    /** Stores values as the shared_preferences plugin does: ints as longs, maps as JSON text. */
    fun store(context: Context, vararg values: Pair<String, Any>) {
        // PreferencesManager reads the file named by LocatorService.SHARED_PREFS_NAME, so the two
        // names must agree.
        val editor = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        for ((key, value) in values) {
            // Only a Long is put as a long; an Int 1 becomes the text "1", so pass handles as 1L.
            if (value is Long) editor.putLong("flutter.$key", value) else editor.putString("flutter.$key", value.toString())
        }
        editor.commit()
    }
}

/*
 * JobIntentService that links the Flutter engine attached by MainActivity to IsolateHolderService.
 * On creation it hands the engine's messenger to setEngineAndStart, which may start the background
 * isolate, and registers itself as the handler on the background channel. Work arrives through
 * enqueueWork, which LocatorBroadcastReceiver calls for each broadcast.
 */
package com.ixmenia.backgroundlocator

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.JobIntentService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import locator.Keys

class LocatorService : JobIntentService(), MethodChannel.MethodCallHandler {

    private lateinit var context: Context
    private var methodChannel: MethodChannel? = null
    private var preferences: SharedPreferences? = null

    override fun onCreate() {
        super.onCreate()
        // Runs on every creation of the service, so the engine link is redone whenever the system
        // recreates it.
        initialize(this)

        loadPreferences()
    }

    override fun onHandleWork(intent: Intent) {
    }

    private fun loadPreferences() {
        preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)
    }

    private fun initialize(context: Context) {
        this@LocatorService.context = context

        // Without an attached engine, no messenger reaches IsolateHolderService and no channel
        // handler is set.
        if (flutterEngine != null) {
            // Locks on the shared AtomicBoolean so two creations cannot link at once; initPending
            // becomes false after the first link and nothing here resets it.
            synchronized(initPending) {

                IsolateHolderService.setEngineAndStart(flutterEngine?.dartExecutor?.binaryMessenger)
                methodChannel = flutterEngine?.dartExecutor
                    ?.binaryMessenger
                    ?.let { MethodChannel(it, Keys.BACKGROUND_CHANNEL_ID) }

                // Later Dart calls on BACKGROUND_CHANNEL_ID go to this instance's onMethodCall,
                // replacing any handler set earlier on that channel.
                methodChannel?.setMethodCallHandler(this)

                initPending.set(false)
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    }

    companion object {
        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, LocatorService::class.java, JOB_ID, work)
        }

        private val initPending = AtomicBoolean(true)
        /**
         * JobIntentService requires the same job id on every enqueueWork call for one service
         * class.
         */
        private const val JOB_ID = 1000
        /**
         * This is the preferences file used by Flutter's shared_preferences plugin, so values
         * stored from Dart can be read here.
         */
        const val SHARED_PREFS_NAME = "FlutterSharedPreferences"

        /**
         * Set by MainActivity.configureFlutterEngine and null until then; once set, it holds the
         * engine for the life of the process.
         */
        private var flutterEngine: FlutterEngine? = null
        fun attachEngine(flutterEngine: FlutterEngine) {
            this.flutterEngine = flutterEngine
        }
    }
}

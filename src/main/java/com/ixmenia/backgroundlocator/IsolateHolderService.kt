/*
 * Foreground service that keeps a Flutter background isolate going while driver mode is on. START
 * shows a notification, takes a partial wake lock for one hour and calls startIsolate. Once both
 * an app context and a cached engine exist, startIsolate posts the stored init callback handle and
 * data to Dart over the background channel. SHUTDOWN releases the lock and stops the service, and
 * resetState then posts the stored dispose callback. State lives in companion fields, so the
 * engine may arrive through setEngineAndStart either before or after START.
 */
package com.ixmenia.backgroundlocator

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ixmenia.MainActivity
import com.ixmenia.R
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import locator.Keys
import locator.PreferencesManager

class IsolateHolderService : Service() {

    /**
     * Wake lock duration in milliseconds: 60 × 60 × 1000 = 3,600,000; startWithDefaultTimeout sets
     * the same value again before each start.
     */
    private var wakeLockTimeout = 60L * 60L * 1000L /* one hour */
    /**
     * User-visible channel name; the channel id comes from Keys.CHANNEL_ID.
     */
    private var channelName = "rido_notifications"
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as when the system recreates a sticky service, goes to the default
        // handling without touching any state.
        intent ?: return super.onStartCommand(intent, flags, startId)

        when (intent.action) {
            ACTION_SHUTDOWN -> shutdown()
            ACTION_START -> startWithDefaultTimeout()
        }

        // START_STICKY asks the system to recreate the service if it is killed; unknown actions
        // are ignored but still return this.
        return START_STICKY
    }

    private fun shutdown() {

        // The lock that START acquired.
        val wakeLock = this.wakeLock
        // The local copy allows the smart cast; isHeld skips a lock that expired after its timeout
        // or was never taken.
        if (wakeLock?.isHeld == true) wakeLock.release()

        // Passing true also removes the notification as the service leaves the foreground.
        stopForeground(true)
        stopSelf()

        // Runs after stopSelf because the companion state it clears outlives this instance.
        resetState()

    }

    private fun startForegroundNotification() {

        // Repeated START intents do nothing until shutdown clears serviceRunning, so only one wake
        // lock and one notification are created.
        if (serviceRunning) return

        // Notification channels exist only from O onward, and creating a channel whose id already
        // exists does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(Keys.CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.createNotificationChannel(channel)
        }

        val shutdownIntent = Intent(this, MainActivity::class.java)
            .apply { action = Keys.ACTION_SHUTDOWN_RIDO }

        // From S a PendingIntent must state its mutability, so FLAG_MUTABLE is used there and
        // FLAG_UPDATE_CURRENT on earlier versions.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        // Tapping the notification opens MainActivity with ACTION_SHUTDOWN_RIDO, which sends
        // SHUTDOWN back to this service.
        val pendingIntent = PendingIntent.getActivity(this, 1, shutdownIntent, flag)
        val notification = NotificationCompat.Builder(this, Keys.CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.driver_mode_enable))
            .setSmallIcon(R.drawable.notification_icon)
            .setColor(ContextCompat.getColor(this, R.color.color_accent))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build()

        val wakeLock = (getSystemService(Context.POWER_SERVICE) as
                PowerManager).run {
            newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
        }
        this.wakeLock = wakeLock
        wakeLock.apply {
            // Because the lock is not reference-counted, one release frees it however often it was
            // acquired, and the timeout releases it on its own after wakeLockTimeout.
            setReferenceCounted(false)
            acquire(wakeLockTimeout)
        }

        // appContext must be set before startIsolate, which returns early while it is null.
        appContext = this
        startIsolate()

        startForeground(1, notification)

        serviceRunning = true

    }

    private fun startWithDefaultTimeout() {
        wakeLockTimeout = 60L * 60L * 1000L

        startForegroundNotification()
    }

    //Reset state of all variables
    private fun resetState() {
        // Clearing isolateRunning lets a later START run startIsolate again and resend the init
        // data.
        appContext = null
        serviceRunning = false
        isolateRunning = false

        // The dispose message goes only to an engine that is already cached, and nothing is sent
        // when no dispose handle is stored.
        if (cachedEngine == null) return

        val callback = PreferencesManager.getCallbackHandle(this, Keys.DISPOSE_CALLBACK_HANDLE_KEY) ?: return

        val backgroundChannel = MethodChannel(cachedEngine ?: return, Keys.BACKGROUND_CHANNEL_ID)
        // Posted to the main looper because Flutter channel calls must run on the platform thread.
        Handler(mainLooper).post { invokeDartCallback(backgroundChannel, callback) }

    }

    companion object {
        private const val ACTION_START = "START"
        const val ACTION_SHUTDOWN = "SHUTDOWN"
        private const val WAKE_LOCK_TAG = "IsolateHolderService::WAKE_LOCK"

        /**
         * Companion fields are shared by every instance and by LocatorService, and they last for
         * the whole process across stops and restarts of the service.
         */
        private var serviceRunning = false
        private var isolateRunning = false
        private var cachedEngine: BinaryMessenger? = null
        private var appContext: Context? = null

        fun setCachedEngine(engine: BinaryMessenger?) {
            cachedEngine = engine
        }

        fun getCachedEngine() = cachedEngine

        fun setIsolateRunning(isRunning: Boolean) {
            isolateRunning = isRunning
        }

        fun isIsolateRunning() = isolateRunning

        fun getAppContext() = appContext

        /**
         * Needs the context from START and the engine from setEngineAndStart, which may come in
         * either order, so whichever arrives second triggers the send. isolateRunning is set even
         * when no init handle is stored, so later calls do nothing until resetState.
         */
        fun startIsolate() {

            val context = getAppContext()
            val engine = getCachedEngine()

            if (engine == null || context == null || isIsolateRunning()) return

            val callback = PreferencesManager.getCallbackHandle(context, Keys.INIT_CALLBACK_HANDLE_KEY)
            if (callback != null) {
                val initialData = PreferencesManager.getDataMap(
                    context, Keys.INIT_DATA_KEY
                )

                val backgroundChannel = MethodChannel(engine, Keys.BACKGROUND_CHANNEL_ID)
                Handler(context.mainLooper).post { sendInitialData(backgroundChannel, callback, initialData) }
            }

            setIsolateRunning(true)

        }

        /**
         * The payload maps ARG_INIT_CALLBACK to the handle and ARG_INIT_DATA to the stored map,
         * and is sent as METHOD_INIT.
         */
        private fun sendInitialData(backgroundChannel: MethodChannel, callback: Long?, initialData: Map<*, *>) {
            val initialDataMap: MutableMap<String, Any?> = HashMap()

            initialDataMap[Keys.ARG_INIT_CALLBACK] = callback
            initialDataMap[Keys.ARG_INIT_DATA] = initialData

            backgroundChannel.invokeMethod(Keys.METHOD_INIT, initialDataMap)
        }

        fun setEngineAndStart(engine: BinaryMessenger?) {
            setCachedEngine(engine)
            startIsolate()
        }

        /**
         * Dart receives METHOD_DISPOSE with the dispose handle under ARG_DISPOSE_CALLBACK.
         */
        private fun invokeDartCallback(backgroundChannel: MethodChannel, callback: Long?) {
            backgroundChannel.invokeMethod(
                Keys.METHOD_DISPOSE, hashMapOf(
                    Keys.ARG_DISPOSE_CALLBACK to callback
                )
            )
        }
    }

}

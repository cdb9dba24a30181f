/*
 * Bridges a Flutter method channel to Android's draw-over-other-apps permission, so Dart can ask
 * whether the permission is held or open the system screen to grant it. When the engine is
 * configured, it is also handed to LocatorService. A settings request stores its
 * MethodChannel.Result in pendingResult, and the return from that screen answers the stored result
 * after a delay. A launch carrying the shutdown action stops the driver-mode service.
 */
package com.ixmenia

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import com.ixmenia.backgroundlocator.IsolateHolderService
import com.ixmenia.backgroundlocator.LocatorService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.view.FlutterMain
import locator.Keys
import runner.CallbackRunner

class MainActivity : FlutterActivity() {

    /**
     * Result of the latest overlay_app_settings call, answered once the settings screen closes;
     * each new request replaces it, and it is kept after being answered.
     */
    private var pendingResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // Stores the engine statically so LocatorService can later build its background channel on
        // the same messenger.
        LocatorService.attachEngine(flutterEngine)

        // Dart must use this exact channel name, and every call on it is routed to
        // handleMethodCall in the companion.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "rido.runtime/app.runtime")
            .setMethodCallHandler(MethodChannel.MethodCallHandler { call, result -> handleMethodCall(this, call, result) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // 5469 is the request code that requestOverlayPermission passes, so only returns from
            // the overlay screen land here; the permission is rechecked 3000 ms later on the main
            // thread.
            5469 ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    Handler(mainLooper).postDelayed({ onOverlaySettingsClosed(this) }, 3000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Begins Flutter's native initialization ahead of super.onCreate.
        FlutterMain.startInitialization(this)
        super.onCreate(savedInstanceState)
        // The driver-mode notification's tap opens this activity to turn driver mode off.
        if (intent?.action == Keys.ACTION_SHUTDOWN_RIDO)
            startService(Intent(this, IsolateHolderService::class.java).setAction(IsolateHolderService.ACTION_SHUTDOWN))
    }

    /**
     * Implements () -> Unit so it can be passed to CallbackRunner.run; invoking it answers the
     * activity's pending result with true and does nothing if none is pending.
     */
    private class OverlayGrantedCallback(private val activity: MainActivity) : () -> Unit {
        override fun invoke() = notifyResult()
        fun notifyResult() {
            activity.pendingResult?.success(true)
        }
    }

    companion object {
        /**
         * Any method name other than the two handled gets notImplemented, which makes the Dart
         * call fail with MissingPluginException.
         */
        private fun handleMethodCall(activity: MainActivity, call: MethodCall, resultChannel: MethodChannel.Result) {
            when (call.method) {
                "overlay_app" -> activity.checkOverlayPermission(resultChannel)

                "overlay_app_settings" -> activity.requestOverlayPermission(resultChannel)

                else -> resultChannel.notImplemented()
            }
        }

        /**
         * Settings.canDrawOverlays needs API 23, and this is reached only from the M-guarded
         * branch in onActivityResult.
         */
        private fun onOverlaySettingsClosed(activity: MainActivity) {
            // The pending result is answered true when permission is now granted, false on a denial.
            if (Settings.canDrawOverlays(activity)) CallbackRunner.run(OverlayGrantedCallback(activity))
            else activity.pendingResult?.success(false)
        }
    }
    private fun requestOverlayPermission(resultChannel: MethodChannel.Result) {
        // Kept so the settings screen's return can answer it; below M no screen opens and the
        // permission is granted at install, hence true.
        pendingResult = resultChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // The package: URI opens the overlay screen for this app directly instead of the list
            // of all apps.
            startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 5469)
        else resultChannel.success(true)
    }

    /**
     * Answers at once and never touches pendingResult; below M the answer is always true.
     */
    private fun checkOverlayPermission(resultChannel: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            resultChannel.success(Settings.canDrawOverlays(this))
        else resultChannel.success(true)
    }
}

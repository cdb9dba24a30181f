/*
 * Forwards every broadcast it receives, unchanged, to LocatorService's work queue under its fixed
 * job id.
 */
package com.ixmenia.backgroundlocator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LocatorBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        LocatorService.enqueueWork(context, intent)
    }

}

/*
 * Checks that a broadcast to LocatorBroadcastReceiver schedules a job for LocatorService, and that
 * creating LocatorService registers the service itself as the background channel's handler on the
 * launched messenger.
 */
package com.ixmenia.backgroundlocator

import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import com.ixmenia.DartSide
import locator.Keys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocatorServiceTest {
    @Test
    fun broadcastQueuesWorkAndServiceOpensBackgroundChannel() {
        val context = RuntimeEnvironment.getApplication()
        LocatorBroadcastReceiver().onReceive(context, Intent("location"))
        // single() fails if no job or more than one was scheduled.
        val job = context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(1000, job.id)
        assertEquals(ComponentName(context, LocatorService::class.java), job.service)

        val messenger = DartSide.launch()
        // The handler is the service object, so the same instance receives background calls.
        val service = Robolectric.buildService(LocatorService::class.java).create().get()
        assertSame(service, messenger.handlers[Keys.BACKGROUND_CHANNEL_ID])
    }
}

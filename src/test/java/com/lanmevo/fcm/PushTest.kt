/*
 * Tests the game's Firebase messaging services under Robolectric. It covers how data messages
 * become notifications, how a new token is stored, and how queued work is run as a job. Each test
 * builds and creates its own MyFirebaseMessagingService. The notifications property reads what was
 * posted through the NotificationManager afresh at every access, so it reflects each new message.
 */
package com.lanmevo.fcm

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.cpp.RegistrationIntentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val notifications
        get() = shadowOf(service.getSystemService(NotificationManager::class.java)!!).allNotifications

    /**
     * Builds a message that carries only a data payload and no notification part.
     */
    private fun dataMessage(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()

    @Test
    fun dataMessagePostsOneNotification() {
        service.onMessageReceived(dataMessage("title" to "Hello", "body" to "Your energy is full"))
        val notification = notifications.single()
        // Notifications use the channel fcmUnityGame and the noti_icon drawable of the
        // com.callaro.gpp.applesignin R class.
        assertEquals("fcmUnityGame", notification.channelId)
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your energy is full", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(com.callaro.gpp.applesignin.R.drawable.noti_icon, notification.smallIcon.resId)
    }

    @Test
    fun resourceNamesAreFormattedAndZeroIsLeftOut() {
        // A value naming a string resource is formatted with the text after |, so
        // com_facebook_loginview_logged_in_as with Bob gives Logged in as: Bob. A value of 0
        // leaves that field out of the notification.
        service.onMessageReceived(dataMessage("title" to "0", "body" to "com_facebook_loginview_logged_in_as|Bob"))
        var notification = notifications.single()
        assertFalse(notification.extras.containsKey(Notification.EXTRA_TITLE))
        assertEquals("Logged in as: Bob", notification.extras.getString(Notification.EXTRA_TEXT))

        service.onMessageReceived(dataMessage("title" to "no_such_string|Bob", "body" to "0"))
        // single() still holds after the second message, so the new notification replaced the
        // first one rather than being added beside it.
        notification = notifications.single()
        // A name with no string resource behind it is shown as it stands, including the | and the
        // argument.
        assertEquals("no_such_string|Bob", notification.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(notification.extras.containsKey(Notification.EXTRA_TEXT))
    }

    @Test
    fun noNotificationWithoutTitleOrBody() {
        // A message missing its title or its body posts nothing. So does one that carries only
        // notification keys (gcm.notification.title and body) and no data.
        service.onMessageReceived(dataMessage("body" to "No title"))
        service.onMessageReceived(dataMessage("title" to "No body"))
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.notification.title", "Shown by Firebase")
            putString("gcm.notification.body", "not by the game")
        }))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun newTokenIsKeptInInternalStorage() {
        // The token must be readable back from TOKEN_FILE in the app's internal storage.
        service.onNewToken("token-1")
        assertEquals("token-1", service.openFileInput(RegistrationIntentService.TOKEN_FILE).reader().readText())
    }

    @Test
    fun enqueuedWorkStartsTheIntentsService() {
        val app = RuntimeEnvironment.getApplication()
        val work = Intent(app, RegistrationIntentService::class.java)
        // enqueueWork is expected to schedule exactly one job, with the service's JOB_ID, run by
        // the job service class itself.
        MyFirebaseInstanceIDJobService.enqueueWork(app, work)
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(MyFirebaseInstanceIDJobService.JOB_ID, job.id)
        assertEquals(MyFirebaseInstanceIDJobService::class.java.name, job.service.className)

        // The job scheduler runs the job: its work starts the intent's service.
        Robolectric.buildService(MyFirebaseInstanceIDJobService::class.java).create().get().onHandleWork(work)
        // Intent does not override equals, so this passes only if the very intent that was
        // enqueued is the one started.
        assertEquals(work, shadowOf(app).nextStartedService)
    }
}

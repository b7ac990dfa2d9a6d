/*
 * Robolectric tests that trace an alarm from scheduling to its end. The first test schedules
 * through the extra channel and checks AlarmManager. The others call
 * AlarmManagerReceiver.onReceive directly after alarm() seeds FlutterSharedPreferences with
 * settings and one alarm entry under id 4. The tests show that notificationType 0 requests
 * AlarmService to ring, with a foreground notification, sound and vibration. They show that type 1
 * posts a notification that opens MainActivity. Stop and Snooze are tested by delivering the
 * ringing notification's actions back to the same service.
 */
package net.lorrerex.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import net.lorrerex.plant.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * Shadows let the tests read the alarms that were scheduled and the notifications that were
     * posted.
     */
    private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))

    /**
     * settings is spliced in after notificationType, so it must begin with a comma. For example,
     * alarm(0, ", \"snoozeInterval\": 120") stores {"notificationType": 0 , "snoozeInterval":
     * 120}.
     */
    private fun alarm(notificationType: Int, settings: String = "") {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().putString("flutter.settings", """{"notificationType": $notificationType $settings}""")
            .putString("flutter.alarm_notification", """{"4": {"title": "Water", "description": "Fern", "time": 1}}""").commit()
    }

    /**
     * The default intent targets the receiver with id 4, which matches the key of the stored alarm
     * entry.
     */
    private fun fire(intent: Intent = Intent(app, AlarmManagerReceiver::class.java).putExtra("id", 4)) =
        AlarmManagerReceiver().onReceive(app, intent)

    /** The receiver rings alarm 4; the system starts the service it asked for. */
    private fun ring(): ServiceController<AlarmService> {
        alarm(0, """, "notificationSilnet": true, "snoozeInterval": 120""")
        fire()
        // Robolectric only records the service start that the receiver requests. The test then
        // builds AlarmService itself from that same intent.
        val started = shadowOf(app).nextStartedService
        val audio = Uri.parse("android.resource://${app.packageName}/${R.raw.audio}")
        // Robolectric's media player must know a data source before it can be set. MediaInfo(100,
        // 0) gives a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, audio), ShadowMediaPlayer.MediaInfo(100, 0))
        // Flags are 0 and startId is 1. tap sends its intent with startId 2.
        return Robolectric.buildService(AlarmService::class.java, started).create().startCommand(0, 1)
    }

    /** Delivers the ringing notification's action, as the system does when it is tapped. */
    private fun tap(service: ServiceController<AlarmService>, label: String) {
        // first throws NoSuchElementException if no action has that title.
        val action = shadowOf(service.get()).lastForegroundNotification.actions.first { it.title == label }
        // The action's saved intent goes to the same service instance, so the service sees it as
        // the system would deliver it.
        service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
    }

    /**
     * Joins title and text with "/", for example "Water/Fern".
     */
    private fun Notification.text() = extras.getString(Notification.EXTRA_TITLE) + "/" + extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun extraChannelSchedulesTheAlarm() {
        // setup() runs the activity through creation, so configureFlutterEngine has registered the
        // plugins before any call.
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
        // 5_000_000_000 does not fit in an Int, so it arrives as a Long. accurateAlarm is unset,
        // so the alarm-clock path runs.
        messenger.call("net.lorrerex.app/extra", "scheduleAlarm", mapOf("id" to 4, "time" to 5_000_000_000L))
        val exact = alarmManager.nextScheduledAlarm!!
        assertEquals(5_000_000_000L, exact.triggerAtMs)
        assertTrue(exact.alarmClockInfo != null)
        val intent = shadowOf(exact.operation).savedIntent
        assertEquals(AlarmManagerReceiver::class.java.name, intent.component!!.className)
        assertEquals(4, intent.getIntExtra("id", 0))

        // With accurateAlarm set to false, the same call takes the allow-while-idle path, which
        // sets no alarmClockInfo.
        prefs.edit().putBoolean("flutter.accurateAlarm", false).commit()
        messenger.call("net.lorrerex.app/extra", "scheduleAlarm", mapOf("id" to 4, "time" to 6_000_000_000L))
        val inexact = alarmManager.nextScheduledAlarm!!
        assertTrue(inexact.isAllowWhileIdle && inexact.alarmClockInfo == null)
        // An unknown method on the channel gives notImplemented, which the call helper returns as
        // that string.
        assertEquals("notImplemented", messenger.call("net.lorrerex.app/extra", "cancelAlarm"))
    }

    @Test
    fun alarmRings() {
        val service = ring()
        assertEquals("Water/Fern", shadowOf(service.get()).lastForegroundNotification.text())
        val player = service.get().mediaPlayer!!
        val vibrator = shadowOf(service.get().vibrator)
        // Polls up to 51 times, 20 ms apart (about one second), until the vibrator reports that it
        // is vibrating.
        for (i in 0..50) if (!vibrator.isVibrating) Thread.sleep(20)
        assertTrue(player.isPlaying && vibrator.milliseconds == 300L)
        service.destroy()
    }

    @Test
    fun alarmNotifiesAndOpensTheApp() {
        alarm(1)
        fire()
        // Type 1 starts no service. The notification takes the alarm id 4 as its id.
        assertNull(shadowOf(app).nextStartedService)
        val notification = notifications.getNotification(4)
        assertEquals("Water/Fern", notification.text())
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(4, open.getIntExtra("id", 0))
    }

    @Test
    fun alarmIsSkipped() {
        alarm(0)
        // The stored list has no entry for id 5, so this fire does nothing. Next, with the
        // notification permission denied, id 4 also posts nothing.
        fire(Intent().putExtra("id", 5))
        alarm(1)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fire()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(0, notifications.size())
    }

    @Test
    fun stopEndsTheRinging() {
        val service = ring()
        val player = service.get().mediaPlayer!!
        tap(service, "Stop")
        assertFalse(player.isPlaying)
        // Stop silences the player, leaves the foreground state and removes the notification.
        assertTrue(shadowOf(service.get()).isForegroundStopped && shadowOf(service.get()).notificationShouldRemoved)
    }

    @Test
    fun snoozeRingsAgainLater() {
        val service = ring()
        // now is taken before the tap. The 120-second snoozeInterval then places the alarm 120_000
        // ms ahead, with up to 5 s slack for the test's own run time.
        val now = System.currentTimeMillis()
        tap(service, "Snooze")
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        val snoozed = alarmManager.nextScheduledAlarm!!
        assertTrue(snoozed.triggerAtMs - now in 120_000L..125_000L)
        assertEquals("Water/Snooze: 2 minutes", notifications.getNotification(4).text())
        // The snoozed alarm id is stored as lastSnoozeCode, which the activity channel's
        // cancelSnooze reads.
        assertEquals(4, app.getSharedPreferences("AppSharedPreferences", Context.MODE_PRIVATE).getInt("lastSnoozeCode", 0))

        // alarm(1) rewrites settings without snoozeInterval. Firing the snoozed intent posts the
        // normal notice under id 4, which replaces the snooze text.
        alarm(1)
        fire(shadowOf(snoozed.operation).savedIntent)
        assertEquals("Water/Fern", notifications.getNotification(4).text())

        // With no snoozeInterval in settings, the test expects a 30-minute snooze: 1_800_000 ms,
        // or "30 minutes".
        AlarmService.scheduleSnooze(app, shadowOf(snoozed.operation).savedIntent)
        assertTrue(alarmManager.nextScheduledAlarm!!.triggerAtMs - now in 1_800_000L..1_805_000L)
        assertEquals("Water/Snooze: 30 minutes", notifications.getNotification(4).text())
    }
}

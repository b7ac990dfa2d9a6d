/*
 * Plays a ringing alarm as a foreground service and holds the static helpers that build its
 * notifications and schedule or cancel snoozes. onStartCommand either handles a STOP or SNOOZE
 * action sent from the notification buttons or starts ringing. To ring, it prepares the media
 * player and vibrator, posts the foreground notification, then runs a repeating BeepTask and a
 * two-minute timeout. The player, vibrator, timers and tasks are instance state shared with
 * BeepTask and torn down by stopAlarm. scheduleSnooze and cancelSnooze share the lastSnoozeCode
 * preference, which records the request code of the latest snooze broadcast.
 */
package net.lorrerex.app

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Timer
import java.util.TimerTask
import net.lorrerex.plant.R
import org.json.JSONObject

class AlarmService : Service() {
    private var  notificationManager: NotificationManager? = null

    /**
     * Set together by onStartCommand and cancelled together by stopAlarm; null before the first
     * ring.
     */
    private var timeoutTask: TimerTask? = null
    private var beepTask: TimerTask? = null
    private var beepTimer: Timer? = null
    private var timeoutTimer: Timer? = null

    /**
     * Internal so BeepTask can reach them on every run; stopAlarm releases mediaPlayer and sets it
     * back to null.
     */
    internal var vibrator: Vibrator? = null
    internal var mediaPlayer: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        stopAlarm()
        super.onDestroy()
    }

    @SuppressLint("WakelockTimeout")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Clears any ring in progress first, so a new alarm, a STOP or a SNOOZE does not leave an
        // older player or timer running.
        stopAlarm()

        if (intent != null && "STOP" == intent.action) {
            // Removes the ringing notification unless the intent carries removeNotification set to
            // false; an absent extra counts as true.
            stopForeground(intent.getBooleanExtra("removeNotification", true))
            return START_NOT_STICKY
        }

        if (intent != null && "SNOOZE" == intent.action) {
            stopForeground(intent.getBooleanExtra("removeNotification", true))
            // The action intent carries the original alarm extras, so the snooze keeps the same
            // id, title and description.
            scheduleSnooze(applicationContext, intent)
            return START_NOT_STICKY
        }

        val extra = intent!!.extras!!
        val notificationSilent = extra.getBoolean("notificationSilnet")

        notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // With notificationSilnet true the sound plays with alarm usage, otherwise with
        // notification usage.
        val preferredUseType = if (notificationSilent) {
            AudioAttributes.USAGE_ALARM
        } else {
            AudioAttributes.USAGE_NOTIFICATION
        }

        mediaPlayer = MediaPlayer().apply {
            // Addresses the bundled raw audio by its resource id; prepare runs synchronously so
            // BeepTask can start playback at once.
            setDataSource(applicationContext, Uri.parse("android.resource://$packageName/${R.raw.audio}"))
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(preferredUseType)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            setVolume(0.6f, 0.6f)
            prepare()
        }

        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        // Every ring uses foreground id and request code 1. The platform expects startForeground
        // soon after startForegroundService, so this comes before the timers start.
        startForeground(
            1,
            buildNotification(applicationContext, intent, 1, true).build()
        )

        val hasVibrator = vibrator!!.hasVibrator()
        val beep = BeepTask(this, hasVibrator)
        val bt = Timer()
        // First beep at once, then every 1300 ms; with LOOPS at 95 the task would end near 123.5
        // s, after the two-minute timeout has already stopped it.
        bt.schedule(
            beep,
            0,
            1300
        )

        beepTask = beep
        beepTimer = bt

        // After two minutes stop ringing and leave a regular notification
        val timeout = object : TimerTask() {
            override fun run() {
                cancel()
                stopAlarm()
                stopForeground(true)
                // Replaces the ringing notification with one under the alarm's own id, without
                // Stop or Snooze buttons.
                showNotification(this@AlarmService.applicationContext, intent)
            }
        }
        val to = Timer()
        to.schedule(
            timeout,
            2 * 60 * 1000L
        )

        timeoutTask = timeout
        timeoutTimer = to

        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        stopAlarm()
        return super.onUnbind(intent)
    }

    /**
     * Every step tolerates nulls, so this can run when nothing is ringing; the player is nulled
     * after release so a later call does not stop it again.
     */
    private fun stopAlarm() {
        beepTask?.cancel()
        timeoutTask?.cancel()
        beepTimer?.cancel()
        timeoutTimer?.cancel()
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        vibrator?.cancel()
        releaseWakeLock()
    }

    private fun releaseWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

        @SuppressLint("InvalidWakeLockTag")
        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IntentService::Wakelock")

        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }

    companion object {
        const val CHANNEL_ID = "default"

        /**
         * Number of BeepTask runs after which the task cancels itself.
         */
        const val LOOPS = 95L

        /**
         * Show Notification
         */
        @JvmStatic
        public fun showNotification(context: Context, intent: Intent) {
            // The notification id is the alarm id, so it replaces any earlier notification posted
            // for that alarm.
            val id = intent.extras!!.getInt("id")
            NotificationManagerCompat.from(context).notify(id, buildNotification(context, intent, id, false).build())
        }

        /**
         * requestCode keys the PendingIntents created here, and foreground adds the Stop and
         * Snooze actions.
         */
        private fun buildNotification(context: Context, intent: Intent, requestCode: Int, foreground: Boolean): NotificationCompat.Builder {
            createNotificationChannel(context)

            val extra = intent.extras
            val title = extra!!.getString("title")
            val description = extra.getString("description")
            // Tapping opens MainActivity with the alarm id, which it reports back to Flutter
            // through getNotificationId.
            val intentToSend = Intent(context, MainActivity::class.java).apply {
                putExtra("id", extra.getInt("id"))
            }
            val pendingIntent = PendingIntent.getActivity(context, requestCode, intentToSend, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            return NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.notification)
                .setContentTitle(title)
                .setContentText(description)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .apply {
                    // The ringing notification stops or snoozes the alarm
                    if (foreground) {
                        for ((action, label) in listOf("STOP" to R.string.native_stop, "SNOOZE" to R.string.native_snooze)) {
                            // Both actions share one request code but differ in action, so the
                            // system keeps two distinct PendingIntents; each resends the full
                            // alarm extras to this service.
                            val actionIntent = Intent(context, AlarmService::class.java).setAction(action).putExtras(intent)
                            addAction(0, context.getString(label), PendingIntent.getService(context, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                        }
                    }
                }
        }

        /**
         * Snooze Alarm
         */
        @JvmStatic
        public fun scheduleSnooze(context: Context, intent: Intent) {
            val sharedPref = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // Defaults to an exact alarm-clock alarm when the preference was never written.
            val accurateAlarm = sharedPref.getBoolean("flutter.accurateAlarm", true)
            val settings = JSONObject(sharedPref.getString("flutter.settings", "{}")!!)

            val intervalInSeconds: Int
            if (settings.has("snoozeInterval")) {
                intervalInSeconds = settings.getInt("snoozeInterval")
            } else {
                // Default snooze is 30 minutes, i.e. 1800 s, which becomes 1,800,000 ms below.
                intervalInSeconds = 30 * 60
            }

            val interval = (intervalInSeconds * 1000).toLong()
            val id = intent.extras!!.getInt("id")
            val timeAfter = System.currentTimeMillis() + interval

            val alarmIntent = Intent(context, AlarmManagerReceiver::class.java)
            alarmIntent.putExtras(intent)
            alarmIntent.putExtra("snooze", true)
            // The request code is the alarm id, so snoozing the same alarm again replaces the
            // first snooze. The snooze flag makes the receiver reuse these extras instead of
            // reading stored JSON.
            val pendingIntent = PendingIntent.getBroadcast(
                context, id,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // setAlarmClock fires exactly and its show intent opens the app on this alarm;
            // setAndAllowWhileIdle lets the system delay delivery.
            if (accurateAlarm) {
                AlarmManagerCompat.setAlarmClock(alarmManager, timeAfter, showIntent(context, id), pendingIntent)
            } else {
                AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, timeAfter, pendingIntent)
            }

            val b = buildNotification(context, intent, id, false)
            val snoozeLabel = context.getString(R.string.native_snooze)
            val minLabel = context.getString(R.string.native_minutes).lowercase()
            // Minutes use integer division: 90 s shows 1, and anything under 60 s shows 0.
            b.setContentText(snoozeLabel + ": " + intervalInSeconds / 60 + " " + minLabel)
            // The snooze notice disappears when the snoozed alarm is due to ring.
            b.setTimeoutAfter(interval)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(id, b.build())

            val sharedPref2 = context.getSharedPreferences("AppSharedPreferences", Context.MODE_PRIVATE)
            val editor = sharedPref2.edit()
            // Only the most recent snooze is remembered; cancelSnooze uses it to rebuild a
            // matching PendingIntent.
            editor.putInt("lastSnoozeCode", id)
            editor.apply()
        }

        /**
         * The upcoming-alarm entry's intent: opens the app on alarm id
         */
        @JvmStatic
        public fun showIntent(context: Context, id: Int): PendingIntent {
            return PendingIntent.getActivity(context, id, Intent(context, MainActivity::class.java).putExtra("id", id), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * Cancel Snooze Alarm
         */
        @JvmStatic
        public fun cancelSnooze(context: Context, intent: Intent, id: Int?) {
            val sharedPref = context.getSharedPreferences("AppSharedPreferences", Context.MODE_PRIVATE)
            val lastSnoozeCode = sharedPref.getInt("lastSnoozeCode", 0)

            // 0 stands for no pending snooze.
            if (lastSnoozeCode == 0) {
                return
            }

            // A null id cancels whatever snooze is recorded; a different id leaves it in place.
            if (id != null && lastSnoozeCode != id) {
                return
            }

            // Extras are not part of PendingIntent matching, so this bare intent matches the one
            // built in scheduleSnooze, which has the same component and request code.
            val alarmIntent = Intent(context, AlarmManagerReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context, lastSnoozeCode, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)

            val editor = sharedPref.edit()
            editor.putInt("lastSnoozeCode", 0)
            editor.apply()
        }

        private fun createNotificationChannel(context: Context) {
            // Notification channels exist only from API 26; earlier versions rely on the builder's
            // priority.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }

            try {
                val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                val notificationChannelName = sharedPreferences.getString("flutter.notification_channel_name", "")
                val notificationChannelDescription = sharedPreferences.getString("flutter.notification_channel_description", "")

                // No channel is created until Flutter has stored a channel name; creating the same
                // channel again later updates only its name and description.
                if (notificationChannelName == "") {
                    return
                }

                val channel = NotificationChannel(
                    CHANNEL_ID,
                    notificationChannelName,
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.description = notificationChannelDescription
                channel.enableVibration(true)
                channel.enableLights(true)
                channel.setShowBadge(true)
                val soundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                channel.setSound(soundUri, AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build())

                val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
                notificationManager.createNotificationChannel(channel)
            } catch (e: Exception) {}
        }
    }
}

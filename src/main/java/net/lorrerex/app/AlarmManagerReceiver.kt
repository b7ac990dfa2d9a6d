/*
 * Turns an alarm broadcast into either a ringing foreground service or a plain notification. For
 * snoozes, handleAlarmIntent takes its payload from the broadcast itself; otherwise it reads
 * per-alarm JSON saved in Flutter's shared preferences. It then builds an explicit intent for
 * AlarmService with that payload and picks the path from the stored settings. onReceive only
 * delegates to it.
 */
package net.lorrerex.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import util.JsonBundleConverter

class AlarmManagerReceiver : BroadcastReceiver() {
    companion object {
        @JvmStatic
        fun handleAlarmIntent(context: Context, intent: Intent) {
            // On API 33 and up, the alarm is dropped without any output when the notification
            // permission is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
            }

            val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val settings = JSONObject(sharedPreferences.getString("flutter.settings", "{}")!!)
            val id = intent.getIntExtra("id", 0)
            val extra: Bundle

            // Snooze broadcasts come from AlarmService.scheduleSnooze and already carry the full
            // alarm extras, so no lookup is needed.
            if (intent.getBooleanExtra("snooze", false)) {
                extra = intent.extras!!
            } else {
                val alarmNotification = JSONObject(sharedPreferences.getString("flutter.alarm_notification", "{}")!!)
                // The stored object is keyed by the alarm id as a string, e.g. id 7 reads key "7";
                // an id with no entry shows nothing at all.
                if (alarmNotification.has(id.toString())) {
                    val jsonObject = alarmNotification.getJSONObject(id.toString())
                    extra = JsonBundleConverter.toBundle(jsonObject)
                } else {
                    return
                }
            }

            val applicationContext = context.applicationContext
            val packageName = applicationContext.packageName

            val serviceIntent = Intent().apply {
                setPackage(packageName)
                component = ComponentName(packageName, "net.lorrerex.app.AlarmService")
                putExtras(extra)
                // Set after putExtras so the broadcast's id wins over any id inside the stored
                // payload.
                putExtra("id", id)
                if (settings.has("notificationSilnet")) {
                    putExtra("notificationSilnet", settings.getBoolean("notificationSilnet"))
                } else {
                    putExtra("notificationSilnet", false)
                }
            }

            // Only type 0 rings through the service; a missing type or any other value just posts
            // a notification.
            if (settings.has("notificationType") && settings.getInt("notificationType") == 0) {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IntentService::Wakelock")
                // The two-minute limit matches the service's own ringing timeout.
                wakeLock.acquire(2 * 60 * 1000L)

                // Clears earlier notifications, such as a pending snooze notice, before the
                // ringing one appears.
                NotificationManagerCompat.from(context).cancelAll()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            } else {
                AlarmService.showNotification(context, serviceIntent)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        handleAlarmIntent(context, intent)
    }
}

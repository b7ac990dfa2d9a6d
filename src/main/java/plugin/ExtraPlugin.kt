/*
 * Connects Dart calls on the "net.lorrerex.app/extra" method channel to Android's AlarmManager, so
 * the Flutter side can schedule alarms. onAttachedToEngine must run first, because it sets the
 * lateinit context and channel and registers this object as the channel's handler. A
 * "scheduleAlarm" call passes its id and wall-clock time to scheduleAlarm. scheduleAlarm builds a
 * broadcast to AlarmManagerReceiver that carries the id. It reads the flutter.accurateAlarm
 * preference, which is true when unset, to choose between an exact alarm clock and an inexact
 * wake-up alarm.
 */
package plugin

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.AlarmManagerCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import net.lorrerex.app.AlarmManagerReceiver
import net.lorrerex.app.AlarmService

class ExtraPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "net.lorrerex.app/extra")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "scheduleAlarm" -> {
                // Flutter's codec sends a Dart int as Int when it fits 32 bits and as Long
                // otherwise, so time is read as Number. A missing id or time throws from !!.
                scheduleAlarm(call.argument<Int>("id")!!, call.argument<Number>("time")!!.toLong())
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Schedule Alarm: AlarmManagerReceiver gets the id at that time
     */
    private fun scheduleAlarm(id: Int, time: Long) {
        // The shared_preferences plugin stores Dart values in this file with keys prefixed
        // "flutter.".
        val accurateAlarm = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getBoolean("flutter.accurateAlarm", true)

        val alarmIntent = Intent(context, AlarmManagerReceiver::class.java)
        alarmIntent.putExtra("id", id)
        // The id is also the request code, so each alarm id gets its own PendingIntent. Scheduling
        // the same id again refreshes its extras and replaces the earlier alarm, since
        // AlarmManager treats equal PendingIntents as one alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context, id,
            alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (accurateAlarm) {
            // setAlarmClock fires at the exact RTC time, even in Doze. The system opens
            // AlarmService.showIntent when the user taps the shown alarm info.
            AlarmManagerCompat.setAlarmClock(alarmManager, time, AlarmService.showIntent(context, id), pendingIntent)
        } else {
            // This path is not exact: the system may delay the alarm, though it still fires while
            // the device is idle.
            AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, time, pendingIntent)
        }
    }
}

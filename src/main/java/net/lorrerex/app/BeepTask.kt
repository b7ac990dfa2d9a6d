/*
 * Timer task that, on each run, starts the service's media player and, when a vibrator exists,
 * vibrates for 300 ms. It reads the player and vibrator from the service on every run, so the
 * service sets both before scheduling it.
 */
package net.lorrerex.app

import android.os.Build
import android.os.VibrationEffect
import java.util.TimerTask

class BeepTask(
    private val service: AlarmService,
    private val hasVibrator: Boolean
) : TimerTask() {
    private var counter = 0

    override fun run() {
        counter += 1

        // Stop repeating after the last loop; this run still plays once more
        if (counter > AlarmService.LOOPS) {
            cancel()
        }

        val mediaPlayer = service.mediaPlayer!!
        mediaPlayer.start()

        if (hasVibrator) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                service.vibrator!!.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                service.vibrator!!.vibrate(300)
            }
        }
    }
}

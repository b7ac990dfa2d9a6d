package net.lorrerex.app

import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import java.util.TimerTask
import kotlin.jvm.internal.Ref

class BeepTask(
    private val counter: Ref.IntRef,
    private val service: AlarmService,
    private val hasVibrator: Boolean
) : TimerTask() {
    override fun run() {
        counter.element += 1

        // Stop repeating after the last loop; this run still plays once more
        if (counter.element > AlarmService.LOOPS) {
            cancel()
        }

        val mediaPlayer = AlarmService.getMediaPlayer(service)!!
        mediaPlayer.start()

        if (hasVibrator) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AlarmService.getVibrator(service)!!.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                AlarmService.getVibrator(service)!!.vibrate(300)
            }
        }
    }
}

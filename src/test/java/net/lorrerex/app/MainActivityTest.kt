/*
 * Robolectric tests of MainActivity startup and its "net.lorrerex.app/activity" channel. The tests
 * check the Application class, which plugins are registered on the stub engine, that AlarmService
 * is stopped on each launch or new intent, and which notification id the channel reports. They
 * also check that cancelSnooze clears a pending snooze only when the id matches. Ad consent for
 * each mediation network is checked against the agreement and consent preferences that are read at
 * launch.
 */
package net.lorrerex.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import ads.MediationExtrasProvider
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.ads.mediation.pangle.PangleMediationAdapter
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.vungle.warren.Vungle
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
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
import plugin.ExtraPlugin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * The default is the package's launcher intent. setup() runs the activity lifecycle through
     * resume.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun startsAsAndroidStartsIt() {
        assertTrue(app is Application)
        // WorkManager.getInstance throws IllegalStateException when WorkManager is not
        // initialized, so this passes only if the app's startup makes WorkManager available.
        WorkManager.getInstance(app)
        val activity = launch()
        // A launch stops AlarmService. A new intent stops it again, as checked below.
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val plugins = activity.get().flutterEngine.getPlugins()
        assertTrue(plugins.get(GoogleMobileAdsPlugin::class.java) is GoogleMobileAdsPlugin)
        assertTrue(plugins.get(ExtraPlugin::class.java) is ExtraPlugin)
        assertEquals("MainActivity", activity.get().flutterEngine.dartExecutor.binaryMessenger.call("net.lorrerex.app/activity", "getTag"))
        // The new intent's id 8 is what getNotificationId reports. The launch intent carried no
        // id.
        activity.newIntent(Intent(app, MainActivity::class.java).putExtra("id", 8))
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(8, activity.get().flutterEngine.dartExecutor.binaryMessenger.call("net.lorrerex.app/activity", "getNotificationId"))
    }

    @Test
    fun activityChannelAnswersAndCancelsSnooze() {
        val snooze = app.getSharedPreferences("AppSharedPreferences", Context.MODE_PRIVATE)
        snooze.edit().putInt("lastSnoozeCode", 7).commit()
        // Request code 7 and the receiver component make this the pending alarm that cancelSnooze
        // for id 7 is expected to cancel. PendingIntent matching ignores extras.
        val alarm = PendingIntent.getBroadcast(app, 7, Intent(app, AlarmManagerReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = app.getSystemService(AlarmManager::class.java)!!
        alarmManager.set(AlarmManager.RTC_WAKEUP, 1000L, alarm)
        val messenger = launch(Intent(app, MainActivity::class.java).putExtra("id", 7)).get().flutterEngine.dartExecutor.binaryMessenger
        val channel = "net.lorrerex.app/activity"

        // The intent has no "extra", so the answer is null.
        assertNull(messenger.call(channel, "getExtra"))
        assertEquals(7, messenger.call(channel, "getNotificationId"))
        // Id 3 does not match the stored lastSnoozeCode 7, so nothing is cleared. Both calls
        // answer 7.
        assertEquals(7, messenger.call(channel, "cancelSnooze", mapOf("id" to 3)))
        assertEquals(7, snooze.getInt("lastSnoozeCode", 0))
        assertEquals(7, messenger.call(channel, "cancelSnooze", mapOf("id" to 7)))
        // The default of -1 shows that the key is written as 0, not removed.
        assertEquals(0, snooze.getInt("lastSnoozeCode", -1))
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
        assertEquals("notImplemented", messenger.call(channel, "open"))
    }

    @Test
    fun adConsentFollowsAgreement() {
        // With agreement set and consentObtained unset, all four networks receive consent.
        prefs.edit().putBoolean("flutter.agreement", true).commit()
        val engine = launch().get().flutterEngine
        val ads = engine.getPlugins().get(GoogleMobileAdsPlugin::class.java) as GoogleMobileAdsPlugin
        // The activity registers a MediationExtrasProvider on the ads plugin through the plugin's
        // registerMediationNetworkExtrasProvider.
        assertTrue(ads.mediationNetworkExtrasProvider is MediationExtrasProvider)
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.consentStatus)
        assertEquals(1, PangleMediationAdapter.gdprConsent)
        assertEquals(1, MBridgeSDKFactory.getMBridgeSDK().consentStatus)

        prefs.edit().putBoolean("flutter.consentObtained", true).commit()
        // A second launch reads the preferences again. With consentObtained also set, every
        // network's consent is reversed.
        launch()
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app))
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.consentStatus)
        assertEquals(0, PangleMediationAdapter.gdprConsent)
        assertEquals(0, MBridgeSDKFactory.getMBridgeSDK().consentStatus)
    }
}

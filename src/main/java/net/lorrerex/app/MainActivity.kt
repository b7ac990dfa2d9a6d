/*
 * Flutter host activity that registers plugins, applies ad consent to the mediation SDKs, and
 * answers a method channel. The Dart side uses the channel to read the alarm id the activity was
 * opened with and to cancel a pending snooze. Whenever it is created or receives a new intent, it
 * stops AlarmService, so opening the app, for instance from an alarm notification, silences any
 * ringing alarm.
 */
package net.lorrerex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import ads.MediationExtrasProvider
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.ads.mediation.pangle.PangleMediationAdapter
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.vungle.warren.Vungle
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import plugin.ExtraPlugin

class MainActivity : FlutterFragmentActivity() {
    private fun configureAdConsent(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.registerMediationNetworkExtrasProvider(flutterEngine, MediationExtrasProvider())

        val sharedPref = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val agreement = sharedPref.getBoolean("flutter.agreement", false)
        val consentObtained = sharedPref.getBoolean("flutter.consentObtained", false)
        val personalized = sharedPref.getBoolean("flutter.personalized", true)

        // Consent is granted to all four SDKs only when the user agreed, personalized ads are on
        // (default true) and consentObtained is false; every other combination opts them all out.
        if (agreement && personalized && !consentObtained) {
            AppLovinPrivacySettings.setHasUserConsent(true, applicationContext)
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0")
            PangleMediationAdapter.setGDPRConsent(1)
            MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(
                applicationContext,
                1
            )
        } else {
            AppLovinPrivacySettings.setHasUserConsent(false, applicationContext)
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0")
            PangleMediationAdapter.setGDPRConsent(0)
            MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(
                applicationContext,
                0
            )
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        flutterEngine.getPlugins().add(ExtraPlugin())

        configureAdConsent(flutterEngine)

        // Answers describe the intent that started or last reached this activity, which
        // onNewIntent keeps current.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "net.lorrerex.app/activity")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getTag" -> result.success("MainActivity")
                    "getExtra" -> result.success(null)
                    "getNotificationId" -> {
                        val extra = intent.extras
                        // Null when the intent has no extras; with extras but no id key, getInt
                        // yields 0.
                        result.success(extra?.getInt("id"))
                    }

                    "cancelSnooze" -> {
                        // A null id argument cancels whichever snooze was recorded last.
                        AlarmService.cancelSnooze(
                            applicationContext,
                            intent,
                            call.argument<Int>("id")
                        )
                        val extra = intent.extras
                        result.success(extra?.getInt("id"))
                    }

                    else -> result.notImplemented()
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        stopService(Intent(applicationContext, AlarmService::class.java))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, the channel's id queries would keep reading the first intent.
        setIntent(intent)

        stopService(Intent(applicationContext, AlarmService::class.java))
    }
}

// Stand-in for the google_mobile_ads Flutter plugin: it loads no ads and only keeps the mediation extras provider.
package io.flutter.plugins.googlemobileads

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin

interface MediationNetworkExtrasProvider

class GoogleMobileAdsPlugin : FlutterPlugin {
    var mediationNetworkExtrasProvider: MediationNetworkExtrasProvider? = null
        private set

    /**
     * Empty in this stub, unlike the real plugin, which sets up its method channel to the Dart
     * side here.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    companion object {
        @JvmStatic
        fun registerMediationNetworkExtrasProvider(engine: FlutterEngine, provider: MediationNetworkExtrasProvider): Boolean {
            val plugin = engine.getPlugins().get(GoogleMobileAdsPlugin::class.java) as GoogleMobileAdsPlugin? ?: return false
            plugin.mediationNetworkExtrasProvider = provider
            return true
        }
    }
}

package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * Registers the app's Flutter plugins with the engine
 */
object GeneratedPluginRegistrant {
    /**
     * JvmStatic lets Java callers use registerWith without the object instance.
     */
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.getPlugins().add(GoogleMobileAdsPlugin())
    }
}

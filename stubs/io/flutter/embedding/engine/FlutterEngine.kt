// Stand-in for the Flutter engine: no Dart runs; it holds the plugins and the messenger of the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val plugins = mutableMapOf<Class<out FlutterPlugin>, FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            // Re-adding a class replaces it here, while Flutter ignores duplicates.
            plugins[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(binding)
        }

        fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]
    }

    val dartExecutor = DartExecutor()
    private val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

    fun getPlugins(): PluginRegistry = plugins
}

/*
 * Flutter application class that also hands WorkManager a configuration built from default builder
 * settings.
 */
package net.lorrerex.app

import androidx.work.Configuration
import io.flutter.app.FlutterApplication

class Application : FlutterApplication(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
    }

    override fun getWorkManagerConfiguration(): Configuration {
        return Configuration.Builder().build()
    }
}

// Stand-in for the Flutter embedding's FlutterApplication: a plain Android Application.
package io.flutter.app

/**
 * Unlike Flutter's, this starts no Flutter loader on create.
 */
open class FlutterApplication : android.app.Application()

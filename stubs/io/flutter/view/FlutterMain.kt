// Stand-in for the Flutter engine, which is not here: there is no engine to load.
package io.flutter.view

import android.content.Context

object FlutterMain {
    /**
     * Empty; Flutter's starts loading its native library.
     */
    fun startInitialization(applicationContext: Context) {}
}

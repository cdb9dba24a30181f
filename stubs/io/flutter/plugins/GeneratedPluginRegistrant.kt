// Stand-in for the file the Flutter tool generates from the Dart side's plugins; none is here, so
// it registers none.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    /**
     * Empty; the generated one registers plugins.
     */
    fun registerWith(flutterEngine: FlutterEngine) {}
}

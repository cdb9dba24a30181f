// Stand-in for the Flutter engine, which is not here.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Loads no native library, unlike Flutter's.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

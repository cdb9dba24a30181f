// Stand-in for the Flutter engine, which is not here: runs no Dart, holds the engine's messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    /**
     * Plain messenger; Flutter's reaches Dart.
     */
    val binaryMessenger = BinaryMessenger()
}

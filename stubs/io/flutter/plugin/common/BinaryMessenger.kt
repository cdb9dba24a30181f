// Stand-in for the Flutter engine, which is not here: carries method calls in-process between the
// native handlers and whoever plays the Dart side (the start example, the tests).
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What native code sent to the Dart side, as (channel, call), oldest first. */
    val callsToDart = mutableListOf<Pair<String, MethodCall>>()

    /** Plays the Dart side: sends [call] on [channel] to the handler set there. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Handlers run before send returns; Flutter delivers asynchronously, as bytes.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

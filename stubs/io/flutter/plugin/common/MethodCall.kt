// Stand-in for the Flutter engine, which is not here: one call on a method channel.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

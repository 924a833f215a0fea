// Stand-in for Flutter's MethodChannel (no registry serves Flutter's Android side): a named
// channel on a BinaryMessenger whose handler answers the Dart side's method calls.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to one call: exactly one of these is called. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

/** A method name and its argument, as the Dart side sends them. */
class MethodCall(val method: String, val arguments: Any?)

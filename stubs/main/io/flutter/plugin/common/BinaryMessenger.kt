// Stand-in for Flutter's BinaryMessenger: hands each call sent on a channel's name to the handler
// set for that name. No Dart VM is behind it; the Dart side's stand-in and the tests call send.
package io.flutter.plugin.common

import android.util.Log

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A channel with no handler answers notImplemented; an exception from a handler becomes an error reply, as in Flutter. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, Log.getStackTraceString(e))
        }
    }
}

// Stand-in for Flutter's method channels (served by no registry here): called members only.
// The messenger keeps each channel's handler and lets the engine's side send a call.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    /** The engine's side: hands [call] to the handler of [channel]; false when it has none. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        // Calls the handler at once, with no codec; Flutter's BinaryMessenger is an interface
        // sending encoded ByteBuffers.
        handlers[channel]?.onMethodCall(call, result) ?: return false
        return true
    }
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

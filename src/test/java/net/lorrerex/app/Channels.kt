package net.lorrerex.app

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Sends a call from the Flutter side and gives its answer: the value, or "notImplemented". */
fun BinaryMessenger.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
    // Reading answer right after send works only because the test messenger calls the handler
    // before send returns. An error is reported as its code.
    var answer: Any? = null
    send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
        override fun notImplemented() { answer = "notImplemented" }
    })
    return answer
}

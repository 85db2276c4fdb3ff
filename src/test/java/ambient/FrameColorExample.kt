// The start: does the Flutter engine's part for FrameColorPlugin under Robolectric (see README.md).
package ambient

import android.graphics.BitmapFactory
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * Every call from send goes to this channel name, so the plugin must register its handler under
 * the same name or send answers "no handler".
 */
const val CHANNEL = "com.soslearning.softmax/ambient_channel"

/** Sends a call on the plug-in's channel and waits (5 s at most) for its reply, told as a string. */
fun send(messenger: BinaryMessenger, method: String, arguments: Map<String, Any?> = mapOf()): String? {
    var reply: String? = null
    val result = object : MethodChannel.Result {
        // An ARGB Int prints as eight hex digits in two's complement, so -524288 becomes
        // "#FFF80000".
        override fun success(result: Any?) { reply = "#%08X".format(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "$errorCode $errorMessage" }
        override fun notImplemented() { reply = "not implemented" }
    }
    if (!messenger.send(CHANNEL, MethodCall(method, arguments), result)) return "no handler"
    val end = System.currentTimeMillis() + 5000
    // The handler may answer later through tasks on Robolectric's paused main looper, which run
    // only when the looper is idled; the loop stops at the first reply, or returns null after 5 s.
    while (reply == null && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return reply
}

@RunWith(RobolectricTestRunner::class)
class FrameColorExample {
    @Test
    fun run() {
        val video = System.getProperty("video", "")
        // listFiles gives null when the path is no folder, including the default empty path.
        val frames = File(video).listFiles()
        if (frames == null) {
            // A path that is no folder acts as a file that the device's retriever can't read.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video), IllegalArgumentException("cannot read $video"))
        }
        for (frame in frames.orEmpty()) {
            // Frame files are named in milliseconds and the retriever keys frames in microseconds,
            // so 1500.png is added at 1_500_000.
            ShadowMediaMetadataRetriever.addFrame(video, frame.nameWithoutExtension.toLong() * 1000, BitmapFactory.decodeFile(frame.path))
        }
        val messenger = BinaryMessenger()
        FrameColorPlugin().onAttachedToEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
        val method = System.getProperty("method", "frameDominantColor")
        // The at property is a comma list such as "0, 2500", giving one call and one printed line
        // per time.
        for (at in System.getProperty("at", "0").split(",")) {
            println("$at ms: " + send(messenger, method, mapOf("video" to video, "timeMs" to at.trim().toInt())))
        }
    }
}

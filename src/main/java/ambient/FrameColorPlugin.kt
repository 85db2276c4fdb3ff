/*
 * Serves a Flutter method channel that takes a video path and a time in milliseconds and replies
 * with one color for the video frame near that time, as an ARGB int. onMethodCall moves the work
 * onto an IO coroutine and decodes the frame with MediaMetadataRetriever. findDominantColor then
 * crops the middle of the frame, quantizes it with Palette, drops near-white, near-black and grey
 * swatches, and picks the most populous one left. Every reply is sent on the main thread. setUp or
 * onAttachedToEngine must run before any call, because they set the lateinit context and channel.
 */
package ambient

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.util.Log

import androidx.palette.graphics.Palette

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FrameColorPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    private fun findDominantColor(bitmap: Bitmap): Int {
        // Crop to the central 60% of the frame.
        val cropped = cropCenter(bitmap)

        // Quantize the frame into at most 16 swatches.
        val palette = Palette.from(cropped).maximumColorCount(16).generate()

        // Filter out very light, very dark, or grey-ish colors and take the most populous one.
        val bestColor = palette.swatches
            .filter { swatch -> !isNeutralColor(swatch.rgb) }
            .maxByOrNull { it.population }

        // Once the palette has been generated it no longer needs the crop, so the crop's pixels
        // are released here.
        cropped.recycle()
        
        // If no colorful swatch is found, fall back to black.
        return bestColor?.rgb ?: Color.BLACK
    }

    private fun cropCenter(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // A 1920x1080 frame gives a 1152x648 crop at offset (384, 216), so the margins are equal
        // on opposite sides.
        val cropWidth = (width * 0.6).toInt()
        val cropHeight = (height * 0.6).toInt()
        val x = (width - cropWidth) / 2
        val y = (height - cropHeight) / 2
        return Bitmap.createBitmap(bitmap, x, y, cropWidth, cropHeight)
    }

    private fun isNeutralColor(color: Int): Boolean {
        // For example, (200, 40, 40) averages 93 and its red channel differs from the others by
        // 160, so it counts as colorful. (120, 125, 130) differs by at most 10 on every pair, so
        // it is treated as grey.
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)

        // Calculate average brightness
        val brightness = (r + g + b) / 3

        // Calculate color deviation to see if it's gray
        val diffRG = Math.abs(r - g)
        val diffRB = Math.abs(r - b)
        val diffGB = Math.abs(g - b)

        // Reject if it's very bright (too close to white)
        // or very dark (too close to black)
        // or if the color range is too small (grayscale)
        return brightness > 245 || brightness < 15 || (diffRG < 15 && diffRB < 15 && diffGB < 15)
    }

    /**
     * This uses the same channel name as onAttachedToEngine, so either route makes this object the
     * handler.
     */
    fun setUp(context: Context, messenger: BinaryMessenger) {
        this.context = context
        channel = MethodChannel(messenger, "com.soslearning.softmax/ambient_channel")
        channel.setMethodCallHandler(this)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.soslearning.softmax/ambient_channel")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared here; coroutines that have already launched still run and
        // reply.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "frameDominantColor") {
            // Each call creates a new scope on the IO dispatcher so that decoding stays off the
            // main thread. The scope is not tied to the plugin's attach or detach.
            CoroutineScope(Dispatchers.IO).launch {
                val videoPath = call.argument<String>("video")
                // If timeMs is missing, the frame is taken from the start of the video.
                val timeMs = call.argument<Int>("timeMs") ?: 0
                if (videoPath.isNullOrEmpty()) {
                    withContext(Dispatchers.Main) {
                        result.error("ERROR", "Video path is null or empty", null)
                    }
                    return@launch
                }

                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(videoPath)
                    // getFrameAtTime expects microseconds, so the time is multiplied by 1000 as a
                    // Long. OPTION_CLOSEST_SYNC returns the nearest sync frame, not necessarily
                    // the exact one.
                    val bitmap = retriever.getFrameAtTime(
                        timeMs * 1000L,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                    )

                    if (bitmap != null) {
                        val dominantColor = findDominantColor(bitmap)
                        withContext(Dispatchers.Main) {
                            result.success(dominantColor)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            result.error("ERROR", "Bitmap is null", null)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("AmbientPlugin", "Error: ${e.message}", e)
                    withContext(Dispatchers.Main) {
                        result.error("ERROR", "Failed to process video: ${e.message}", null)
                    }
                } finally {
                    // This runs on every path, including the success reply and exceptions thrown
                    // by setDataSource or decoding.
                    retriever.release()
                }
            }
        } else {
            result.notImplemented()
        }
    }
}

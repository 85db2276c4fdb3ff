/*
 * Tests FrameColorPlugin through its channel: each test registers frames or exceptions in
 * Robolectric's ShadowMediaMetadataRetriever, calls frameDominantColor through send, and compares
 * the formatted reply. The plugin is attached in field initialisers, which JUnit runs for every
 * test, so each test gets its own messenger with the handler already set. Frames are keyed by path
 * and microseconds, so a request at 2500 ms is expected to read the frame added at 2_500_000.
 */
package ambient

import android.graphics.Bitmap
import android.graphics.Color
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addException
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FrameColorPluginTest {
    private val messenger = BinaryMessenger()
    private val binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    private val plugin = FrameColorPlugin().apply { onAttachedToEngine(binding) }

    /** A 100x100 frame coloured by [color] (x, y). */
    private fun frame(color: (Int, Int) -> Int) = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        .apply { for (x in 0 until 100) for (y in 0 until 100) setPixel(x, y, color(x, y)) }

    private fun colorOf(video: String, timeMs: Int? = null) =
        send(messenger, "frameDominantColor", mapOf("video" to video, "timeMs" to timeMs))

    @Test
    fun attachDetachAndSetUpRouteTheChannelAndOtherMethodsAreNotImplemented() {
        assertEquals("not implemented", send(messenger, "other"))
        plugin.onDetachedFromEngine(binding)
        // Detaching clears the channel's handler, so the call finds none.
        assertEquals("no handler", send(messenger, "other"))
        // setUp registers the handler again without a binding.
        FrameColorPlugin().setUp(RuntimeEnvironment.getApplication(), messenger)
        assertEquals("not implemented", send(messenger, "other"))
    }

    @Test
    fun answersTheMostPopulousColourfulSwatchOfTheCentreAtTheTimeAsked() {
        // The green border lies outside the centre 60%; grey is dropped there, and red outnumbers blue.
        addFrame("v", 2_500_000, frame { x, y ->
            if (x !in 20 until 80 || y !in 20 until 80) Color.GREEN
            else if (y < 45) Color.GRAY else if (y < 67) Color.RED else Color.BLUE
        })
        addFrame("v", 0, frame { _, _ -> Color.BLUE })
        // Palette rounds each channel to 5 bits: 0xFF becomes 0xF8.
        assertEquals("#FFF80000", colorOf("v", 2500))
        // Without timeMs the test expects the all-blue frame at 0, whose 0xFF channel also rounds
        // to 0xF8.
        assertEquals("#FF0000F8", colorOf("v"))
    }

    @Test
    fun aFrameOfNeutralColoursOnlyAnswersBlack() {
        // Near white and grey are greyish; the dark red is too dark.
        addFrame("v", 0, frame { _, y -> if (y < 40) 0xFFF0F0E8.toInt() else if (y < 60) 0xFF280000.toInt() else Color.GRAY })
        // With no swatch left, the expected answer is opaque black.
        assertEquals("#FF000000", colorOf("v"))
    }

    @Test
    fun errorsAreReplied() {
        assertEquals("ERROR Video path is null or empty", colorOf(""))
        addFrame("v", 0, frame { _, _ -> Color.RED })
        // Only time 0 holds a frame for "v", so 1000 ms finds none.
        assertEquals("ERROR Bitmap is null", colorOf("v", 1000))
        addException(DataSource.toDataSource("bad"), IllegalArgumentException("unreadable"))
        // The exception is thrown when "bad" is read, and its message follows the prefix in the
        // reply.
        assertEquals("ERROR Failed to process video: unreadable", colorOf("bad"))
    }
}

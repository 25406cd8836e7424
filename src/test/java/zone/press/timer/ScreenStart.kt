package zone.press.timer

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The start (mvn test -Dtest=ScreenStart): MainActivity against the stub, drawn to target/screen.png.
@Config(qualifiers = "w400dp-h860dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenStart : ScreenRule() {
    @Test
    fun start() {
        val server = Stub.start()
        saveServer(server)
        rule.waitUntil(20_000) { shows(server) }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

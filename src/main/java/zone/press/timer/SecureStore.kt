package zone.press.timer

import android.content.Context
import java.io.File
import org.json.JSONObject

// The stored JSON root, kept in one file that only this app can read.
class SecureStore(context: Context) {
    private val file = File(context.filesDir, "secure.json")

    fun read(): JSONObject? = if (file.exists()) JSONObject(file.readText()) else null

    fun write(json: JSONObject) = file.writeText(json.toString())
}

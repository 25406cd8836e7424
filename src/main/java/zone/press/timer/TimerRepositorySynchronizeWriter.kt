/*
 * Lets SecureStore act as a JSON consumer by forwarding each object to write.
 */
package zone.press.timer

import org.json.JSONObject

internal class TimerRepositorySynchronizeWriter(private val secureStore: SecureStore) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) = secureStore.write(json)
}

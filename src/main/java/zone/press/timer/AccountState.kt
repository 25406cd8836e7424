/*
 * Builds fresh account-state JSON for signing in and out, copying only server and device from the
 * current state and resetting the queue. Each result goes to the save callback before it is
 * returned. Both transitions throw IllegalStateException while the current queue holds entries,
 * and a missing queue counts as empty. The origin check turns any parse failure into false.
 */
package zone.press.timer

import java.net.URI

import org.json.JSONArray
import org.json.JSONObject

object AccountState {
    fun login(current: JSONObject, result: JSONObject, save: (JSONObject) -> Unit): JSONObject {
        check((current.optJSONArray("queue")?.length() ?: 0) == 0) { "Pending work prevents changing accounts" }
        val session = result.getJSONObject("session")
        val id = session.getString("id")
        val user = session.getString("user_id")
        val token = result.getString("session_token")
        // Hyphenated 8-4-4-4-12 hex form; matches requires the whole string to fit, not just a
        // substring.
        val uuid = Regex("[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}")
        // Fails with IllegalArgumentException before anything is saved; the token must be 32 to
        // 4096 characters inclusive.
        require(uuid.matches(id) && uuid.matches(user) && token.length in 32..4096 && token.none { it.isWhitespace() }) { "Invalid native account session" }
        return JSONObject()
            .put("server", current.getString("server"))
            .put("device", current.getString("device"))
            .put("queue", JSONArray())
            .put("signed_out", false)
            .put("me", JSONObject().put("id", user).put("auth_mode", "session"))
            .put("auth", JSONObject().put("token", token).put("session_id", id).put("user_id", user))
            .also(save)
    }
    fun logout(current: JSONObject, save: (JSONObject) -> Unit): JSONObject {
        check((current.optJSONArray("queue")?.length() ?: 0) == 0) { "Pending work prevents logout" }
        return JSONObject()
            .put("server", current.getString("server"))
            .put("device", current.getString("device"))
            .put("queue", JSONArray())
            .put("signed_out", true)
            .also(save)
    }
    // HTTPS anywhere, plain HTTP only for loopback hosts; no user info, query or fragment.
    fun secureOrigin(origin: String): Boolean = runCatching {
        val uri = URI(origin)
        // Brackets around an IPv6 literal are stripped so it compares as ::1; a URI without a host
        // returns false.
        val host = uri.host?.removePrefix("[")?.removeSuffix("]") ?: return false
        uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null && when (uri.scheme) {
            "https" -> true
            "http" -> host == "localhost" || host == "::1" || Regex("127\\.(?:[0-9]{1,3}\\.){2}[0-9]{1,3}").matches(host)
            else -> false
        }
    }.getOrDefault(false)
}

/*
 * Reconciles a server acknowledgement with the locally kept sync state. It first checks that the
 * sent item is still the first queue item, that the result has the same mutation ID and a known
 * status, and that any canonical entry matches the mutation's entity, its workspace and the
 * current user. A failed check throws before anything is copied or saved. It then builds a deep
 * copy of the root with a rebuilt queue, upserts the canonical entry into the snapshot's time
 * entries, updates the timer, and passes the copy to save.
 */
package zone.press.timer

import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies an acknowledgement only while the exact mutation is still at the queue head.
 */
object SyncAcknowledgement {
    // Structural JSON comparison that ignores key order.
    private fun equivalent(a: Any?, b: Any?): Boolean =
        when {
            // Key sets must be equal, so an extra key on either side fails; for example
            // {"a":1,"b":2} matches {"b":2,"a":1}.
            a is JSONObject && b is JSONObject -> {
                val keys = a.keys().asSequence().toSet()
                val other = b.keys().asSequence().toSet()
                keys == other && keys.all { equivalent(a.opt(it), b.opt(it)) }
            }
            // Arrays compare position by position, so the same items in a different order do not
            // match.
            a is JSONArray && b is JSONArray ->
                a.length() == b.length() && (0 until a.length())
                    .all { equivalent(a.opt(it), b.opt(it)) }
            else -> a == b
        }

    fun apply(
        root: JSONObject,
        sent: JSONObject,
        result: JSONObject,
        save: (JSONObject) -> Unit,
    ): JSONObject {
        val oldQueue = root.getJSONArray("queue")
        // Structural equality with the head means a queue that was edited or reordered since
        // sending aborts the whole acknowledgement.
        require(oldQueue.length() > 0 && equivalent(oldQueue.getJSONObject(0), sent)) {
            "Queue head changed; acknowledgement was not applied"
        }
        val mutation = sent.getJSONObject("mutation")
        require(result.optString("mutation_id") == mutation.getString("mutation_id")) {
            "Acknowledgement ID mismatch; queue retained"
        }
        val status = result.optString("status")
        require(status in setOf("accepted", "conflict", "rejected")) {
            "Unknown acknowledgement status; queue retained"
        }
        val canonical = result.optJSONObject("canonical")
        // A canonical entry is optional, but when present it must match the mutation's entity and
        // workspace and the user under root "me".
        require(
            canonical == null ||
                canonical.optString("id") == mutation.getString("entity_id") &&
                canonical.optString("workspace_id") == mutation.getString("workspace_id") &&
                canonical.optString("user_id") == root.getJSONObject("me").getString("id")
        ) { "Canonical entry belongs to a different scope; queue retained" }
        require(status != "accepted" || canonical != null) {
            "Accepted result has no canonical entry; queue retained"
        }

        // A toString round trip makes a deep copy, so root itself is never mutated.
        val next = JSONObject(root.toString())
        val newQueue = JSONArray()
        // Accepted drops the head: queue [A,B,C] becomes [B,C]. Conflict or rejected keeps A
        // first, copied with status and result attached: [A',B,C].
        if (status != "accepted") {
            newQueue.put(
                JSONObject(sent.toString())
                    .put("status", status)
                    .put("result", JSONObject(result.toString())),
            )
        }
        for (i in 1 until oldQueue.length()) newQueue.put(JSONObject(oldQueue.getJSONObject(i).toString()))
        next.put("queue", newQueue)
        if (canonical != null) {
            // The snapshot is only touched when the entry is in the root's current workspace; the
            // timer update below runs either way.
            if (canonical.optString("workspace_id") == root.optString("workspace")) {
                val snapshot = next.optJSONObject("snapshot") ?: JSONObject().also { next.put("snapshot", it) }
                val entries = snapshot.optJSONArray("time_entries") ?: JSONArray().also {
                    snapshot.put("time_entries", it)
                }
                var replaced = false
                // Replaces the first entry with the same ID, or appends one if none matches.
                for (i in 0 until entries.length()) {
                    val candidate = entries.getJSONObject(i)
                    if (candidate.optString("id") == canonical.getString("id")) {
                        entries.put(i, JSONObject(canonical.toString()))
                        replaced = true
                        break
                    }
                }
                if (!replaced) entries.put(JSONObject(canonical.toString()))
            }
            val timer = next.optJSONObject("timer")
            when {
                // An accepted entry with no stop_at and no deleted_at (null or absent) becomes the
                // running timer. Otherwise, a timer with the same ID is cleared.
                status == "accepted" && canonical.isNull("stop_at") && canonical.isNull("deleted_at") ->
                    next.put("timer", JSONObject(canonical.toString()))
                timer?.optString("id") == canonical.getString("id") ->
                    next.put("timer", JSONObject.NULL)
            }
        }
        // save receives the same object that is returned.
        save(next)
        return next
    }
}

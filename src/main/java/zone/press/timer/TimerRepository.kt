package zone.press.timer

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every job runs through here: the root in SecureStore, the server calls and the state that the
 * screen and the widget show. The mutex keeps syncs and edits from interleaving.
 */
class TimerRepository private constructor(private val context: Context) {
    private val store = SecureStore(context)
    private val mutex = Mutex()
    val state = MutableStateFlow(AppState())

    suspend fun initialize() = mutex.withLock { publish(load()) }

    suspend fun synchronize() = mutex.withLock { sync(load()) }

    suspend fun setServer(origin: String) = mutex.withLock {
        require(AccountState.secureOrigin(origin)) { "השרת נדחה: רק https, או http לכתובת מקומית" }
        publish(load().put("server", origin).also(store::write))
    }

    suspend fun loginAccount(email: String, password: String) = mutex.withLock {
        val root = load()
        val body = JSONObject().put("email", email).put("password", password).put("device", root.getString("device"))
        sync(AccountState.login(root, request(root, "/api/v1/sessions", body), TimerRepositoryLoginAccountWriter(store)))
    }

    suspend fun logoutAccount() = mutex.withLock {
        publish(AccountState.logout(load(), TimerRepositoryLogoutAccountWriter(store)))
    }

    suspend fun selectWorkspace(id: String) = mutex.withLock { sync(load().put("workspace", id).also(store::write)) }

    suspend fun startTimer(description: String, projectId: String, billable: Boolean) =
        start(description, projectId.ifBlank { null }, billable)

    suspend fun stopTimer(timer: TimeEntry) = stop(Instant.now())

    // Start and stop queue their mutation and set the timer before any call, so they work offline.
    suspend fun start(description: String, projectId: String?, billable: Boolean) = mutex.withLock {
        val root = load()
        val entry = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("workspace_id", root.getString("workspace"))
            .put("user_id", root.getJSONObject("me").getString("id"))
            .put("description", description)
            .put("project_id", projectId ?: JSONObject.NULL)
            .put("billable", billable)
            .put("start_at", Instant.now().toString())
        sync(enqueue(root, "start", entry).put("timer", entry).also(store::write))
    }

    suspend fun stop(at: Instant) = mutex.withLock {
        val root = load()
        val timer = root.optJSONObject("timer") ?: return@withLock
        sync(enqueue(root, "stop", JSONObject(timer.toString()).put("stop_at", at.toString())).put("timer", JSONObject.NULL).also(store::write))
    }

    private fun enqueue(root: JSONObject, op: String, entry: JSONObject) = root.apply {
        val mutation = JSONObject()
            .put("mutation_id", UUID.randomUUID().toString())
            .put("entity_id", entry.getString("id"))
            .put("workspace_id", entry.getString("workspace_id"))
            .put("op", op)
            .put("entry", entry)
        getJSONArray("queue").put(JSONObject().put("mutation", mutation))
    }

    private fun load(): JSONObject = store.read() ?: JSONObject()
        .put("server", AppState().server)
        .put("device", UUID.randomUUID().toString())
        .put("queue", JSONArray())
        .put("signed_out", true)
        .also(store::write)

    // Pushes the saved queue head by head up to a conflict or rejection, then pulls the snapshot.
    private fun sync(start: JSONObject) {
        var root = start
        if (root.getBoolean("signed_out")) return publish(root)
        try {
            for (head in root.array("queue").objects()) {
                if (head.has("status")) break
                val ack = request(root, "/api/v1/mutations", head.getJSONObject("mutation"))
                root = SyncAcknowledgement.apply(root, head, ack, TimerRepositorySynchronizeWriter(store))
                if (ack.getString("status") != "accepted") break
            }
            val workspace = URLEncoder.encode(root.optString("workspace"), "UTF-8")
            val snapshot = request(root, "/api/v1/snapshot?workspace_id=$workspace", null)
            root.put("snapshot", snapshot)
            if (root.array("queue").length() == 0) {
                val me = root.obj("me").optString("id")
                root.put("timer", snapshot.array("time_entries").objects().firstOrNull {
                    it.optString("user_id") == me && it.nullable("stop_at") == null && it.nullable("deleted_at") == null
                } ?: JSONObject.NULL)
            }
            TimerRepositorySynchronizeWriter(store)(root)
            publish(root)
        } catch (e: Exception) {
            publish(root, e.message ?: e.toString())
        }
    }

    // POST with a body, GET without; only an origin that AccountState accepts is ever called.
    private fun request(root: JSONObject, path: String, body: JSONObject?): JSONObject {
        val server = root.getString("server")
        require(AccountState.secureOrigin(server)) { "השרת נדחה: $server" }
        val connection = URL(server + path).openConnection() as HttpURLConnection
        root.optJSONObject("auth")?.let { connection.setRequestProperty("Authorization", "Bearer " + it.getString("token")) }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val ok = connection.responseCode in 200..299
        val text = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (!ok) throw ApiFailure(connection.responseCode, runCatching { JSONObject(text).getString("error") }.getOrDefault("HTTP " + connection.responseCode))
        return JSONObject(text)
    }

    private fun publish(root: JSONObject, message: String = "") {
        val queue = root.array("queue").objects()
        val queued = queue.map { it.getJSONObject("mutation").getString("entity_id") }.toSet()
        val snapshot = root.obj("snapshot")
        val catalog = { name: String -> snapshot.array(name).objects().map { CatalogItem(it.getString("id"), it.getString("name")) } }
        val entry = { json: JSONObject ->
            val id = json.getString("id")
            TimeEntry(id, json.optString("description"), json.nullable("project_id"), json.getString("start_at"),
                json.nullable("stop_at"), json.optLong("version"), json.optBoolean("billable"), id in queued,
                json.nullable("deleted_at") != null)
        }
        val old = state.value.timer
        state.update {
            it.copy(
                server = root.getString("server"),
                message = message,
                workspaces = catalog("workspaces"),
                workspaceId = root.optString("workspace"),
                projects = catalog("projects"),
                entries = snapshot.array("time_entries").objects().map(entry)
                    .sortedWith(TimerRepositoryProjectDataComparator()),
                timer = root.optJSONObject("timer")?.let(entry),
                pending = queue.count { item -> !item.has("status") },
                conflicts = queue.count { item -> item.has("status") },
                secureReady = true,
                accountSignedIn = !root.getBoolean("signed_out"),
                accountName = snapshot.obj("me").optString("name"),
            )
        }
        if (state.value.timer != old) TimerWidgetProvider.show(context, state.value.timer)
    }

    companion object {
        private val instances = WeakHashMap<Context, TimerRepository>()

        // One repository per process, that is per application context.
        fun get(context: Context): TimerRepository = synchronized(instances) {
            instances.getOrPut(context.applicationContext) { TimerRepository(context.applicationContext) }
        }
    }
}

/**
 * A missing name gives a new empty array that is not stored back.
 */
internal fun JSONObject.array(name: String) = optJSONArray(name) ?: JSONArray()

internal fun JSONObject.obj(name: String) = optJSONObject(name) ?: JSONObject()

/**
 * An absent key and a JSON null both give Kotlin null.
 */
internal fun JSONObject.nullable(name: String): String? =
    if (!has(name) || isNull(name)) null else getString(name)

/**
 * This throws if any element is not an object.
 */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

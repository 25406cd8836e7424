package zone.press.timer

import android.os.Looper
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

// Starts stubs/server.py on a free loopback port, as every test and the start do.
object Stub {
    fun start(): String {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server.py", "$port").inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        waitFor { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        return "http://127.0.0.1:$port"
    }

    suspend fun signIn(repository: TimerRepository, server: String = start()) {
        repository.setServer(server)
        repository.loginAccount("dana@example.com", "secret")
        repository.selectWorkspace(repository.state.value.workspaces.single().id)
    }

    // Runs the main looper until condition holds, for up to 20 seconds.
    fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
        fail("condition not met")
    }
}

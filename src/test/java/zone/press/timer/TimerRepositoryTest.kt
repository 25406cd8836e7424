package zone.press.timer

import java.net.ServerSocket
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimerRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = TimerRepository.get(app)
    private val state get() = repository.state.value

    @Test
    fun loginSyncFillsWorkspacesAndLogoutSignsOut() = runBlocking {
        Stub.signIn(repository)
        assertTrue(state.accountSignedIn)
        assertEquals("דנה כהן", state.accountName)
        assertEquals(listOf("משרד"), state.workspaces.map { it.name })
        assertEquals(listOf("אתר"), state.projects.map { it.name })
        repository.logoutAccount()
        assertFalse(state.accountSignedIn)
        assertTrue(state.workspaces.isEmpty())
    }

    @Test
    fun offlineStartStaysQueuedBlocksLogoutAndGoesThroughOnTheNextSync() = runBlocking {
        val server = Stub.start()
        Stub.signIn(repository, server)
        repository.setServer("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        repository.start("בלי רשת", null, false)
        assertTrue(state.timer!!.pending)
        assertEquals(1, state.pending)
        assertTrue(state.message.isNotBlank())
        assertThrows(IllegalStateException::class.java) { runBlocking { repository.logoutAccount() } }
        repository.setServer(server)
        repository.synchronize()
        assertFalse(state.timer!!.pending)
        assertEquals(0, state.pending)
        assertEquals(listOf("בלי רשת"), state.entries.map { it.description })
    }

    @Test
    fun startThenStopReachesTheServerAndARepeatedStopStaysAsConflict() = runBlocking {
        Stub.signIn(repository)
        repository.start("תכנון", state.projects.single().id, true)
        assertFalse(state.timer!!.pending)
        val running = SecureStore(app).read()!!.getJSONObject("timer")
        repository.stop(Instant.now())
        assertNull(state.timer)
        assertNotNull(state.entries.single().stop)
        // Brings the stopped timer back, as if this device missed the stop.
        SecureStore(app).write(SecureStore(app).read()!!.put("timer", running))
        repository.stop(Instant.now())
        repository.synchronize()
        assertEquals(1, state.conflicts)
        assertEquals("conflict", SecureStore(app).read()!!.getJSONArray("queue").getJSONObject(0).getString("status"))
    }

    @Test
    fun wrongPasswordIsTheServersError() = runBlocking {
        repository.setServer(Stub.start())
        val failure = assertThrows(ApiFailure::class.java) { runBlocking { repository.loginAccount("dana@example.com", "x") } }
        assertEquals(401, failure.status)
        assertEquals("דוא״ל או סיסמה שגויים", failure.message)
        assertFalse(state.accountSignedIn)
    }

    @Test
    fun timerRulesShowNothingForABadStart() {
        assertNull(TimerRules.format(TimerRules.seconds("לא זמן", Instant.now())))
        assertEquals("01:01:01", TimerRules.format(TimerRules.seconds("2026-01-01T00:00:00Z", Instant.parse("2026-01-01T01:01:01Z"))))
    }
}

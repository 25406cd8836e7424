/*
 * Runs timer start or stop broadcasts on an IO coroutine and finishes the broadcast when that work
 * ends.
 */
package zone.press.timer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TimerActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "zone.press.timer.START" &&
            intent.action != "zone.press.timer.STOP"
        ) return
        // goAsync keeps the broadcast open after onReceive returns. The finish in finally releases
        // it on every path.
        val result = goAsync()
        // Captured before launching, so stop records the press time rather than when the coroutine
        // runs.
        val pressedAt = Instant.now()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val repository = TimerRepository.get(context)
                repository.initialize()
                if (intent.action == "zone.press.timer.STOP") {
                    repository.stop(pressedAt)
                } else if (repository.state.value.timer == null) {
                    repository.start("טיימר מהקיצור", null, false)
                }
            } catch (_: Exception) {
                // Failures are dropped; the broadcast is still finished below.
            } finally {
                result.finish()
            }
        }
    }
}

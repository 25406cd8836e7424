/*
 * Shows the Compose TimerApp content. Each time the activity resumes, it launches TimerRepository
 * synchronization on the IO dispatcher so the work stays off the main thread.
 */
package zone.press.timer

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TimerApp() }
    }

    override fun onResume() {
        super.onResume()
        CoroutineScope(Dispatchers.IO).launch {
            TimerRepository.get(applicationContext).synchronize()
        }
    }
}

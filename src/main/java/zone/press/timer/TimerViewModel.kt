package zone.press.timer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TimerViewModel(val repository: TimerRepository) : ViewModel() {

    // Runs block off the main thread with busy set; an exception's message becomes the message.
    fun action(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.state.update { it.copy(busy = true) }
            try {
                block()
            } catch (e: Exception) {
                repository.state.update { it.copy(message = e.message ?: e.toString()) }
            } finally {
                repository.state.update { it.copy(busy = false) }
            }
        }
    }
}

package zone.press.timer

import android.appwidget.AppWidgetManager
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimerWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = TimerRepository.get(app)
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    @Test
    fun widgetButtonStartsAndStopsThroughTheReceiver() {
        runBlocking { Stub.signIn(repository) }
        val id = widgets.createWidget(TimerWidgetProvider::class.java, R.layout.timer_widget)
        val view = { view: Int -> widgets.getViewFor(id).findViewById<TextView>(view)!! }
        val text = { id: Int -> view(id).text.toString() }
        assertEquals(listOf("אין טיימר פעיל", "התחל"), listOf(text(R.id.widget_status), text(R.id.widget_action)))
        view(R.id.widget_action).performClick()
        Stub.waitFor { repository.state.value.timer?.pending == false && text(R.id.widget_action) == "עצור" }
        assertEquals("טיימר מהקיצור", text(R.id.widget_status))
        view(R.id.widget_action).performClick()
        Stub.waitFor { repository.state.value.timer == null && text(R.id.widget_action) == "התחל" }
        assertNotNull(repository.state.value.entries.single().stop)
    }
}

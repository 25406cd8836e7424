package zone.press.timer

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// MainActivity as the host starts it, with the helpers that the screen tests and the start share.
@RunWith(RobolectricTestRunner::class)
abstract class ScreenRule {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun press(text: String) {
        rule.waitUntil(20_000) { shows(text) }
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    fun saveServer(server: String) {
        rule.onNodeWithText("שרת").performTextReplacement(server)
        press("שמור")
    }
}

class TimerAppTest : ScreenRule() {
    @Test
    fun logInChooseWorkspaceStartAndStop() {
        rule.waitUntil(20_000) { !shows(AppState().message) }
        rule.onNodeWithText("00:00:00").assertExists()
        rule.onNodeWithText("התחל").assertIsNotEnabled()
        saveServer(Stub.start())
        press("התחבר")
        rule.onNodeWithText("דוא״ל").performTextInput("dana@example.com")
        rule.onNodeWithText("סיסמה").performTextInput("secret")
        press("כניסה")
        press("סביבת עבודה: ללא")
        press("משרד")
        rule.waitUntil(20_000) { shows("פרויקט: ללא") && shows("סביבת עבודה: משרד") }
        rule.onNodeWithText("מה בדיוק עשית?").performTextInput("עיצוב")
        press("התחל")
        rule.waitUntil(20_000) { shows("נשמר בשרת") && shows("עיצוב · ", substring = true) && !shows("00:00:00") }
        press("עצור")
        rule.waitUntil(20_000) { shows("התחל") && !shows("נשמר בשרת") }
        val entry = TimerRepository.get(rule.activity).state.value.entries.single()
        assertEquals("עיצוב", entry.description)
        assertNotNull(entry.stop)
    }

    @Test
    fun refusedServerShowsAMessageAndIsNotSaved() {
        saveServer("http://10.0.0.1:18080")
        rule.waitUntil(20_000) { shows("השרת נדחה", substring = true) }
        assertEquals(AppState().server, TimerRepository.get(rule.activity).state.value.server)
    }
}

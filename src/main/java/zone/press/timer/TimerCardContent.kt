/*
 * Draws the timer card body: elapsed time, running-timer details, a description field, a project
 * choice, a billable checkbox, a start/stop button and a login button. Field edits write straight
 * into the caller-owned mutable states, and the start/stop button later reads those same states to
 * start a timer. Everything else is driven by the shared AppState, whose timer, busy, secureReady
 * and workspaceId values pick the text and which buttons are enabled. The login button only sets
 * loginState to true.
 */
package zone.press.timer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant

/**
 * Body of the timer card: running time, entry fields and the timer and login buttons.
 */
@Composable
internal fun ColumnScope.TimerCardContent(
    descriptionState: MutableState<String>,
    projectIdState: MutableState<String>,
    model: TimerViewModel,
    appState: State<AppState>,
    billableState: MutableState<Boolean>,
    nowState: MutableState<Instant>,
    loginState: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Both a missing timer and a null result from TimerRules.format fall back to the zero
        // time. Reading nowState here makes the clock recompose whenever the caller updates it.
        Text(
            text = appState.value.timer?.let { running ->
                TimerRules.format(
                    TimerRules.seconds(
                        running.start,
                        now = nowState.value,
                    ),
                ) ?: "00:00:00"
            } ?: "00:00:00",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge,
        )
        // Shown only while a timer exists. A blank description gets a placeholder, and the pending
        // flag picks between the unconfirmed and saved-on-server notes.
        appState.value.timer?.let { running ->
            Text(
                text = running.description.ifBlank { "טיימר פעיל" },
            )
            Text(
                text = if (running.pending) {
                    "טרם אושר בשרת"
                } else {
                    "נשמר בשרת"
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        OutlinedTextField(
            value = descriptionState.value,
            onValueChange = {
                descriptionState.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(text = "מה בדיוק עשית?")
            },
        )
        Choice(
            "פרויקט",
            appState.value.projects,
            projectIdState.value,
            {
                // The chosen project id is kept here and passed to startTimer on the next start.
                projectIdState.value = it
            },
            true,
        )
        Row {
            Checkbox(
                checked = billableState.value,
                onCheckedChange = {
                    billableState.value = it
                },
            )
            Text(
                text = "לחיוב",
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        Button(
            onClick = {
                model.action {
                    // The timer is read when the action runs, not at composition, so the
                    // stop-or-start choice follows the latest state.
                    val timer = appState.value.timer
                    if (timer != null) {
                        model.repository.stopTimer(timer)
                    } else {
                        // A new timer takes its description, project id and billable flag from the
                        // entry states as they are at that moment.
                        model.repository.startTimer(
                            descriptionState.value,
                            projectIdState.value,
                            billableState.value,
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !appState.value.busy &&
                appState.value.secureReady &&
                appState.value.workspaceId.isNotBlank(),
        ) {
            // The label follows the same null check as the click handler.
            Text(text = if (appState.value.timer != null) "עצור" else "התחל")
        }
        // Login depends only on secureReady, so it stays enabled while busy.
        OutlinedButton(
            onClick = {
                loginState.value = true
            },
            enabled = appState.value.secureReady,
        ) {
            Text(text = "התחבר")
        }
    }
}

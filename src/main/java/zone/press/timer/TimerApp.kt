package zone.press.timer

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

// The screen: message, server, account, workspace, the timer card, counts and entries.
@Composable
fun TimerApp() {
    val activity = LocalContext.current as ComponentActivity
    val model = remember {
        ViewModelProvider(activity, viewModelFactory { initializer { TimerViewModel(TimerRepository.get(activity)) } })[TimerViewModel::class.java]
    }
    val appState = model.repository.state.collectAsState()
    val state = appState.value
    val serverState = remember(state.server) { mutableStateOf(state.server) }
    val accountEmail = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val descriptionState = remember { mutableStateOf("") }
    val projectIdState = remember { mutableStateOf("") }
    val billableState = remember { mutableStateOf(false) }
    val nowState = remember { mutableStateOf(Instant.now()) }
    val loginState = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { model.action { model.repository.initialize() } }
    LaunchedEffect(Unit) {
        while (true) {
            nowState.value = Instant.now()
            delay(1000)
        }
    }
    MaterialTheme {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.message.isNotBlank()) Text(text = state.message, color = MaterialTheme.colorScheme.error)
            Field("שרת", serverState)
            Button(onClick = { model.action { model.repository.setServer(serverState.value) } }) {
                Text(text = "שמור")
            }
            if (state.accountSignedIn) {
                Text(text = state.accountName)
                OutlinedButton(onClick = { model.action { model.repository.logoutAccount() } }) {
                    Text(text = "התנתק")
                }
            } else if (loginState.value) {
                Field("דוא״ל", accountEmail)
                Field("סיסמה", passwordState, PasswordVisualTransformation())
                Button(onClick = { model.action { loginWithAccount(model, passwordState.value, accountEmail) } }) {
                    Text(text = "כניסה")
                }
            }
            Choice(
                "סביבת עבודה",
                state.workspaces,
                state.workspaceId,
                { model.action { model.repository.selectWorkspace(it) } },
                false,
            )
            Card(modifier = Modifier.fillMaxWidth()) {
                TimerCardContent(descriptionState, projectIdState, model, appState, billableState, nowState, loginState)
            }
            Text(text = "ממתינים: ${state.pending} · התנגשויות: ${state.conflicts}")
            val time = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.of(state.timezone))
            state.entries.forEach { entry ->
                val start = runCatching { time.format(Instant.parse(entry.start)) }.getOrDefault(entry.start)
                val end = entry.stop?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: nowState.value
                val duration = TimerRules.format(TimerRules.seconds(entry.start, end)).orEmpty()
                Text(text = "${entry.description} · $start · $duration" + if (entry.pending) " ⏳" else "")
            }
        }
    }
}

@Composable
private fun Field(label: String, state: MutableState<String>, hide: VisualTransformation = VisualTransformation.None) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = label) },
        visualTransformation = hide,
    )
}

// A dropdown of items by name; an optional one also offers "ללא", which selects "".
@Composable
internal fun Choice(
    label: String,
    items: List<CatalogItem>,
    selected: String,
    onSelect: (String) -> Unit,
    optional: Boolean,
) {
    val expanded = remember { mutableStateOf(false) }
    val choose = { id: String ->
        expanded.value = false
        onSelect(id)
    }
    Box {
        OutlinedButton(onClick = { expanded.value = true }) {
            Text(text = "$label: ${items.firstOrNull { it.id == selected }?.name ?: "ללא"}")
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            if (optional) DropdownMenuItem(text = { Text(text = "ללא") }, onClick = { choose("") })
            items.forEach { item -> DropdownMenuItem(text = { Text(text = item.name) }, onClick = { choose(item.id) }) }
        }
    }
}

/*
 * Passes the entered account email and password to the repository's account login.
 */
package zone.press.timer

import androidx.compose.runtime.MutableState

internal suspend fun loginWithAccount(
    model: TimerViewModel,
    password: String,
    accountEmail: MutableState<String>,
) {
    model.repository.loginAccount(
        accountEmail.value,
        password,
    )
}

/*
 * The sign-in screen: username and password, log in or register through AuthViewModel, with its
 * state shown (a spinner while loading, the error's text on failure). A successful call saves the
 * session (App.saveSession, from the credentials AuthRepository put on ApiConfig) so the next start
 * restores it, then calls onLoggedIn before the state reaches AppNavigation's own effect.
 */
package com.selvevik.android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.selvevik.android.App
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.viewmodel.AuthViewModel
import com.selvevik.shared.viewmodel.AuthViewModel.AuthState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun LoginScreen(viewModel: AuthViewModel, onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    val config = koinInject<ApiConfig>()
    // Drives the buttons' enabled state, the spinner and the error text.
    val state by viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The username is saveable, so it survives recreation such as rotation; the password uses
    // plain remember, so it is kept out of saved state and is empty again after recreation.
    var username by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Runs login or register; on Success the session is stored before navigating on. Main.immediate
    // resumes the call, the save and the navigation in one main-thread step.
    val submit = { call: suspend (String, String) -> Unit ->
        scope.launch(Dispatchers.Main.immediate) {
            // Only the username is trimmed; the password is sent as typed, spaces included. The
            // call is awaited before the state is read.
            call(username.trim(), password)
            // Reads state.value directly instead of the collected state, which changes only on the
            // next recomposition and would still hold the value from before the call.
            val s = viewModel.state.value
            val token = config.token.value
            val userId = config.userId.value
            // All three are required: a Success while the token or userId on ApiConfig is still
            // null saves nothing and does not call onLoggedIn.
            if (s is AuthState.Success && token != null && userId != null) {
                App.saveSession(context, token, userId, s.username)
                onLoggedIn()
            }
        }
        Unit
    }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Messenger", style = MaterialTheme.typography.headlineMedium)
            OutlinedTextField(
                value = username, onValueChange = { username = it }, label = { Text("Username") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it }, label = { Text("Password") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // Disables both buttons while a call runs, so a second login or register cannot start
            // alongside it.
            val loading = state is AuthState.Loading
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { submit(viewModel::login) }, enabled = !loading) { Text("Log in") }
                OutlinedButton(onClick = { submit(viewModel::register) }, enabled = !loading) { Text("Register") }
            }
            // Success and any other state show nothing here, because saving and navigating happen
            // in submit.
            when (val s = state) {
                is AuthState.Loading -> CircularProgressIndicator()
                is AuthState.Error -> Text(s.message, color = MaterialTheme.colorScheme.error)
                else -> {}
            }
        }
    }
}

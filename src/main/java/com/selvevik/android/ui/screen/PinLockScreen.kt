/*
 * The lock shown at a signed-in start while a PIN is set: the entered PIN is checked with
 * PinManager.verifyPin (a wrong one is refused with a message), and where PinManager reports
 * biometrics the system BiometricPrompt is offered at once and from a button. Either unlocks.
 */
package com.selvevik.android.ui.screen

import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

@Composable
fun PinLockScreen(onUnlock: () -> Unit) {
    val context = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    val activity = context as? FragmentActivity
    val biometric = activity != null && PinManager.isBiometricAvailable(context)
    val prompt = {
        BiometricPrompt(activity!!, ContextCompat.getMainExecutor(context), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onUnlock()
        }).authenticate(
            BiometricPrompt.PromptInfo.Builder().setTitle("Unlock").setNegativeButtonText("PIN")
                .setAllowedAuthenticators(androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG).build()
        )
    }
    LaunchedEffect(Unit) { if (biometric) prompt() }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Enter PIN", style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                pin, { pin = it.filter(Char::isDigit); wrong = false }, label = { Text("PIN") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            if (wrong) Text("Wrong PIN", color = MaterialTheme.colorScheme.error)
            Button(onClick = { if (PinManager.verifyPin(context, pin)) onUnlock() else { wrong = true; pin = "" } }) { Text("Unlock") }
            if (biometric) TextButton(onClick = prompt) { Text("Use biometrics") }
        }
    }
}

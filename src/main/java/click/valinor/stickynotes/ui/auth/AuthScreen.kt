package click.valinor.stickynotes.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import click.valinor.stickynotes.di.AppContainer

@Composable
fun AuthScreen(container: AppContainer, onSuccess: () -> Unit) {
    val vm: AuthViewModel = viewModel { AuthViewModel(container.authRepository) }

    Scaffold(topBar = { TopAppBar(title = { Text("Sticky Notes") }) }) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OutlinedTextField(
                value = vm.email,
                onValueChange = { vm.email = it },
                label = { Text("Email") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = vm.password,
                onValueChange = { vm.password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { vm.submit(onSuccess) }, enabled = !vm.loading, modifier = Modifier.fillMaxWidth()) {
                Text(if (vm.isRegister) "Register" else "Sign in")
            }
            TextButton(onClick = { vm.isRegister = !vm.isRegister }) {
                Text(if (vm.isRegister) "Have an account? Sign in instead" else "New here? Create an account")
            }
            OutlinedButton(onClick = { vm.continueAsGuest(onSuccess) }, enabled = !vm.loading) {
                Text("Continue as guest")
            }
            if (vm.loading) CircularProgressIndicator()
        }
    }
}

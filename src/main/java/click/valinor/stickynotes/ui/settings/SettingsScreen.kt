package click.valinor.stickynotes.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import click.valinor.stickynotes.data.prefs.ThemeMode
import click.valinor.stickynotes.di.AppContainer
import java.text.DateFormat
import java.util.Date

@Composable
fun SettingsScreen(container: AppContainer, onBack: () -> Unit, onLogout: () -> Unit) {
    val vm: SettingsViewModel = viewModel {
        SettingsViewModel(container.authRepository, container.api, container.syncEngine, container.syncPrefs)
    }
    val status by vm.syncStatus.collectAsState()
    val themeMode by container.syncPrefs.themeMode.collectAsState(ThemeMode.SYSTEM)
    val session by container.sessionManager.session.collectAsState()
    var claimEmail by remember { mutableStateOf("") }
    var claimPassword by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "back") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            vm.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            Text("AI assistant", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(vm.aiBaseUrl, { vm.aiBaseUrl = it }, Modifier.fillMaxWidth(), label = { Text("Base URL") }, singleLine = true)
            OutlinedTextField(vm.aiModel, { vm.aiModel = it }, Modifier.fillMaxWidth(), label = { Text("Model") }, singleLine = true)
            OutlinedTextField(
                vm.aiApiKey, { vm.aiApiKey = it }, Modifier.fillMaxWidth(),
                label = { Text("API key") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
            )
            val ai = vm.aiSettings
            Text(if (ai?.hasApiKey == true) "API key saved: ${ai.apiKeyMasked.orEmpty()}" else "No API key saved")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = vm::saveAiSettings) { Text("Save") }
                OutlinedButton(onClick = vm::removeAiKey, enabled = ai?.hasApiKey == true) { Text("Remove key") }
            }

            HorizontalDivider()
            Text("Sync", style = MaterialTheme.typography.titleMedium)
            val last = status.lastSuccessAtMs
            Text(
                when {
                    status.isSyncing -> "Syncing…"
                    last != null -> "Last sync: ${DateFormat.getDateTimeInstance().format(Date(last))}"
                    else -> "Not synced yet"
                },
            )
            Button(onClick = vm::syncNow) { Text("Sync now") }

            HorizontalDivider()
            Text("Theme", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(ThemeMode.SYSTEM to "System", ThemeMode.LIGHT to "Light", ThemeMode.DARK to "Dark").forEach { (mode, label) ->
                    FilterChip(selected = themeMode == mode, onClick = { vm.setTheme(mode) }, label = { Text(label) })
                }
            }

            // A guest keeps their notes by turning the guest session into an account.
            if (session?.isGuest == true) {
                HorizontalDivider()
                Text("Create an account", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(claimEmail, { claimEmail = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
                OutlinedTextField(
                    claimPassword, { claimPassword = it }, Modifier.fillMaxWidth(),
                    label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
                )
                Button(onClick = { vm.claim(claimEmail, claimPassword) { ok -> if (ok) claimPassword = "" } }) { Text("Create account") }
            }

            HorizontalDivider()
            OutlinedButton(onClick = { vm.logout(onLogout) }) { Text("Sign out") }
        }
    }
}

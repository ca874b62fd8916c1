/*
 * Holds sign-in form state in Compose-observable fields and sends login, registration or guest
 * entry to the repository on the view model's scope. Each action sets loading, clears error, then
 * stores the repository's message and calls onSuccess only when it is null; loading blocks a
 * second request while one runs.
 */
package click.valinor.stickynotes.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import click.valinor.stickynotes.data.repo.AuthRepository
import kotlinx.coroutines.launch

class AuthViewModel(private val repo: AuthRepository) : ViewModel() {
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var isRegister by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun submit(onSuccess: () -> Unit) {
        val e = email.trim()
        if (!e.contains('@') || !e.contains('.')) {
            error = "Enter a valid email address."; return
        }
        if (password.length < 8) {
            error = "Password must be at least 8 characters."; return
        }
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            // The repository returns an error message, or null on success
            val err = if (isRegister) repo.register(e, password) else repo.login(e, password)
            // Set before onSuccess so the form state is settled first.
            error = err
            loading = false
            if (err == null) onSuccess()
        }
    }

    fun continueAsGuest(onSuccess: () -> Unit) {
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            val err = repo.continueAsGuest()
            error = err
            loading = false
            if (err == null) onSuccess()
        }
    }
}

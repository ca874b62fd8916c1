package click.valinor.stickynotes.data.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.Response
import java.io.IOException

/** The outcome of one API call: its body, an HTTP error, or no answer at all. */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class HttpError(val code: Int, val message: String) : ApiResult<Nothing>() {
        fun isUnauthorized() = code == 401
    }
    data class NetworkError(val message: String) : ApiResult<Nothing>()

    /** A message to show the user; null for Success. */
    val errorMessage: String?
        get() = when (this) {
            is Success -> null
            is HttpError -> message
            is NetworkError -> message
        }
}

/**
 * Runs [call]. A 2xx is a Success even without a body (a `Response<Unit>` 204), any other code an
 * HttpError carrying the server's `error` or `message` text, and an IOException a NetworkError.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> safeApiCall(call: suspend () -> Response<T>): ApiResult<T> = try {
    val response = call()
    if (response.isSuccessful) {
        ApiResult.Success((response.body() ?: Unit) as T)
    } else {
        ApiResult.HttpError(response.code(), serverMessage(response.errorBody()?.string()) ?: "Server error (${response.code()}).")
    }
} catch (e: IOException) {
    ApiResult.NetworkError("Can't reach the server. Check your connection.")
}

private fun serverMessage(body: String?): String? = try {
    val obj = Json.parseToJsonElement(body.orEmpty()) as? JsonObject
    (obj?.get("error") ?: obj?.get("message"))?.let { (it as? JsonPrimitive)?.content }
} catch (e: Exception) {
    null
}

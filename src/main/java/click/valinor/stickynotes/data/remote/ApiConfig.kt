package click.valinor.stickynotes.data.remote

/** Backend base URL. */
object ApiConfig {
    /**
     * The trailing slash lets relative paths resolve under v1/ rather than replacing it.
     */
    const val BASE_URL = "https://backend.example/api/v1/"
}

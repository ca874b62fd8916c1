package click.valinor.stickynotes.data.remote

/** Backend base URL. */
object ApiConfig {
    /**
     * The trailing slash lets relative paths resolve under v1/ rather than replacing it. The system
     * property `stickynotes.baseUrl`, when set, points the app at another backend.
     */
    val BASE_URL: String
        get() = System.getProperty("stickynotes.baseUrl") ?: "https://backend.example/api/v1/"
}

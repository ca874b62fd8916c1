/*
 * Builds the app's object graph once, in declaration order, so each property can use only those
 * declared above it. Stored tokens are read before any HTTP client exists. A plain Retrofit API
 * serves the SessionManager, and a second client copies its OkHttp settings and adds auth handling
 * for everything else. The Room database, sync engine and repositories share one coroutine scope,
 * and every local edit fans out to sync triggers, a scheduled flush and widget refreshes.
 */
package click.valinor.stickynotes.di

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.room.Room
import click.valinor.stickynotes.data.local.AppDatabase
import click.valinor.stickynotes.data.prefs.SyncPrefs
import click.valinor.stickynotes.data.prefs.TokenCipher
import click.valinor.stickynotes.data.prefs.TokenStore
import click.valinor.stickynotes.data.remote.ApiConfig
import click.valinor.stickynotes.data.remote.AuthInterceptor
import click.valinor.stickynotes.data.remote.SessionManager
import click.valinor.stickynotes.data.remote.StickyNotesApi
import click.valinor.stickynotes.data.remote.TokenAuthenticator
import click.valinor.stickynotes.data.repo.AuthRepository
import click.valinor.stickynotes.data.repo.ChatRepository
import click.valinor.stickynotes.data.repo.NotesRepository
import click.valinor.stickynotes.sync.SyncEngine
import click.valinor.stickynotes.sync.SyncScheduler
import click.valinor.stickynotes.widget.WidgetUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/** Manual DI container for the app's dependencies. */
class AppContainer(private val app: Application) {

    /** Process-lifetime scope for background work. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Lenient decoding: unknown JSON keys are skipped, null properties are left out when encoding,
     * and bad values for fields with defaults fall back to those defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    /**
     * Auth and sync state live in separate files; DataStore allows only one active instance per
     * file, so this container must be created once per process.
     */
    private val authDataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        produceFile = { app.preferencesDataStoreFile("auth_prefs") },
    )
    private val syncDataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        produceFile = { app.preferencesDataStoreFile("sync_prefs") },
    )

    /**
     * runBlocking holds the constructing thread until the load finishes, so the first request
     * already sees saved tokens.
     */
    val tokenStore = TokenStore(authDataStore, TokenCipher()).also { store ->
        runBlocking { store.load() }  // load stored tokens before any request
    }
    val syncPrefs = SyncPrefs(syncDataStore)

    // Retrofit without auth headers, used by the session manager.
    private val converterFactory: Converter.Factory = json.asConverterFactory(
        "application/json".toMediaType(),
    )
    /**
     * The authenticated client is derived from this one with newBuilder, so both share these
     * timeouts and the connection pool.
     */
    private val bareClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    private val bareApi: StickyNotesApi = Retrofit.Builder()
        .baseUrl(ApiConfig.BASE_URL)
        .client(bareClient)
        .addConverterFactory(converterFactory)
        .build()
        .create(StickyNotesApi::class.java)

    /**
     * SessionManager reaches only bareApi, so its own requests skip AuthInterceptor and
     * TokenAuthenticator.
     */
    val sessionManager = SessionManager(tokenStore) { bareApi }

    // Authenticated Retrofit/OkHttp.
    val api: StickyNotesApi = Retrofit.Builder()
        .baseUrl(ApiConfig.BASE_URL)
        .client(
            bareClient.newBuilder()
                .addInterceptor(AuthInterceptor(sessionManager))
                .authenticator(TokenAuthenticator(sessionManager))
                .build(),
        )
        .addConverterFactory(converterFactory)
        .build()
        .create(StickyNotesApi::class.java)

    /**
     * When no migration covers a schema version change, Room drops and recreates the tables,
     * discarding local rows.
     */
    val database: AppDatabase =
        Room.databaseBuilder(app, AppDatabase::class.java, "stickynotes.db")
            .fallbackToDestructiveMigration()
            .build()

    val widgetUpdater = WidgetUpdater(app)

    /**
     * After each sync pass, the home-screen widgets are redrawn.
     */
    val syncEngine = SyncEngine(
        api = api,
        noteDao = database.noteDao(),
        chatDao = database.chatDao(),
        syncPrefs = syncPrefs,
        sessionManager = sessionManager,
        scope = appScope,
        onPassCompleted = { widgetUpdater.updateAll() },
    )

    /**
     * Shared by both content repositories: it nudges the in-process engine, enqueues a scheduled
     * flush, and redraws widgets on appScope rather than on the caller's thread.
     */
    private val onLocalChange: () -> Unit = {
        syncEngine.triggerSoon()
        SyncScheduler.enqueueFlush(app)
        appScope.launch { widgetUpdater.updateAll() }
    }

    val notesRepository = NotesRepository(database.noteDao(), onLocalChange)
    val chatRepository = ChatRepository(database.chatDao(), api, onLocalChange)
    /**
     * Signing in starts a sync immediately instead of waiting for the next scheduled pass.
     */
    val authRepository = AuthRepository(
        api = api,
        tokenStore = tokenStore,
        sessionManager = sessionManager,
        database = database,
        syncPrefs = syncPrefs,
        onSignedIn = { syncEngine.triggerNow() },
    )
}

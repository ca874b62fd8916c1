package click.valinor.stickynotes.sync

/** What the sync engine is doing: a pass running, when one last succeeded, the last error. */
data class SyncStatus(
    val isSyncing: Boolean = false,
    val lastSuccessAtMs: Long? = null,
    val lastError: String? = null,
)

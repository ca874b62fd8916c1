package click.valinor.stickynotes.domain

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException

object ServerTime {

    /**
     * Parses an ISO-8601 timestamp into epoch milliseconds (a timestamp without offset is
     * read as UTC), or 0 if it is blank or can't be parsed.
     */
    fun parseMs(value: String?): Long {
        if (value.isNullOrBlank()) return 0L
        return try {
            Instant.parse(value).toEpochMilli()
        } catch (_: DateTimeParseException) {
            try {
                OffsetDateTime.parse(value).toInstant().toEpochMilli()
            } catch (_: DateTimeParseException) {
                try {
                    LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli()
                } catch (_: DateTimeParseException) {
                    0L
                }
            }
        }
    }
}

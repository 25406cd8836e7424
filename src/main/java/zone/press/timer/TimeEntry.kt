/*
 * Immutable time entry value; the trailing flags default to false and workspaceId to an empty
 * string.
 */
package zone.press.timer

data class TimeEntry(
    val id: String,
    val description: String,
    val projectId: String?,
    val start: String,
    val stop: String?,
    val version: Long,
    val billable: Boolean,
    val pending: Boolean = false,
    val deleted: Boolean = false,
    val workspaceId: String = "",
    val locked: Boolean = false,
)

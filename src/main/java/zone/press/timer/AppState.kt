/*
 * Holds immutable values for the timer screen: server, message, workspace and project catalogs,
 * entries, the running timer, sync counts, report and import results, periods and sign-in fields.
 * All fields are val, so a new state is made with copy() and the changed fields. busy,
 * importReady, secureReady and accountSignedIn start false.
 */
package zone.press.timer

data class AppState(
    val server: String = "http://192.168.122.109:18080",
    val message: String = "טוען אחסון מאובטח…",
    val busy: Boolean = false,
    val workspaces: List<CatalogItem> = emptyList(),
    val workspaceId: String = "",
    val projects: List<CatalogItem> = emptyList(),
    val entries: List<TimeEntry> = emptyList(),
    val timer: TimeEntry? = null,
    val pending: Int = 0,
    val conflicts: Int = 0,
    val timezone: String = "Asia/Jerusalem",
    val reportRows: List<ReportLine> = emptyList(),
    val reportSeconds: Long = 0,
    val reportWarnings: String = "",
    val importSummary: String = "",
    val importReady: Boolean = false,
    val secureReady: Boolean = false,
    val periods: List<PeriodItem> = emptyList(),
    val conflictDetails: String = "",
    val accountSignedIn: Boolean = false,
    val accountName: String = "",
)

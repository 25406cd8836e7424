/*
 * Orders entries newest first by comparing start strings in reverse, lexically.
 */
package zone.press.timer

internal class TimerRepositoryProjectDataComparator : Comparator<TimeEntry> {
    override fun compare(a: TimeEntry, b: TimeEntry) = compareValues(b.start, a.start)
}

package zone.press.timer

import java.time.Instant

object TimerRules {
    // Whole seconds from start to now, or null when start is not an instant.
    fun seconds(start: String, now: Instant): Long? =
        runCatching { now.epochSecond - Instant.parse(start).epochSecond }.getOrNull()

    // HH:MM:SS, or null for what can't be shown (nothing or a negative span).
    fun format(seconds: Long?): String? =
        seconds?.takeIf { it >= 0 }?.let { "%02d:%02d:%02d".format(it / 3600, it / 60 % 60, it % 60) }
}

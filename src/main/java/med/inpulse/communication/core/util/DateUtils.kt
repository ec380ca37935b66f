/*
 * Formats an epoch-millisecond Long as hours, minutes, seconds and milliseconds, in a chosen
 * locale and time zone.
 */
package med.inpulse.communication.core.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun Long.fullTime(locale: Locale = Locale.getDefault(), timeZone: TimeZone = TimeZone.getDefault()): String {
    // A new formatter is built on each call, and the zone is set before formatting.
    return SimpleDateFormat("HH:mm:ss:SSS", locale)
        .also { it.timeZone = timeZone }
        .format(Date(this))
}

/*
 * Levels ordered by value; InPulseLogger logs a message only when logger.level is at or below that
 * value.
 */
package vet.inpulse.shared.general.log

enum class LogLevel(val value: Int) {
    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARNING(5),
    ERROR(6),
}

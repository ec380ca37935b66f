package vet.inpulse.shared.general.log

/**
 * Logs through [logger], which a caller can replace; a message is only built when its level is enabled.
 */
class InPulseLogger(var logger: LoggerInterface) {

    fun d(tag: String, message: String) = log(LogLevel.DEBUG, tag, null) { message }

    fun d(tag: String, lazyMessage: () -> String) = log(LogLevel.DEBUG, tag, null, lazyMessage)

    fun w(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.WARNING, tag, throwable) { message }

    fun w(tag: String, throwable: Throwable? = null, lazyMessage: () -> String) =
        log(LogLevel.WARNING, tag, throwable, lazyMessage)

    private inline fun log(level: LogLevel, tag: String, throwable: Throwable?, lazyMessage: () -> String) {
        val logger = logger
        if (logger.level <= level.value) {
            logger.log(level, tag, throwable, lazyMessage())
        }
    }
}

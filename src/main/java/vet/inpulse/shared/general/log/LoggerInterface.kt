package vet.inpulse.shared.general.log

/**
 * Receives the messages logged at or above its [level] (a [LogLevel.value]).
 */
interface LoggerInterface {
    val level: Int

    fun log(level: LogLevel, tag: String, throwable: Throwable? = null, message: String)

    /** Logs nothing. */
    object NoLogger : LoggerInterface {
        override val level: Int = Int.MAX_VALUE

        override fun log(level: LogLevel, tag: String, throwable: Throwable?, message: String) {}
    }
}

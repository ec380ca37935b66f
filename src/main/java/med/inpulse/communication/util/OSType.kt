package med.inpulse.communication.util

/** The operating system the program runs on, from `os.name`. */
enum class OSType {
    WINDOWS,
    OTHER;

    companion object {
        fun get(): OSType =
            if (System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)) WINDOWS else OTHER
    }
}

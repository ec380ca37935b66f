/*
 * Base for a byte transport that acts as both an okio Source and Sink. Subclasses supply the raw
 * read and write, open and close, and the open-state check. read and write wrap these so that a
 * failure after the link has closed is absorbed, while a failure on an open link is logged and
 * rethrown.
 */
package med.inpulse.communication.core.io

import med.inpulse.communication.core.log.libcommLogger

import okio.Buffer
import okio.Sink
import okio.Source

abstract class IOOperator : Source, Sink {
	private val TAG: String = this::class.java.simpleName

	// Read-Write operations
	override fun read(sink: Buffer, byteCount: Long): Long {
		var numBytesReadFromIO: Long = 0
		// Reads that return zero bytes are repeated while the link is open, so read keeps looping
		// until data arrives or the link closes.
		while (isOpened() && numBytesReadFromIO == 0L) {
			try {
				numBytesReadFromIO = tryToReadFromIO(sink, byteCount)
			} catch (ex: Exception) {
				libcommLogger.d(TAG, "Failed to read from IO due to ${ex.message}")
				if (isOpened()) {
					libcommLogger.w(TAG, "Failed to read from IO while it was opened due to ${ex.message}. This error will go downstream", ex)
					throw ex
				} else return -1
			}
		}
		// Zero bytes after the loop means the link closed before any data arrived. Returning -1
		// reports end of stream to okio.
		return if (numBytesReadFromIO == 0L) -1 else numBytesReadFromIO
	}

	@Throws(Exception::class)
	abstract fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long

	override fun write(source: Buffer, byteCount: Long) {
		// While closed, the data is dropped without calling the subclass and without any error.
		if (isOpened()) try {
			tryToWriteOnIO(source, byteCount)
		} catch (ex: Exception) {
			libcommLogger.d(TAG, "Failed to write on IO due to ${ex.message}.")
			// An exception raised after the link closed is only logged and then dropped.
			if (isOpened()) {
				libcommLogger.w(TAG, "Failed to write on IO while opened due to ${ex.message}. This error will go downstream", ex)
				throw ex
			}
		}
	}

	@Throws(Exception::class)
	abstract fun tryToWriteOnIO(source: Buffer, byteCount: Long)

	abstract fun open(): Boolean
	// Operations
	abstract override fun close()
	abstract fun isOpened(): Boolean
	abstract fun getInterface(): Interface

	enum class Interface {
		USB,
		BLUETOOTH,
		SOCKET,
	}
}

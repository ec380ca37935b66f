/*
 * Drives a jssc serial port as an IOOperator. open applies 8 data bits, 1 stop bit, the stored
 * parity, flow control and baud rate. Writes and reads copy bytes between okio Buffers and the
 * port, and close releases the port. The opened flag is set by open and cleared by close, and
 * flush checks it to decide whether a failure is worth logging.
 */
package med.inpulse.communication.core.io.usbserial

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import jssc.SerialPort
import med.inpulse.communication.core.io.IOOperator
import med.inpulse.communication.core.log.libcommLogger
import med.inpulse.communication.core.util.printAsHex
import okio.Buffer
import okio.Timeout
import vet.inpulse.shared.general.log.LogLevel

open class DesktopUsbSerialOperator(protected val serialPort: SerialPort) : IOOperator()
{

    private val tag = javaClass.simpleName

    private var parity = SerialPort.PARITY_NONE
    private val dataBits = SerialPort.DATABITS_8
    private val stopBit = SerialPort.STOPBITS_1
    /**
     * This and baudRate are read only inside open, so a subclass that changes them must do so
     * before open is called.
     */
    protected var flowControl = SerialPort.FLOWCONTROL_RTSCTS_IN or SerialPort.FLOWCONTROL_RTSCTS_OUT
    protected var baudRate: Int = 460800

    /**
     * Value in seconds. timeout() builds a new 3-second Timeout on every call.
     */
    private val CONNECTION_TIMEOUT = 3

    /**
     * Atomic so a close on one thread is seen by isOpened calls on other threads.
     */
    protected val opened = AtomicBoolean(false)

    override fun getInterface(): Interface = Interface.USB

    override fun open(): Boolean
    {
        val success = try
        {
            // openPort can either return false or throw. Both paths leave opened false and make
            // open return false.
            if (serialPort.openPort())
            {
                // Parameters are applied only after the port has opened. Any exception here is
                // caught below and reported as a failed open.
                serialPort.setParams(baudRate, dataBits, stopBit, parity)
                serialPort.setFlowControlMode(flowControl)

                opened.set(true)
                true
            }
            else
            {
                opened.set(false)
                false
            }
        }
        catch (ex: Exception)
        {
            opened.set(false)
            if (libcommLogger.logger.level <= LogLevel.ERROR.value) {
                libcommLogger.logger.log(LogLevel.ERROR, tag, ex,
                        "Fail to open serial port (${serialPort.portName}) due to ${ex.message}")
            }
            false
        }

        if (libcommLogger.logger.level <= LogLevel.INFO.value) {
            libcommLogger.logger.log(LogLevel.INFO, tag, null, "open(). success? $success")
        }

        return success
    }

    override fun tryToWriteOnIO(source: Buffer, byteCount: Long)
    {
        // Consumes byteCount bytes from source into a fresh array, so the whole chunk goes out in
        // a single writeBytes call.
        val writeBuffer = ByteArray(byteCount.toInt())
        source.read(writeBuffer, 0, byteCount.toInt())

        serialPort.writeBytes(writeBuffer)

        if (libcommLogger.logger.level <= LogLevel.VERBOSE.value) {
            libcommLogger.logger.log(LogLevel.VERBOSE, tag, null, "---> ${writeBuffer.printAsHex()}")
        }
    }

    override fun flush()
    {

        try
        {
            // Polls the driver's output byte count until it reaches zero, so flush returns only
            // once the queued bytes have left.
            while (serialPort.outputBufferBytesCount != 0 )
            {
                // Do nothing
            }
        }
        catch (e: Exception)
        {
            // A failure while the flag is already cleared, such as during close, is dropped
            // silently.
            if (isOpened())
            {
                if (libcommLogger.logger.level <= LogLevel.WARNING.value) {
                    libcommLogger.logger.log(
                        LogLevel.WARNING, tag, e, "Failed to flush serial port due to ${e.message}")
                }
            }
        }
    }

    /**
     * @return number of bytes read or 0/-1 if none found
     */
    override fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long
    {
        // Checks what is already buffered instead of blocking for new bytes.
        val bytesAvailable = serialPort.inputBufferBytesCount

        return if (bytesAvailable > 0)
        {
            // For example, with 50 bytes available and byteCount 16, this reads 16 and leaves 34
            // for the next call.
            val numBytesToRead = bytesAvailable.coerceAtMost(byteCount.toInt())

            val bytesRead = serialPort.readBytes(numBytesToRead)
            if (bytesRead != null)
            {
                sink.write(bytesRead)

                if (libcommLogger.logger.level <= LogLevel.VERBOSE.value) {
                    libcommLogger.logger.log(LogLevel.VERBOSE, tag, null,
                            "<--- (read ${bytesRead.size}) (count $byteCount) (fromAvailable: $numBytesToRead) ${bytesRead.printAsHex()}")
                }
                bytesRead.size.toLong()
            }
            else 0
        }
        else
        {
            // A zero or negative count is returned unchanged, which gives the 0/-1 described
            // above.
            bytesAvailable.toLong()
        }
    }

    override fun timeout(): Timeout = Timeout().timeout(CONNECTION_TIMEOUT.toLong(), TimeUnit.SECONDS)

    override fun close()
    {
        // The flag is cleared before closing, so any flush failure that follows is not logged as a
        // warning.
        opened.set(false)

        if (serialPort.isOpened)
        {
            try
            {
                serialPort.closePort()
            }
            catch (ex: Exception)
            {
                if (libcommLogger.logger.level <= LogLevel.WARNING.value) {
                    libcommLogger.logger.log(LogLevel.WARNING, tag, ex, "Fail to close serial connection")
                }
            }
        }
    }

    override fun isOpened(): Boolean = opened.get()
}

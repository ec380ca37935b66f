package med.inpulse.communication.core.io.bluetoothDongle.dongle

import io.reactivex.Observable

import jssc.SerialPort

import med.inpulse.communication.core.io.bluetoothDongle.DongleException
import med.inpulse.communication.core.locator.bluetooth.RemoteAddress
import med.inpulse.communication.core.log.libcommLogger
import med.inpulse.communication.core.util.contains

abstract class BtApplicationStack {

  protected data class QueryResult(val success: Boolean, val answerFromPort: String)

  abstract protected val macPattern: Regex
  /**
   * CR LF (bytes 13 and 10). It marks the end of a number in getNumber.
   */
  protected val ENDLINE: String = String(byteArrayOf(13, 10), Charsets.UTF_8)
  abstract fun inquiryDevices(port: SerialPort, timeOutSecs: Int): Observable<RemoteAddress>

  private val tag = this::class.java.simpleName


  /**
   * Waits until the list of keywords are found or until timeout.
   * Waits 'microSleep' each block of data is read from the port.
   *
   * Reads each 'microSleep' the port in search of the keywords.
   *
   * Set 'microSleep' to a value which depending on the conectivity it does not miss any incoming data.
   * Consider bluetooth is slower than usb.
   *
   * Returns the complete string read so far.
   *
   */
  protected fun waitForKeywords(port: SerialPort, keyWords: List<String>, timeOutMillis: Int, microSleep: Int): String {
    var answer = ""
    var found = false
    var counterTime = 0

    // Only sleep time is counted, so reads can stretch the real wait. With timeOutMillis 1000 and
    // microSleep 100 there are up to 11 reads. microSleep must be positive, or the loop ends only
    // on a match.
    while (!found && counterTime <= timeOutMillis) {
      sleep(microSleep)
      val block = port.readString()
      libcommLogger.d(tag) { "getExpectedAnswer -> block: $block  counter: $counterTime" }
      if (block != null) {
        answer += block
        // Matches against the whole accumulated answer, so a keyword split across two reads is
        // still found.
        if (answer.contains(keyWords, true)) {
          found = true
        }
      }
      counterTime += microSleep
    }
    return answer
  }



  /**
   * Sends [command] to port and waits for [expectedAnswer] or list of [skipKeywords]
   * - Throws exceptions when cannot write to port
   * - Does not throw exceptions when fail to read [expectedAnswer]
   * Retry up to [numTries]
   *
   * Returns true if the provided [expectedAnswer] was found before [timeOut] in [QueryResult.success]
   * Returns the block received including the [expectedAnswer] in [QueryResult.answerFromPort]
   *
   */

  protected fun queryDongle(port: SerialPort,
                            command: String,
                            expectedAnswer: String,
                            timeOut: Int,
                            microSleep: Int,
                            numTries: Int,
                            skipKeywords: List<String> = emptyList()): QueryResult {

    // Any keyword ends the wait early, but only expectedAnswer counts as success.
    val keywords: List<String> = mutableListOf(expectedAnswer).apply { skipKeywords.forEach { add(it) } }

    var fullAnswer = ""
    var expectedAnswerFound = false
    var tries = 0

    libcommLogger.d(tag) { "queryDongle() - CMD: <${command.trim()}>. ExpectedAnswer: <$expectedAnswer>. Keywords: <$keywords>" }

    // Post-increment allows exactly numTries attempts. If numTries is zero or less, nothing is
    // sent and the result is failure with an empty answer.
    while (!expectedAnswerFound && tries++ < numTries) {
      // Discards leftovers so a previous attempt's reply is not taken as this one's.
      clearSerialInputBuffer(port)
      port.write(command)

      libcommLogger.d(tag) { "queryDongle() - command: $command.  try #$tries:  Calling getExpectedAnswer" }
      fullAnswer = waitForKeywords(port, keywords, timeOut, microSleep)
      // A skip keyword gives false here and triggers another try. fullAnswer keeps only the last
      // try's data.
      expectedAnswerFound = fullAnswer.contains(expectedAnswer, true)
    }

    libcommLogger.d(tag) { "dongle answer from command <$command>. Answer: <$fullAnswer>" }
    return QueryResult(expectedAnswerFound, fullAnswer)
  }

  /**
   * Polls every 10 ms with no limit until the output buffer is empty.
   */
  protected fun SerialPort.flush() {
    // Blocking function
    while (outputBufferBytesCount != 0)
      sleep(10)
  }

  protected fun clearSerialInputBuffer(port: SerialPort) {
    port.write("\n")
    port.flush()
    port.write("\n")
    port.flush()
    sleep(50)  // sleep to give time to clear serial buffer
    // Input that arrived during the 50 ms is thrown away.
    port.readBytes()  // clear unexpected data in between
    sleep(20)
  }


  /**
   * Returns the integer number encoded in [sentence] after a word given in [keyWord] until
   * reaching [ENDLINE].
   * Returns -1 if the keyWord could not be found.
   */
  protected fun getNumber(sentence: String, keyWord: String): Int {
    // Example: ("RSSI: 42\r\n", "RSSI:") gives 42. -1 also covers a missing CR LF or non-integer
    // text.
    val initial = sentence.indexOf(keyWord)
    if (initial < 0) return -1
    val startNum = initial + keyWord.length // num start right after the word
    val endNum = sentence.indexOf(ENDLINE, startNum)  // num termination marked by the endline string
    if (endNum < 0) return -1
    return sentence.substring(startNum, endNum).trim { it <= ' ' }.toIntOrNull() ?: -1
  }

  protected fun sleep(ms: Int) {
    // An interrupt only ends the sleep early. It is swallowed and not re-raised.
    try { Thread.sleep(ms.toLong()) } catch (e: InterruptedException) {}
  }


  protected fun SerialPort.write(msg: String) {
    if (!writeString(msg))
      throw DongleException("Failed to write on Dongle's serial port $portName")
  }

}

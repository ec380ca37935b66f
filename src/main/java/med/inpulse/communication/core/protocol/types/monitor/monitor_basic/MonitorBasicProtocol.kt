/*
 * Adds START_ACQUISITION to Protocol: the sensor mask goes as a one-byte argument, and the reply
 * becomes completion or error.
 */
package med.inpulse.communication.core.protocol.types.monitor.monitor_basic

import io.reactivex.Completable
import med.inpulse.communication.core.protocol.Protocol
import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.CommandArgumentData

open class MonitorBasicProtocol : Protocol() {

    /** Sends START_ACQUISITION with the sensors' [mask]; completes on ACK, errors on NACK. */
    fun startAcquisition(mask: Byte): Completable =
        sendAndFilter(Packet(START_ACQUISITION, CommandArgumentData(mask)))
            .flatMapCompletable { ifAckCompleteElseError(it) }

    companion object {
        const val START_ACQUISITION: Byte = 0x27
        /**
         * 0x03 sets bits 0 and 1 and 0x08 sets bit 3, so the two do not overlap and or-ing them
         * gives 0x0B.
         */
        const val ECG_PPG: Byte = 0x03
        const val TEMPERATURE: Byte = 0x08
    }
}

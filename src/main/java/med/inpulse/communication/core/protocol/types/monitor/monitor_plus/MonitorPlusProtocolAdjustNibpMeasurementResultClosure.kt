package med.inpulse.communication.core.protocol.types.monitor.monitor_plus

import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.ProtobufPayload
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementAdjustment
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementResult

internal class MonitorPlusProtocolAdjustNibpMeasurementResultClosure(private val measurementAdjustment: NibpMeasurementAdjustment): (Packet) -> Boolean {

    override fun invoke(packet: Packet): Boolean {
        if (packet.command == 81.toByte()) {
            val payload = packet.payload as ProtobufPayload
            val message = payload.message as NibpMeasurementResult
            if (message.measurementID == measurementAdjustment.measurementID)
                return true
        }
        return false
    }
}

package med.inpulse.communication.core.protocol.types.monitor.monitor_plus

import io.reactivex.functions.Function

import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.ProtobufPayload
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementData

internal object MonitorPlusProtocolAskNibpMeasurementDataClosure : Function<Packet, NibpMeasurementData> {

    override fun apply(packet: Packet): NibpMeasurementData {
        val payload = packet.payload as ProtobufPayload
        return payload.message as NibpMeasurementData
    }
}

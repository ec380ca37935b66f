package med.inpulse.communication.core.protocol.types.monitor.monitor_plus

import io.reactivex.functions.Function

import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.ProtobufPayload
import med.inpulse.communication.core.protocol.packet.protobuf.AllNibpMeasurementResults

internal object MonitorPlusProtocolAskAllNibpMeasurementResultsClosure : Function<Packet, AllNibpMeasurementResults> {

    override fun apply(packet: Packet): AllNibpMeasurementResults {
        val payload = packet.payload as ProtobufPayload
        return payload.message as AllNibpMeasurementResults
    }
}

package med.inpulse.communication.core.protocol.types.monitor.monitor_plus

import io.reactivex.functions.Function

import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.ProtobufPayload
import med.inpulse.communication.core.protocol.packet.protobuf.Network

internal object MonitorPlusProtocolGetWifiStatusClosure1x2 : Function<Packet, Network> {

    override fun apply(packet: Packet): Network {
        val payload = packet.payload as ProtobufPayload
        return payload.message as Network
    }
}

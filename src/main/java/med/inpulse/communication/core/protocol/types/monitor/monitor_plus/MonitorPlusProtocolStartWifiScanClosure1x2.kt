package med.inpulse.communication.core.protocol.types.monitor.monitor_plus

import io.reactivex.functions.Function

import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.ProtobufPayload
import med.inpulse.communication.core.protocol.packet.protobuf.ScanResult

internal object MonitorPlusProtocolStartWifiScanClosure1x2 : Function<Packet, ScanResult> {

    override fun apply(packet: Packet): ScanResult {
        val payload = packet.payload as ProtobufPayload
        return payload.message as ScanResult
    }
}

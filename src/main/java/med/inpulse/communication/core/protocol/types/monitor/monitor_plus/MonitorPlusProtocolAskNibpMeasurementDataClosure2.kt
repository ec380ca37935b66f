package med.inpulse.communication.core.protocol.types.monitor.monitor_plus

import io.reactivex.functions.Predicate

import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementData
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementDataRequest

internal class MonitorPlusProtocolAskNibpMeasurementDataClosure2(private val nibpDataRequest: NibpMeasurementDataRequest) : Predicate<NibpMeasurementData> {

    override fun test(data: NibpMeasurementData): Boolean {
        return data.measurementID == nibpDataRequest.measurementID && data.chunkID == nibpDataRequest.chunkID
    }
}

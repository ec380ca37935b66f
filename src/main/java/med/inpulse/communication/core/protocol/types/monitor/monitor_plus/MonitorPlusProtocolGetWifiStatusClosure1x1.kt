package med.inpulse.communication.core.protocol.types.monitor.monitor_plus

import io.reactivex.functions.Predicate

import med.inpulse.communication.core.protocol.packet.Packet

internal object MonitorPlusProtocolGetWifiStatusClosure1x1 : Predicate<Packet> {

    override fun test(it: Packet): Boolean {
        return it.command == 64.toByte()
    }
}

package med.inpulse.communication.core.protocol.types.monitor.monitor_plus

import io.reactivex.functions.Predicate

import med.inpulse.communication.core.protocol.packet.Packet

internal object MonitorPlusProtocolConnectSubscriptionsClosure9 : Predicate<Packet> {

    override fun test(it: Packet): Boolean {
        return it.command == 81.toByte()
    }
}

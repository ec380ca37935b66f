/*
 * Protocol type that takes all its behavior from MonitorBasicProtocol unchanged.
 */
package med.inpulse.communication.core.protocol.types.others

import med.inpulse.communication.core.protocol.types.monitor.monitor_basic.MonitorBasicProtocol

class PaniProtocol : MonitorBasicProtocol()

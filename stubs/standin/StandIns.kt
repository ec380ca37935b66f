// Stand-in program: serves the devices and Bluetooth dongles that the arguments name, each on its own virtual serial port.
package standin

import java.io.Closeable

/**
 * The stand-ins that [start] serves; [close] ends them and removes their ports.
 */
class StandIns private constructor(val served: List<Closeable>) : Closeable {

    override fun close() = served.forEach { it.close() }

    companion object {
        /** USB kinds: type byte, MAC vendor prefix, firmware version. */
        private val usbKinds = mapOf(
            "incardio" to Triple(1, "00:07:80", 31),
            "agile" to Triple(2, "00:07:80", 32),
            "incardio-cs" to Triple(3, "00:07:80", 33),
            "aftscan" to Triple(0, "00:07:80", 34),
            "basic" to Triple(5, "88:6B:0F", 35),
            "bpscan" to Triple(6, "88:6B:0F", 36),
            "legacy" to Triple(1, "00:07:80", 37),
            "unknown" to Triple(9, "00:07:80", 39),
        )

        /**
         * Serves each kind in [args] on its own port, numbered from 90 or from the number after `--port`;
         * a USB kind may be followed by `=MAC` or `=MAC,firmware`. Prints each port and what it serves.
         * Returns when every port is ready.
         */
        fun start(args: List<String>): StandIns {
            var number = 90
            val served = mutableListOf<Closeable>()
            val arguments = args.iterator()
            for (arg in arguments) {
                if (arg == "--port") {
                    number = arguments.next().toInt()
                    continue
                }
                val kind = arg.substringBefore('=')
                val options = arg.substringAfter('=', "").split(',')
                require(kind in usbKinds || kind == "wt11" || kind == "bt900") { "unknown kind $kind; kinds: ${usbKinds.keys.joinToString()}, wt11, bt900" }
                val port = VirtualPort(number++)
                served += when (kind) {
                    in usbKinds -> {
                        val (typeByte, vendor, firmware) = usbKinds.getValue(kind)
                        UsbDeviceStandIn(
                            port, kind, typeByte,
                            mac = options[0].ifEmpty { "$vendor:00:00:%02X".format(port.number and 0xFF) },
                            firmware = options.getOrNull(1)?.toInt() ?: firmware,
                            legacy = kind == "legacy",
                            acksAcquisition = kind == "basic",
                        ).also { println("${port.path}: $it") }
                    }
                    else -> {
                        val monitorPlus = MonitorPlusStandIn()
                        val remotes = listOf(
                            monitorPlus,
                            UnreachableDevice("00:07:80:00:00:02", "InCardio"),
                            UnreachableDevice("11:22:33:00:00:03", "Other"),
                        )
                        (if (kind == "wt11") Wt11StandIn(port, remotes) else Bt900StandIn(port, remotes))
                            .also { println("${port.path}: $it\n  behind it: $monitorPlus") }
                    }
                }
            }
            return StandIns(served)
        }
    }
}

fun main(args: Array<String>) {
    val standIns = StandIns.start(args.toList())
    Runtime.getRuntime().addShutdownHook(Thread { standIns.close() })
    println("serving until stopped (Ctrl-C)")
    Thread.currentThread().join()
}

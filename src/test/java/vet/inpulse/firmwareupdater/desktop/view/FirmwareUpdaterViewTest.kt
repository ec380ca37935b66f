/*
 * Runs the firmware updater wizard on a started JavaFX platform with real waits, reading and
 * driving the view only through fx. It checks that the steps show in order with the button
 * disabled for each step's delay. It also checks that the final step first finds no device and
 * then, with an InCardio served by StandIns, shows its type, MAC and firmware.
 */
package vet.inpulse.firmwareupdater.desktop.view

import com.jfoenix.controls.JFXButton
import java.util.concurrent.FutureTask
import javafx.application.Platform
import javafx.scene.text.Text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import standin.StandIns
import standin.UsbDeviceStandIn
import tornadofx.find
import vet.inpulse.firmwareupdater.desktop.view.internal.ButtonStyleType.WARNING
import vet.inpulse.firmwareupdater.desktop.view.internal.styleType
import vet.inpulse.firmwareupdater.desktop.view.internal.instructions.InstructionStepView.*

class FirmwareUpdaterViewTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun startFx() = Platform.startup {}
    }

    // Runs op on the FX thread with runLater and blocks the test thread in get until it finishes;
    // an exception thrown inside comes out of get wrapped in an ExecutionException.
    private fun <T> fx(op: () -> T): T = FutureTask(op).also { Platform.runLater(it) }.get()

    @Test
    fun `the wizard shows the steps in order, each button enabled only after the step's delay`() {
        val view = fx { FirmwareUpdaterView() }
        for (type in listOf(Step1::class, Step2::class, Step3::class, Step4::class, Step5::class, Step6::class, FinalStep::class)) {
            val step = find(type)
            assertSame(step.root, fx { view.content.children.single() })
            if (step.delayToProceed > 0) {
                // The button is checked half a second before the delay ends and again half a
                // second after it. A 3 s delay is read at 2.5 s, still disabled, and at 3.5 s,
                // enabled.
                Thread.sleep(step.delayToProceed * 1000L - 500)
                assertTrue(fx { view.button.isDisable })
            }
            Thread.sleep(1000)
            assertFalse(fx { view.button.isDisable })
            if (type != FinalStep::class) fx { view.button.fire() }
        }
    }

    private fun press(view: FirmwareUpdaterView): String {
        // Waits for the button to be enabled, fires it, waits until it is enabled again, then
        // joins the text of every Text node in the content.
        while (fx { view.button.isDisable }) Thread.sleep(100)
        fx { view.button.fire() }
        while (fx { view.button.isDisable }) Thread.sleep(100)
        return fx { view.content.lookupAll("Text").joinToString("\n") { (it as Text).text } }
    }

    @Test
    fun `the final step reports no device, then on retry the device of the USB stand-in`() {
        val view = fx { FirmwareUpdaterView(6) } // FinalStep
        assertEquals("Nenhum equipamento encontrado.\nVerifique se ele está ligado e conectado via USB.", press(view))
        fx { assertTrue(view.button.isVisible); assertEquals(JFXButton().apply { styleType(WARNING) }.style, view.button.style) }
        StandIns.start(listOf("incardio")).use {
            val device = it.served.single() as UsbDeviceStandIn
            assertEquals(
                "Equipamento encontrado\nTipo: INCARDIO\nMAC: ${device.mac}\nVersão do firmware: ${device.firmware}",
                press(view)
            )
        }
        assertFalse(fx { view.button.isVisible })
    }
}

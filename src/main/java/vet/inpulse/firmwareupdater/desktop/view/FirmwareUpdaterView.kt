/*
 * Walks the user through seven instruction views, one at a time in a shared content pane, with a
 * single button below. Each show puts a step in place, keeps the button disabled for that step's
 * delay, and points the button at the next step. After the last step, the button runs a USB device
 * search off the UI thread and replaces the content with what it found.
 */
package vet.inpulse.firmwareupdater.desktop.view

import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import med.inpulse.communication.core.io.usbserial.DesktopUsbSerialDeviceLocator
import tornadofx.View
import tornadofx.action
import tornadofx.paddingAll
import tornadofx.replaceChildren
import tornadofx.runLater
import tornadofx.seconds
import tornadofx.text
import tornadofx.ui
import tornadofx.vbox
import tornadofx.vgrow
import vet.inpulse.firmwareupdater.desktop.view.internal.ButtonStyleType
import vet.inpulse.firmwareupdater.desktop.view.internal.boldIt
import vet.inpulse.firmwareupdater.desktop.view.internal.instructions.InstructionStepView
import vet.inpulse.firmwareupdater.desktop.view.internal.jfxbutton
import vet.inpulse.firmwareupdater.desktop.view.internal.styleType
import vet.inpulse.firmwareupdater.executable.BuildConfigFwUpdater

/**
 * first is the index of the step shown at start; it must be 0 to 6, or steps[first] throws.
 */
class FirmwareUpdaterView(first: Int = 0) : View("${BuildConfigFwUpdater.NAME} ${BuildConfigFwUpdater.VERSION}") {
    private val steps = listOf(
        find<InstructionStepView.Step1>(), find<InstructionStepView.Step2>(), find<InstructionStepView.Step3>(),
        find<InstructionStepView.Step4>(), find<InstructionStepView.Step5>(), find<InstructionStepView.Step6>(),
        find<InstructionStepView.FinalStep>()
    )
    val content = StackPane()
    lateinit var button: Button

    override val root = vbox(20, Pos.CENTER) {
        paddingAll = 30
        setPrefSize(720.0, 480.0)
        add(content.apply { vgrow = Priority.ALWAYS })
        button = jfxbutton { styleType(ButtonStyleType.NORMAL) }
    }

    /**
     * This runs after root's initializer has set button; placed above root, show would read the
     * lateinit button before it is set and throw.
     */
    init {
        show(first)
    }

    private fun show(index: Int) {
        val step = steps[index]
        content.replaceChildren(step.root)
        // Only the last step, FinalStep at index 6, labels the button "Começar"; every earlier
        // step shows "Próximo".
        button.text = if (index < steps.lastIndex) "Próximo" else "Começar"
        button.isDisable = true
        // The button stays disabled for delayToProceed seconds before the user can move on; each
        // show schedules its own re-enable.
        runLater(step.delayToProceed.seconds) { button.isDisable = false }
        // Each call sets the button's onAction anew, replacing the handler of the previous step,
        // so a click always acts on the current index.
        button.action { if (index < steps.lastIndex) show(index + 1) else locate() }
    }

    private fun locate() {
        button.isDisable = true
        button.text = "Procurando..."
        // The search blocks on a background thread; firstElement().blockingGet() gives null when
        // the locator completes without a device, and the ui block then runs on the JavaFX thread.
        runAsync { DesktopUsbSerialDeviceLocator().locateDevices().firstElement().blockingGet() } ui { device ->
            content.replaceChildren {
                vbox(20, Pos.CENTER) {
                    if (device != null) {
                        boldIt(text("Equipamento encontrado"))
                        text("Tipo: ${device.deviceType}")
                        text("MAC: ${device.macAddress}")
                        text("Versão do firmware: ${device.deviceInfo.firmwareVersion}")
                    } else {
                        boldIt(text("Nenhum equipamento encontrado."))
                        text("Verifique se ele está ligado e conectado via USB.")
                    }
                }
            }
            button.text = "Tentar novamente"
            button.styleType(ButtonStyleType.WARNING)
            // The button is shown only when nothing was found; its action is still locate from the
            // last step, so "Tentar novamente" searches again.
            button.isVisible = device == null
            button.isDisable = false
        }
    }
}

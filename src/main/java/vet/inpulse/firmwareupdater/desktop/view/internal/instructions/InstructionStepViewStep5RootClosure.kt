package vet.inpulse.firmwareupdater.desktop.view.internal.instructions

import javafx.geometry.Pos
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import tornadofx.text
import tornadofx.textflow
import vet.inpulse.firmwareupdater.desktop.view.internal.boldIt

internal object InstructionStepViewStep5RootClosure : (VBox) -> Unit {
    override fun invoke(root: VBox) = with(root) {
        alignment = Pos.CENTER
        textflow {
            textAlignment = TextAlignment.CENTER
            text("Certifique-se de que a ")
            boldIt(
                text("bateria do equipamento esteja carregada")
            )
            text(" antes de começar.")
        }
        Unit
    }
}

package vet.inpulse.firmwareupdater.desktop.view.internal.instructions

import javafx.geometry.Pos
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import tornadofx.text
import tornadofx.textflow
import vet.inpulse.firmwareupdater.desktop.view.internal.boldIt

internal object InstructionStepViewStep6RootClosure : (VBox) -> Unit {
    override fun invoke(root: VBox) = with(root) {
        alignment = Pos.CENTER
        textflow {
            textAlignment = TextAlignment.CENTER
            text("Durante a atualização, ")
            boldIt(
                text("não desconecte o cabo USB nem desligue o equipamento")
            )
            text(".")
        }
        Unit
    }
}

/*
 * Defines the fixed sequence of update-instruction screens as a sealed TornadoFX view hierarchy,
 * one nested class per step. Each step builds a centered VBox of Portuguese instruction text, with
 * some phrases passed through boldIt, and supplies its own delayToProceed count. Step3 also shows
 * an illustrative image with a caption. The steps share no state; each instance builds its own
 * node tree when its root is first accessed.
 */
package vet.inpulse.firmwareupdater.desktop.view.internal.instructions

import javafx.geometry.Pos
import javafx.scene.text.TextAlignment
import tornadofx.View
import tornadofx.imageview
import tornadofx.label
import tornadofx.paddingBottom
import tornadofx.px
import tornadofx.style
import tornadofx.text
import tornadofx.textflow
import tornadofx.vbox
import vet.inpulse.firmwareupdater.desktop.view.internal.boldIt

/**
 * Because the class is sealed and all seven subclasses are nested here, a `when` over an
 * InstructionStepView can list every case without an else branch.
 */
sealed class InstructionStepView : View() {
    /**
     * Each step overrides this with a constant: 4, 4, 5, 2, 2, 2 and 0 from Step1 to FinalStep.
     */
    abstract val delayToProceed: Int

    class Step1: InstructionStepView() {
        /**
         * The 20 passed to vbox is the vertical spacing between children, and the alignment
         * centers each child row.
         */
        override val root = vbox(20) {
            setAlignment(Pos.CENTER)

            // text(...) has already added the node to the VBox before boldIt receives it. Each
            // sentence here is a separate child, so it gets its own row.
            boldIt(
                text("Não realize esta atualização logo antes de utilizar o aparelho. ")
            )
            text(
                "Caso algum problema aconteça, nossa equipe precisará de um tempo para resolver a questão."
            )
        }
        override val delayToProceed: Int = 4
    }

    class Step2: InstructionStepView() {
        override val root = vbox(20) {
            setAlignment(Pos.CENTER)
            // A TextFlow lays out its Text pieces as one wrapping paragraph, so the plain and
            // emphasized parts read as a single sentence. CENTER alignment centers each wrapped
            // line.
            textflow {
                textAlignment = TextAlignment.CENTER
                text("Certifique-se de que o ")
                boldIt(
                    text("equipamento esteja ligado")
                )
                text(" (sua luz deve estar acesa).")
            }
        }
        override val delayToProceed: Int = 4
    }

    class Step3: InstructionStepView() {
        override val root = vbox(20) {
            setAlignment(Pos.CENTER)
            // Inside the text builder below, `this` becomes the Text node, so the outer VBox is
            // captured here to stay reachable.
            val parent = this
            widthProperty()
            // No textAlignment is set, so wrapped lines keep TextFlow's default left alignment.
            textflow {
                text("Certifique-se de que o equipamento esteja ")
                boldIt(
                    text("diretamente conectado ")
                )
                text("neste computador através do cabo USB. .")
            }
            vbox {
                paddingBottom = 10
                setAlignment(Pos.CENTER)
                // False disables lazy loading, so the image loads as the view is built. Preserving
                // the ratio keeps the picture from being distorted when resized.
                imageview("/firmwareupdater/images/incardio-pc.png", false) {
                    isPreserveRatio = true
                }
                label("Imagem ilustrativa") {
                    style {
                        fontSize = 12.px
                    }
                }
            }
            text("Não deve existir nenhum HUB intermediário") {
                boldIt(this)
                parent.setAlignment(Pos.CENTER)
            }
        }
        override val delayToProceed: Int = 5
    }

    class Step4 : InstructionStepView() {
        override val root = vbox(20) {
            setAlignment(Pos.CENTER)
            textflow {
                boldIt(
                    text("Desconecte outros aparelhos ")
                )
                text("conectados via USB ao computador durante o procedimento")
            }
        }
        override val delayToProceed: Int = 2
    }

    class Step5: InstructionStepView() {
        override val root = vbox(20) {
            alignment = Pos.CENTER
            textflow {
                textAlignment = TextAlignment.CENTER
                text("Certifique-se de que a ")
                boldIt(
                    text("bateria do equipamento esteja carregada")
                )
                text(" antes de começar.")
            }
        }
        override val delayToProceed: Int = 2
    }

    class Step6: InstructionStepView() {
        override val root = vbox(20) {
            alignment = Pos.CENTER
            textflow {
                textAlignment = TextAlignment.CENTER
                text("Durante a atualização, ")
                boldIt(
                    text("não desconecte o cabo USB nem desligue o equipamento")
                )
                text(".")
            }
        }
        override val delayToProceed: Int = 2
    }

    class FinalStep: InstructionStepView() {
        override val root = vbox(20) {
            setAlignment(Pos.CENTER)
            boldIt(
                text("Tudo pronto!")
            )
            text("Podemos começar?")
        }
        /**
         * Zero is the lowest delay of any step.
         */
        override val delayToProceed: Int = 0
    }
}

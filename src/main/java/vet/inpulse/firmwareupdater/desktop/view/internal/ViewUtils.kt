/*
 * Builds JFoenix buttons inside TornadoFX builders and styles nodes through style(false), which
 * replaces rather than extends a node's inline style.
 */
package vet.inpulse.firmwareupdater.desktop.view.internal

import com.jfoenix.controls.JFXButton
import javafx.event.EventTarget
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.paint.Color
import javafx.scene.text.FontWeight
import tornadofx.attachTo
import tornadofx.c
import tornadofx.style

/**
 * The graphic is set before op runs, so op can still override it.
 */
fun EventTarget.jfxbutton(
    text: String = "",
    graphic: Node? = null,
    op: Button.() -> Unit = {}
) = JFXButton(text).attachTo(this, op) { button ->
    graphic?.apply { button.graphic = this }
}

fun Node.boldIt(): Node {
    style(false) {
        fontWeight = FontWeight.BOLD
    }
    return this
}

/**
 * Both boldIt functions compile to a static boldIt(Node) on the JVM, and this name avoids the
 * clash.
 */
@JvmName("boldNode")
fun boldIt(node: Node): Node = node.boldIt()

/**
 * Calling this after boldIt drops the bold. Other types change nothing.
 */
fun Button.styleType(type: ButtonStyleType) {
    when(type) {
        ButtonStyleType.NORMAL -> {
            style(false) {
                defaultStyle()
                backgroundColor += c("#008CD0")
            }
        }

        ButtonStyleType.WARNING -> {
            style(false){
                defaultStyle()
                backgroundColor += c("#ED1651")
            }
        }
        else -> {}
    }
}

/**
 * Sets Button properties rather than inline CSS, so later style(false) calls keep them.
 */
private fun Button.defaultStyle() {
    textFill = Color.WHITE
    cursor = Cursor.HAND
}

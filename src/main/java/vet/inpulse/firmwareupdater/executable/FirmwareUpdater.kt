/*
 * Entry point: launch starts the JavaFX application, whose primary view is FirmwareUpdaterView,
 * with the given args.
 */
package vet.inpulse.firmwareupdater.executable

import tornadofx.App
import tornadofx.launch
import vet.inpulse.firmwareupdater.desktop.view.FirmwareUpdaterView

class FirmwareUpdaterApp : App(FirmwareUpdaterView::class)

fun main(args: Array<String>) = launch<FirmwareUpdaterApp>(*args)

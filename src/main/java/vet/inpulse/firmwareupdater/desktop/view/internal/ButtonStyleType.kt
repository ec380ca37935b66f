/*
 * The two looks applied to the updater's buttons through styleType.
 */
package vet.inpulse.firmwareupdater.desktop.view.internal

enum class ButtonStyleType {
    NORMAL,
    WARNING,
}

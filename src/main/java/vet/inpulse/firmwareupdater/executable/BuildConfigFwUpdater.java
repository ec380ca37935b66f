/*
 * Holds compile-time constant version and name strings; the class cannot be instantiated.
 */
package vet.inpulse.firmwareupdater.executable;

public final class BuildConfigFwUpdater {
    public static final String VERSION = "3.0.0";
    public static final String NAME = "FirmwareUpdater-Acme";
    private BuildConfigFwUpdater() {}
}

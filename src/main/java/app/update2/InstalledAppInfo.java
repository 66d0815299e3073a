/*
 * A plain mutable holder filled by findOtherApps, which sets is64Bit from the device's supported
 * ABIs.
 */
package app.update2;

/**
 * A user app installed on this device: its label, package, version, APK path and whether it runs
 * as 64-bit.
 */
public final class InstalledAppInfo {
    public String label;
    public String packageName;
    public String versionName;
    public String sourceDir;
    public boolean is64Bit;
}

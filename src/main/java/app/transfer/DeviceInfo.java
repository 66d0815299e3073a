package app.transfer;

/**
 * Immutable row shown by DeviceListAdapter. Constructor order: name, address, lastSeen, role,
 * note, isTv. Every row that FileStore builds holds the file's size in bytes in lastSeen.
 */
public final class DeviceInfo {
    public final String address;
    public final boolean isTv;
    public final long lastSeen;
    public final String name;
    public final String note;
    public final String role;

    public DeviceInfo(String str, String str2, long j, String str3, String str4, boolean z) {
        this.name = str;
        this.address = str2;
        this.lastSeen = j;
        this.role = str3;
        this.note = str4;
        this.isTv = z;
    }
}

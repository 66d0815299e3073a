/*
 * Holds a peer's name, IP, port and role, read from and written to JSON under the keys name, ip,
 * port and role. Equality depends only on a non-null IP, so two records with the same address
 * match whatever their names or ports.
 */
package app.transfer;

import org.json.JSONException;
import org.json.JSONObject;

public final class Device {

    public String name;

    public final String ip;

    public int port;

    public String role;

    public boolean online = true;

    public int missedPings = 0;

    public Device(String name, String ip, String role, int port) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.role = role;
    }

    /**
     * Missing keys do not throw, because the opt getters return defaults; a record without a port
     * gets port 0.
     */
    public static Device fromJson(JSONObject json) {
        String name = json.optString("name");
        String ip = json.optString("ip");
        int port = json.optInt("port");
        String role = json.optString("role");
        return new Device(name, ip, role, port);
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", this.name);
        json.put("ip", this.ip);
        json.put("port", this.port);
        json.put("role", this.role);
        return json;
    }

    @Override
    public final boolean equals(Object obj) {
        // A Device whose IP is null equals nothing, not even itself.
        return obj instanceof Device && this.ip != null && this.ip.equals(((Device) obj).ip);
    }

    @Override
    public final String toString() {
        return this.name + " (" + this.ip + ")";
    }

}

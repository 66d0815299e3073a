/*
 * Plain result record filled by the lookup; its fields stay null or false until set.
 */
package app.network;

/** Where the current network exits, as told by the IP lookup (UpdateScreenTask). */
public final class GeoInfo {
    public String ip;
    public String countryCode;
    /** Region and city joined, or just the city. */
    public String location;
    /** True once the lookup gave a country code. */
    public boolean identified;
}

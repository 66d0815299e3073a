package net.jalvovia;

import java.net.Proxy;

// Lookup table from Proxy.Type ordinals to switch case numbers.
public abstract class ProxyTypeMap {
    public static final int[] $SwitchMap$java$net$Proxy$Type;

    static {
        // Sized by Proxy.Type, so types not set here keep 0 and match neither case 1 nor case 2.
        int[] map = new int[Proxy.Type.values().length];
        try {
            map[Proxy.Type.DIRECT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[Proxy.Type.HTTP.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$java$net$Proxy$Type = map;
    }
}

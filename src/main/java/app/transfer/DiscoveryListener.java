/*
 * Callback that receives the device list at the end of a discovery round.
 */
package app.transfer;

import java.util.ArrayList;

public interface DiscoveryListener {
    void onFound(ArrayList foundDevices);
}

/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk.live;

/**
 * A simulated USB camera: DiscoveryFactory.plugIn and unplug play the user's hand.
 */
public class Identity {

    public final String deviceId;
    public final boolean flirOne;
    /**
     * How the simulated user answers a permission request.
     */
    public final boolean userAllows;
    public final int battery;
    public volatile boolean permitted;
    public volatile int calibrations;
    /**
     * The camera connected to this device, or null.
     */
    public volatile Camera camera;

    public Identity(final String deviceId, final boolean flirOne, final boolean permitted, final boolean userAllows, final int battery) {
        this.deviceId = deviceId;
        this.flirOne = flirOne;
        this.permitted = permitted;
        this.userAllows = userAllows;
        this.battery = battery;
    }
}

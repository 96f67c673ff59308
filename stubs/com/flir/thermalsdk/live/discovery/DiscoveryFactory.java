/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk.live.discovery;

import com.flir.thermalsdk.ThermalSdk;
import com.flir.thermalsdk.live.Camera;
import com.flir.thermalsdk.live.CommunicationInterface;
import com.flir.thermalsdk.live.Identity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the simulated USB port: while a scan runs, each camera plugged in is reported found and
 * each one unplugged lost.
 */
public class DiscoveryFactory {

    private static final DiscoveryFactory INSTANCE = new DiscoveryFactory();
    private static final Set<Identity> PLUGGED = ConcurrentHashMap.newKeySet();
    private volatile DiscoveryEventListener listener;

    public static DiscoveryFactory getInstance() {
        if (!ThermalSdk.isInitialized()) {
            throw new IllegalStateException("ThermalSdk.init must run first");
        }
        return INSTANCE;
    }

    /**
     * Locked with scan, so that a camera plugged in while a scan starts is reported once.
     */
    public static void plugIn(final Identity identity) {
        synchronized (INSTANCE) {
            PLUGGED.add(identity);
            if (INSTANCE.listener != null) {
                INSTANCE.listener.onCameraFound(identity);
            }
        }
    }

    /**
     * The connection drops and discovery reports the loss on a USB event thread; returns once
     * they are handled.
     */
    public static void unplug(final Identity identity) throws InterruptedException {
        PLUGGED.remove(identity);
        Thread usbEvent = new Thread(() -> {
            Camera camera = identity.camera;
            if (camera != null) {
                camera.unplugged();
            }
            DiscoveryEventListener current = INSTANCE.listener;
            if (current != null) {
                current.onCameraLost(identity);
            }
        });
        usbEvent.start();
        usbEvent.join();
    }

    public static boolean isPluggedIn(final Identity identity) {
        return PLUGGED.contains(identity);
    }

    public synchronized void scan(final DiscoveryEventListener listener, final CommunicationInterface communicationInterface) {
        this.listener = listener;
        for (Identity identity : PLUGGED) {
            listener.onCameraFound(identity);
        }
    }

    public void stop(final CommunicationInterface communicationInterface) {
        listener = null;
    }

    public boolean isDiscovering(final CommunicationInterface communicationInterface) {
        return listener != null;
    }
}

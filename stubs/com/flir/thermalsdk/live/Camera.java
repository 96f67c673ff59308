/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk.live;

import com.flir.thermalsdk.ErrorCode;
import com.flir.thermalsdk.image.ThermalImage;
import com.flir.thermalsdk.live.connectivity.ConnectionStatusListener;
import com.flir.thermalsdk.live.discovery.DiscoveryFactory;
import com.flir.thermalsdk.live.remote.RemoteControl;
import com.flir.thermalsdk.live.streaming.ThermalImageStreamListener;

import java.io.IOException;
import java.util.function.Consumer;

public class Camera {

    private static final long FRAME_MILLIS = 50;
    private volatile Identity identity;
    private volatile ConnectionStatusListener statusListener;
    private volatile RemoteControl remoteControl;
    private volatile Thread stream;
    private volatile ThermalImage image;

    public void connect(final Identity identity, final ConnectionStatusListener listener, final ConnectParameters parameters) throws IOException {
        if (!DiscoveryFactory.isPluggedIn(identity)) {
            throw new IOException(identity.deviceId + " is not plugged in");
        }
        this.identity = identity;
        statusListener = listener;
        remoteControl = new RemoteControl(this, identity);
        identity.camera = this;
    }

    /**
     * Grabs a new frame on a thread of its own and tells the listener, until the stream is stopped.
     */
    public void subscribeStream(final ThermalImageStreamListener listener) {
        Thread thread = new Thread(() -> {
            for (int frame = 0; stream == Thread.currentThread(); frame++) {
                image = new ThermalImage(frame);
                listener.onImageReceived();
                try {
                    Thread.sleep(FRAME_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        stream = thread;
        thread.start();
    }

    public boolean isGrabbing() {
        return stream != null;
    }

    /**
     * Stops the stream and waits for a frame in hand to be handled.
     */
    public void unsubscribeAllStreams() {
        Thread thread = stream;
        stream = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void disconnect() {
        unsubscribeAllStreams();
        Identity connected = identity;
        if (connected != null && connected.camera == this) {
            connected.camera = null;
        }
        identity = null;
    }

    /**
     * Called by DiscoveryFactory.unplug: the connection drops and the status listener is told.
     */
    public void unplugged() {
        ConnectionStatusListener listener = statusListener;
        disconnect();
        if (listener != null) {
            listener.onDisconnected(ErrorCode.CAMERA_LOST);
        }
    }

    public void withImage(final Consumer<ThermalImage> callback) {
        ThermalImage current = image;
        if (current != null) {
            callback.accept(current);
        }
    }

    public RemoteControl getRemoteControl() {
        return remoteControl;
    }
}

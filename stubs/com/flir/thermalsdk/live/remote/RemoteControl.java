/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk.live.remote;

import com.flir.thermalsdk.ErrorCode;
import com.flir.thermalsdk.live.Camera;
import com.flir.thermalsdk.live.Identity;

/**
 * Commands a connected camera; a reading is delivered on a thread of its own, or an error once the
 * camera is gone.
 */
public class RemoteControl {

    private final Camera camera;
    private final Identity identity;

    public RemoteControl(final Camera camera, final Identity identity) {
        this.camera = camera;
        this.identity = identity;
    }

    public Calibration getCalibration() {
        return new Calibration();
    }

    public Battery getBattery() {
        return new Battery();
    }

    public interface Property<T> {
        void get(OnReceived<T> onReceived, OnRemoteError onError);
    }

    public class Calibration {
        /**
         * Non-uniformity correction; the simulated camera counts each one.
         */
        public void nuc() {
            identity.calibrations++;
        }
    }

    public class Battery {
        public Property<Integer> percentage() {
            return (onReceived, onError) -> new Thread(() -> {
                if (identity.camera == camera) {
                    onReceived.onReceived(identity.battery);
                } else {
                    onError.onRemoteError(ErrorCode.NOT_CONNECTED);
                }
            }).start();
        }
    }
}

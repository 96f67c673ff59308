/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk.androidsdk.live.connectivity;

import android.content.Context;

import com.flir.thermalsdk.live.Identity;
import com.flir.thermalsdk.live.discovery.DiscoveryFactory;

/**
 * Asks the simulated user for USB permission, who answers as the camera's userAllows says.
 */
public class UsbPermissionHandler {

    public interface UsbPermissionListener {
        enum ErrorType { DEVICE_UNPLUGGED }

        void permissionGranted(Identity identity);

        void permissionDenied(Identity identity);

        void error(ErrorType errorType, Identity identity);
    }

    public static boolean hasFlirOnePermission(final Identity identity, final Context context) {
        return isFlirOne(identity) && identity.permitted;
    }

    public static boolean isFlirOne(final Identity identity) {
        return identity.flirOne;
    }

    public void requestFlirOnePermisson(final Identity identity, final Context context, final UsbPermissionListener listener) {
        if (!DiscoveryFactory.isPluggedIn(identity)) {
            listener.error(UsbPermissionListener.ErrorType.DEVICE_UNPLUGGED, identity);
        } else if (identity.userAllows) {
            identity.permitted = true;
            listener.permissionGranted(identity);
        } else {
            listener.permissionDenied(identity);
        }
    }
}

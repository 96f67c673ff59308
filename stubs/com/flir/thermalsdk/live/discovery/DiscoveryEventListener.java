/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk.live.discovery;

import com.flir.thermalsdk.ErrorCode;
import com.flir.thermalsdk.live.CommunicationInterface;
import com.flir.thermalsdk.live.Identity;

public interface DiscoveryEventListener {
    void onCameraFound(Identity identity);

    void onCameraLost(Identity identity);

    void onDiscoveryError(CommunicationInterface communicationInterface, ErrorCode errorCode);
}

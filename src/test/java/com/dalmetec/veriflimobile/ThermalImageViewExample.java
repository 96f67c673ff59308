/*
 * The example: plays a React Native app that shows ThermalImageView with a FLIR ONE plugged in,
 * sends each command, prints the events and the saved file, then unplugs the camera. Run it with
 * the README's example command.
 */
package com.dalmetec.veriflimobile;

import com.flir.thermalsdk.live.Identity;
import com.flir.thermalsdk.live.discovery.DiscoveryFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThermalImageViewExample {

    @Test
    public void run() throws InterruptedException {
        Identity camera = new Identity("FLIR ONE Pro 1234", true, true, true, 87);
        DiscoveryFactory.plugIn(camera);
        ReactBridge bridge = new ReactBridge(true);
        ThermalImageView view = bridge.createView(11);
        bridge.await("the battery level", () -> bridge.events("onPercentChange").size() == 1);

        bridge.command(view, "fetchBattery");
        bridge.command(view, "toggleImage", 1);
        bridge.command(view, "capture");
        bridge.command(view, "performCalibration");
        bridge.await("the save", () -> bridge.events("onSave").size() == 1 && bridge.events("onPercentChange").size() == 2);
        File saved = new File(bridge.context.getFilesDir(), bridge.events("onSave").get(0).data().getString("filePath"));
        System.out.println("saved: " + saved + " (" + saved.length() + " bytes)");
        System.out.println("calibrations run on the camera: " + camera.calibrations);

        DiscoveryFactory.unplug(camera);
        bridge.await("the disconnection", () -> bridge.events("onPercentChange").size() == 3);
        bridge.manager.onDropViewInstance(view);
    }
}

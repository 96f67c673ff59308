/*
 * One test a job, through the package, the manager and the view as a React Native app joins them,
 * with the stand-in camera plugged in and out as a user would.
 */
package com.dalmetec.veriflimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.flir.thermalsdk.image.ThermalImage;
import com.flir.thermalsdk.live.CommunicationInterface;
import com.flir.thermalsdk.live.Identity;
import com.flir.thermalsdk.live.discovery.DiscoveryFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ThermalImageViewTest {

    /**
     * Every camera a test plugs in; DiscoveryFactory keeps plugged cameras in a static set, so
     * tearDown unplugs them lest a later test's scan find them.
     */
    private final List<Identity> plugged = new ArrayList<>();
    private final ReactBridge bridge = new ReactBridge(false);
    private ThermalImageView view;

    /**
     * Cameras are unplugged before the view is dropped, while discovery's listener may still be
     * set; a test that drops the view itself sets view to null.
     */
    @After
    public void tearDown() throws InterruptedException {
        for (Identity camera : plugged) {
            DiscoveryFactory.unplug(camera);
        }
        if (view != null) {
            bridge.manager.onDropViewInstance(view);
        }
    }

    /**
     * permitted means USB permission is already held; userAllows is how a permission request gets
     * answered; 64 is the battery level later reported.
     */
    private Identity plugIn(final boolean flirOne, final boolean permitted, final boolean userAllows) {
        Identity camera = new Identity("FLIR ONE Pro 1234", flirOne, permitted, userAllows, 64);
        plugged.add(camera);
        DiscoveryFactory.plugIn(camera);
        return camera;
    }

    /**
     * Waits for the view's discovery to run, so that a camera plugged in after it is found once.
     */
    private void createDiscoveringView() throws InterruptedException {
        view = bridge.createView(7);
        // Until the view's scan sets DiscoveryFactory's listener, plugIn only adds the camera to
        // the set; afterwards plugIn reports it straight away.
        bridge.await("discovery", () -> DiscoveryFactory.getInstance().isDiscovering(CommunicationInterface.USB));
    }

    /**
     * Reuses an earlier view, so a test can send commands before any camera exists.
     */
    private Identity connected() throws InterruptedException {
        if (view == null) {
            createDiscoveringView();
        }
        Identity camera = plugIn(true, true, false);
        bridge.await("a frame", () -> view.getDrawable() != null);
        return camera;
    }

    private Bitmap bitmap() {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * The visual image is plain grey; the thermal one grows warmer from top to bottom.
     */
    private boolean plain() {
        // At column 0 the thermal temperature rises 0.1 a row, so row 59 is 5.9 warmer than row 0,
        // and as the palette spans the frame's minimum to maximum the two pixels get different
        // colours.
        return bitmap().getPixel(0, 0) == bitmap().getPixel(0, ThermalImage.HEIGHT - 1);
    }

    /**
     * Gives a camera thread time to send an event that it shouldn't.
     */
    private void settle() throws InterruptedException {
        // 300 ms covers six 50 ms frames; idling the main looper then delivers whatever was posted
        // there.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registersNameCommandsAndEvents() {
        assertEquals("ThermalImageView", bridge.manager.getName());
        // Exact sets: adding or renaming a command or event must update this test.
        assertEquals(Set.of("capture", "toggleImage", "performCalibration", "fetchBattery"), bridge.manager.getCommandsMap().keySet());
        Map<String, Object> events = bridge.manager.getExportedCustomBubblingEventTypeConstants();
        assertEquals(Set.of("onSave", "onPercentChange", "onCameraConnectionChange"), events.keySet());
        assertEquals(Map.of("phasedRegistrationNames", Map.of("bubbled", "onSave")), events.get("onSave"));
    }

    @Test
    public void findsAndConnectsPermittedCamera() throws InterruptedException {
        // Plugged in before the view exists, so the view's first scan reports it.
        plugIn(true, true, false);
        view = bridge.createView(7);
        bridge.await("the battery", () -> bridge.events.size() == 2);
        assertEquals(7, bridge.events.get(0).viewTag());
        assertEquals("onCameraConnectionChange", bridge.events.get(0).name());
        assertTrue(bridge.events.get(0).data().getBoolean("cameraConnected"));
        assertEquals("onPercentChange", bridge.events.get(1).name());
        assertEquals(64, bridge.events.get(1).data().getInt("batteryPercentage"));
    }

    @Test
    public void asksPermissionOfFlirOneAndIgnoresOthers() throws InterruptedException {
        createDiscoveringView();
        // A FLIR ONE whose user refuses, and a non-FLIR ONE whose user would allow: neither may
        // connect nor raise an event.
        Identity denied = plugIn(true, false, false);
        Identity other = plugIn(false, false, true);
        settle();
        assertTrue(bridge.events.isEmpty());
        assertNull(denied.camera);
        assertNull(other.camera);

        // No permission yet, but the user allows, so the request must lead to a connection.
        Identity allowed = plugIn(true, false, true);
        bridge.await("the connection", () -> allowed.camera != null && !bridge.events.isEmpty());
        assertEquals("onCameraConnectionChange", bridge.events.get(0).name());
    }

    @Test
    public void showsFramesAsBitmapOfFrameSize() throws InterruptedException {
        connected();
        assertEquals(ThermalImage.WIDTH, bitmap().getWidth());
        assertEquals(ThermalImage.HEIGHT, bitmap().getHeight());
    }

    @Test
    public void captureSavesOneJpegAndReportsItsName() throws Exception {
        connected();
        bridge.command(view, "capture");
        bridge.await("the save", () -> !bridge.events("onSave").isEmpty());
        // Lets a second save show up before the counts are checked.
        settle();
        String name = bridge.events("onSave").get(0).data().getString("filePath");
        // flir_, eight digits, T, six digits, underscore, the deviceId without spaces, .jpg.
        assertTrue(name, name.matches("flir_\\d{8}T\\d{6}_FLIRONEPro1234\\.jpg"));
        File[] files = bridge.context.getFilesDir().listFiles();
        assertEquals(name, files[0].getName());
        assertEquals(1, files.length);
        assertEquals(1, bridge.events("onSave").size());
        assertEquals(ThermalImage.WIDTH, ImageIO.read(files[0]).getWidth());
    }

    @Test
    public void toggleImageSwitchesVisualAndThermal() throws InterruptedException {
        connected();
        assertFalse(plain());
        bridge.command(view, "toggleImage", 1);
        bridge.await("the visual image", this::plain);
        bridge.command(view, "toggleImage", 0);
        bridge.await("the thermal image", () -> !plain());
        bridge.command(view, "toggleImage", 1);
        bridge.await("the visual image", this::plain);
        // A value other than 0 or 1 also gives the thermal image.
        bridge.command(view, "toggleImage", 5);
        bridge.await("the thermal image", () -> !plain());
    }

    @Test
    public void performCalibrationRunsNucOnConnectedCameraOnly() throws InterruptedException {
        createDiscoveringView();
        // Sent with no camera, this must not count on the camera connected later.
        bridge.command(view, "performCalibration");
        Identity camera = connected();
        assertEquals(0, camera.calibrations);
        bridge.command(view, "performCalibration");
        // Checked without waiting: the calibration must reach the camera before receiveCommand
        // returns.
        assertEquals(1, camera.calibrations);
    }

    @Test
    public void fetchBatterySendsLevelOnlyWhenConnected() throws InterruptedException {
        createDiscoveringView();
        bridge.command(view, "fetchBattery");
        settle();
        // With no camera the command sends nothing.
        assertTrue(bridge.events.isEmpty());
        connected();
        // Connecting sends the first level unasked.
        bridge.await("the first level", () -> bridge.events("onPercentChange").size() == 1);
        bridge.command(view, "fetchBattery");
        bridge.await("the second level", () -> bridge.events("onPercentChange").size() == 2);
        assertEquals(64, bridge.events("onPercentChange").get(1).data().getInt("batteryPercentage"));
    }

    @Test
    public void unplugWithNoActivityResetsStateAndPlugBackReconnects() throws InterruptedException {
        Identity camera = connected();
        bridge.await("the battery", () -> bridge.events.size() == 2);
        // The host is destroyed first; the unplug must still reset the view.
        bridge.appContext.onHostDestroy();
        DiscoveryFactory.unplug(camera);
        bridge.await("the image cleared", () -> bitmap() == null);
        // Events 2 and 3 come from the unplug: disconnected, then battery 0.
        assertFalse(bridge.events.get(2).data().getBoolean("cameraConnected"));
        assertEquals(0, bridge.events.get(3).data().getInt("batteryPercentage"));
        bridge.command(view, "fetchBattery");
        settle();
        // After the unplug fetchBattery adds nothing.
        assertEquals(4, bridge.events.size());

        // The same Identity plugged back in must give a connection and a level, then frames.
        DiscoveryFactory.plugIn(camera);
        bridge.await("the reconnection", () -> bridge.events.size() == 6);
        assertTrue(bridge.events.get(4).data().getBoolean("cameraConnected"));
        bridge.await("a frame", () -> bitmap() != null);
    }

    @Test
    public void dropStopsDiscoveryAndDisconnects() throws InterruptedException {
        Identity camera = connected();
        // An unknown command id with null arguments must be ignored without throwing.
        bridge.manager.receiveCommand(view, 99, null);
        bridge.manager.onDropViewInstance(view);
        // Cleared so tearDown doesn't drop the view twice.
        view = null;
        // Dropping ends discovery and disconnects, leaving the Identity with no camera.
        assertFalse(DiscoveryFactory.getInstance().isDiscovering(CommunicationInterface.USB));
        assertNull(camera.camera);
    }
}

/*
 * Registers ThermalImageView with React Native under the name "ThermalImageView" and forwards
 * commands from JavaScript to it. The thermal SDK is set up when the manager is built, and each
 * view then shares the single DiscoveryFactory. A view starts discovery as soon as it is created
 * and releases the camera when it is dropped. Command names are mapped to integer ids, and
 * receiveCommand sends each id to the matching view method.
 */
package com.dalmetec.veriflimobile;

import android.widget.ImageView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.flir.thermalsdk.live.discovery.DiscoveryFactory;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ThermalImageViewManager extends BaseViewManager<ThermalImageView> {

    private static final int COMMAND_CAPTURE = 0;
    private static final int COMMAND_TOGGLE_IMAGE = 1;
    private static final int COMMAND_CALIBRATE = 2;
    private static final int COMMAND_FETCH_BATTERY = 3;
    private static final String REACT_TOGGLE = "toggleImage";
    private static final String REACT_CAPTURE = "capture";
    private static final String REACT_CALIBRATE = "performCalibration";
    private static final String REACT_FETCH_BATTERY = "fetchBattery";
    private static final String REACT_CLASS = "ThermalImageView";
    private final DiscoveryFactory discoveryFactory;

    public ThermalImageViewManager(
            final ReactApplicationContext context) {
        // The SDK is set up before DiscoveryFactory.getInstance is called, and every view created
        // later gets this same factory.
        initThermalSDK(context);
        discoveryFactory = DiscoveryFactory.getInstance();
    }

    @Nonnull
    @Override
    protected ThermalImageView createViewInstance(@Nonnull final ThemedReactContext reactContext) {
        ThermalImageView view = new ThermalImageView(reactContext, null, 0, discoveryFactory);
        // FIT_XY stretches each camera frame to fill the view, whatever its aspect ratio.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // Discovery starts as soon as the view exists, before JavaScript sends any command.
        view.initialize();
        return view;
    }

    @Override
    public void onDropViewInstance(@Nonnull ThermalImageView view) {
        // The view cleans up before the base class drops it, so discovery stops and the camera
        // disconnects first.
        view.cleanUp();
        super.onDropViewInstance(view);
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // These names must match the event names that ThermalImageView emits; each is registered
        // as a bubbling event under the same prop name.
        return MapBuilder.builder()
                .put(
                        "onSave",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onSave")))
                .put(
                        "onPercentChange",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onPercentChange")))
                .put(
                        "onCameraConnectionChange",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onCameraConnectionChange")))
                .build();
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // JavaScript sends a command by name; this table gives the id that receiveCommand switches
        // on.
        Map<String, Integer> map = MapBuilder.newHashMap();
        map.put(REACT_CAPTURE, COMMAND_CAPTURE);
        map.put(REACT_TOGGLE, COMMAND_TOGGLE_IMAGE);
        map.put(REACT_CALIBRATE, COMMAND_CALIBRATE);
        map.put(REACT_FETCH_BATTERY, COMMAND_FETCH_BATTERY);
        return map;
    }

    @Override
    public void receiveCommand(@Nonnull ThermalImageView root, int commandId, @Nullable ReadableArray args) {
        // An id not listed below is ignored without any error.
        switch (commandId) {
            case COMMAND_TOGGLE_IMAGE:
                // The first argument is the display mode: 0 for thermal, 1 for visual.
                root.toggleImage(args.getInt(0));
                break;
            case COMMAND_CAPTURE:
                root.capture();
                break;
            case COMMAND_CALIBRATE:
                root.performCalibration();
                break;
            case COMMAND_FETCH_BATTERY:
                root.fetchBatteryPercentage();
                break;
        }
    }

    @Nonnull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

}

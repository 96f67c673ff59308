/*
 * Finds a USB thermal camera, connects to it, shows its live frames in this image view, saves a
 * frame when asked, and reports connection, battery and save events to JavaScript. Control runs
 * from initialize to startDiscovery, then onCameraFound, then connect on a background thread,
 * which subscribes this view to the stream so that every frame reaches onImageReceived. The
 * capture and toggleImage commands only set atomic flags, and the frame callback reads them on the
 * next frame. onDisconnected resets the JavaScript-side state and restarts discovery, so a camera
 * that is plugged back in is found again.
 */
package com.dalmetec.veriflimobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.flir.thermalsdk.ErrorCode;
import com.flir.thermalsdk.androidsdk.image.BitmapAndroid;
import com.flir.thermalsdk.androidsdk.live.connectivity.UsbPermissionHandler;
import com.flir.thermalsdk.image.JavaImageBuffer;
import com.flir.thermalsdk.image.ThermalImage;
import com.flir.thermalsdk.image.fusion.FusionMode;
import com.flir.thermalsdk.image.palettes.Palette;
import com.flir.thermalsdk.image.palettes.PaletteManager;
import com.flir.thermalsdk.live.Camera;
import com.flir.thermalsdk.live.CommunicationInterface;
import com.flir.thermalsdk.live.ConnectParameters;
import com.flir.thermalsdk.live.Identity;
import com.flir.thermalsdk.live.connectivity.ConnectionStatusListener;
import com.flir.thermalsdk.live.discovery.DiscoveryEventListener;
import com.flir.thermalsdk.live.discovery.DiscoveryFactory;
import com.flir.thermalsdk.live.remote.OnReceived;
import com.flir.thermalsdk.live.remote.OnRemoteError;
import com.flir.thermalsdk.live.remote.RemoteControl;
import com.flir.thermalsdk.live.streaming.ThermalImageStreamListener;
import com.flir.thermalsdk.utils.FileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class extends ImageView and implements interfaces to
 * enable connecting Flir camera to device and saving images
 * from camera to device
 */

public class ThermalImageView extends AppCompatImageView implements ConnectionStatusListener, ThermalImageStreamListener, DiscoveryEventListener {

    private final static String TAG = "ImageStreamListener";
    /**
     * Values that toggleImage receives from JavaScript; setFusionMode turns each one into a fusion
     * mode.
     */
    private static final int THERMAL_IMAGE = 0;
    private static final int VISUAL_IMAGE = 1;
    // Determine which communication port should be used
    private final static CommunicationInterface COMMUNICATION_INTERFACE = CommunicationInterface.USB;
    /**
     * These keys and event names must match the events that ThermalImageViewManager registers, or
     * JavaScript never receives them.
     */
    private static final String SAVE_EVENT_DATA_KEY = "filePath";
    private static final String SAVE_EVENT_NAME = "onSave";
    private static final String PERCENTAGE_CHANGED_DATA_KEY = "batteryPercentage";
    private static final String PERCENTAGE_EVENT_NAME = "onPercentChange";
    /**
     * Each view reuses a single bitmap for every frame; a frame of another size replaces it, and
     * later frames are copied into it.
     */
    private Bitmap imageBitmap = null;
    /**
     * Only the first default palette is ever applied, once per frame in onImageReceived.
     */
    private final List<Palette> defaultPalettes = PaletteManager.getDefaultPalettes();
    private final DiscoveryFactory discoveryFactory;
    /**
     * Set when permission is requested or a connection succeeds, and later stripped of spaces to
     * build saved file names.
     */
    private String deviceId;
    private final ThemedReactContext context;
    /**
     * capture sets this from the command thread; the frame callback clears it with compareAndSet,
     * so repeated capture calls before the next frame still save a single image.
     */
    private AtomicBoolean shouldCaptureImage = new AtomicBoolean(false);
    private AtomicInteger imageDisplayMode = new AtomicInteger(THERMAL_IMAGE);
    private final UsbPermissionHandler usbPermissionHandler = new UsbPermissionHandler();
    /**
     * Receives the result of the permission request made in onCameraFound; a grant continues
     * straight into connect, and a denial or error is only logged.
     */
    private UsbPermissionHandler.UsbPermissionListener usbPermissionListener = new UsbPermissionHandler.UsbPermissionListener() {
        @Override
        public void permissionGranted(@Nonnull Identity identity) {
            connect(identity);
        }

        @Override
        public void permissionDenied(@Nonnull Identity identity) {
            Log.e(TAG, "Permission denied when connecting to camera.");
        }

        @Override
        public void error(ErrorType errorType, Identity identity) {
            Log.e(TAG, "Error connecting to camera: " + errorType.name());
        }
    };

    /**
     * Forwards each battery reading to JavaScript as onPercentChange under the batteryPercentage
     * key.
     */
    private OnReceived<Integer> batteryPercentageListener = new OnReceived<Integer>() {
        @Override
        public void onReceived(Integer percentage) {
            WritableMap params = Arguments.createMap();
            params.putInt(PERCENTAGE_CHANGED_DATA_KEY, percentage);
            context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), PERCENTAGE_EVENT_NAME, params);
        }
    };

    /**
     * Battery read errors are printed and no event is sent, so JavaScript keeps showing the last
     * percentage it got.
     */
    private OnRemoteError batteryPercentageErrorHandler = new OnRemoteError() {
        @Override
        public void onRemoteError(ErrorCode errorCode) {
            System.out.println(errorCode.toString());
        }
    };

    /**
     * An unconnected Camera exists from the start, so disconnect and the remote-control calls work
     * on this object before any camera is found; connect replaces it.
     */
    private Camera camera = new Camera();

    public ThermalImageView(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr,
            final DiscoveryFactory discoveryFactory) {
        super(context, attrs, defStyleAttr);
        this.discoveryFactory = discoveryFactory;
        // The cast throws ClassCastException unless the view is created with a ThemedReactContext,
        // as the manager does.
        this.context = (ThemedReactContext) context;
    }

    @Override
    public void onCameraFound(final Identity identity) {
        // A device that already has permission connects at once; any other FLIR ONE device first
        // asks for permission; every other identity is ignored.
        if (UsbPermissionHandler.hasFlirOnePermission(identity, this.context)) {
            connect(identity);
        } else if (UsbPermissionHandler.isFlirOne(identity)) {
            usbPermissionHandler.requestFlirOnePermisson(identity, this.context, usbPermissionListener);
            deviceId = identity.deviceId;
        }
    }

    private void connect(Identity identity) {
        camera = new Camera();
        // Connecting blocks, so it runs on its own thread rather than on the discovery callback.
        new Thread(() -> {
            try {
                // Passing this as the status listener is what routes a dropped connection to
                // onDisconnected.
                camera.connect(identity, this, new ConnectParameters());
                deviceId = identity.deviceId;
                // From here on each new frame triggers onImageReceived.
                camera.subscribeStream(this);
                WritableMap params = Arguments.createMap();
                params.putBoolean("cameraConnected", true);
                context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onCameraConnectionChange", params);
                fetchBatteryPercentage();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }).start();
    }

    @Override
    public void onCameraLost(final Identity identity) {
        try {
            disconnect();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void disconnect() {
        if (camera == null) {
            return;
        }
        // Streams are unsubscribed only while the camera is grabbing; disconnect is called either
        // way.
        if (camera.isGrabbing()) {
            camera.unsubscribeAllStreams();
        }
        camera.disconnect();
    }

    @Override
    public void onDiscoveryError(final CommunicationInterface communicationInterface, final ErrorCode errorCode) {
        Log.e(TAG, errorCode.toString());
    }

    @Override
    public void onImageReceived() {
        try {
            // The frame is only handled inside this callback, so palette, fusion mode, display and
            // saving all happen within it.
            camera.withImage((thermalImage) -> {
                try {
                    //Set palette if necessary
                    thermalImage.setPalette(defaultPalettes.get(0));
                    //Set thermal image fusion mode if necessary
                    setFusionMode(thermalImage);
                    populateBitmap(thermalImage.getImage());
                    // View changes must happen on the UI thread, so the filled bitmap is posted to
                    // it, with or without a current activity.
                    UiThreadUtil.runOnUiThread(() -> setImageBitmap(imageBitmap));

                    // compareAndSet consumes the request atomically; the request counts as used
                    // even if the save below throws.
                    if (shouldCaptureImage.compareAndSet(true, false)) {
                        //Save the image
                        String filePath = FileUtils.prepareFileNameCopy(getFullPath(getFileName()));
                        // Only the last path segment is reported: "/data/files/flir_x.jpg" splits
                        // into "", "data", "files", "flir_x.jpg" and sends "flir_x.jpg". If the
                        // split gives no elements, the whole path is kept.
                        String[] filePathArray = filePath.split("/");
                        String fileName = filePath;
                        int filePathArrayLength = filePathArray.length;
                        if (0 < filePathArrayLength) {
                            fileName = filePathArray[filePathArrayLength - 1];
                        }
                        // The full frame is written before the event, so the file already exists
                        // when JavaScript receives onSave.
                        thermalImage.saveAs(filePath);
                        //emit event to notify parent view that an image has been saved
                        emitOnSaveEvent(fileName);
                    }
                } catch (Exception e) {
                    // Any error inside the frame callback is logged and that frame is dropped;
                    // streaming goes on with the next one.
                    Log.e(TAG, e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The manager calls this right after it creates the view.
     */
    public void initialize() {
        startDiscovery();
    }

    public void performCalibration() {
        try {
            // Runs a NUC through the remote control; with no remote control or calibration object,
            // nothing is sent and a message is logged.
            RemoteControl remoteControl = camera.getRemoteControl();
            if (remoteControl != null && remoteControl.getCalibration() != null) {
                camera.getRemoteControl().getCalibration().nuc();
            } else {
                Log.e(TAG, "Calibration failed...");
            }
        } catch (Exception e) {
            Log.e(TAG, "Calibration failed...");
        }
    }

    /**
     * Call when view is dropped
     */
    public void cleanUp() {
        // Discovery is stopped only if it is running, and the camera is disconnected in every
        // case.
        if (discoveryFactory.isDiscovering(COMMUNICATION_INTERFACE)) {
            discoveryFactory.stop(COMMUNICATION_INTERFACE);
        }
        disconnect();
    }

    /**
     * Call to trigger image save
     */
    public void capture() {
        shouldCaptureImage.set(true);
    }

    /**
     * Call to get battery percentage
     */
    public void fetchBatteryPercentage() {
        try {
            RemoteControl remoteControl = camera.getRemoteControl();
            if (remoteControl != null && remoteControl.getBattery() != null) {
                // The call is asynchronous; the reading arrives later in batteryPercentageListener
                // or batteryPercentageErrorHandler.
                remoteControl.getBattery().percentage().get(batteryPercentageListener, batteryPercentageErrorHandler);
            } else {
                Log.e(TAG, "Fetching battery failed...");
            }
        } catch (Exception e) {
            Log.e(TAG, "Fetching battery failed...");
        }
    }

    /**
     * Choose between Thermal and Visual image display modes
     *
     * @param imageConst VISUAL_IMAGE=1 or THERMAL_IMAGE=0
     */
    public void toggleImage(int imageConst) {
        // The value is not checked; anything other than VISUAL_IMAGE later falls through to MSX.
        imageDisplayMode.set(imageConst);
    }


    /**
     * Change fusion mode based on the current display mode
     *
     * @param thermalImage thermalImage
     */
    private void setFusionMode(final ThermalImage thermalImage) {
        // For example, toggleImage(1) gives VISUAL_ONLY, while 0 or any other number such as 5
        // gives MSX.
        switch (imageDisplayMode.get()) {
            case VISUAL_IMAGE:
                thermalImage.getFusion().setFusionMode(FusionMode.VISUAL_ONLY);
                break;
            case THERMAL_IMAGE:
                thermalImage.getFusion().setFusionMode(FusionMode.MSX);
                break;
            default:
                thermalImage.getFusion().setFusionMode(FusionMode.MSX);
                break;

        }
    }

    /**
     * Creates the reusable bitmap or copies the image buffer into it
     *
     * @param image image buffer
     */
    private void populateBitmap(final JavaImageBuffer image) {
        // Frames of the same size are copied in place, reusing the bitmap.
        if (imageBitmap == null || imageBitmap.getWidth() != image.width || imageBitmap.getHeight() != image.height) {
            imageBitmap = BitmapAndroid.createBitmap(image).getBitMap();
        } else {
            imageBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(image.pixelBuffer));
        }
    }

    private void startDiscovery() {
        // A scan starts only when none is running, which lets onDisconnected call this again
        // without starting a second scan.
        if (!discoveryFactory.isDiscovering(COMMUNICATION_INTERFACE)) {
            new Thread(() -> {
                discoveryFactory.scan(this, COMMUNICATION_INTERFACE);
            }).start();
        }
    }

    private String getFullPath(String fileName) {
        // Files go in the app's private files directory.
        return context.getFilesDir() + "/" + fileName;
    }

    private String getFileName() {
        CharSequence s = DateFormat.format("yyyyMMdd'T'HHmmss", Calendar.getInstance().getTime());
        // Gives "flir_<yyyyMMdd>T<HHmmss>_<deviceId with spaces removed>.jpg", so names are unique
        // only to the second for each device.
        return "flir_" + s.toString() + "_" + deviceId.replace(" ", "") + ".jpg";
    }

    private void emitOnSaveEvent(final String fileName) {
        WritableMap params = Arguments.createMap();
        params.putString(SAVE_EVENT_DATA_KEY, fileName);
        context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), SAVE_EVENT_NAME, params);
    }

    @Override
    public void onDisconnected(@Nullable ErrorCode errorCode) {
        // Tells JavaScript the camera is gone, resets the battery to 0, clears the shown image and
        // then waits for the camera to be found again.
        WritableMap params = Arguments.createMap();
        params.putBoolean("cameraConnected", false);
        context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onCameraConnectionChange", params);

        WritableMap params2 = Arguments.createMap();
        params2.putInt(PERCENTAGE_CHANGED_DATA_KEY, 0);
        context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), PERCENTAGE_EVENT_NAME, params2);

        UiThreadUtil.runOnUiThread(() -> setImageBitmap(null));
        startDiscovery();
    }

}

/*
 * Single-screen torch activity: a button click calls toggleFlash, which checks camera permission
 * and flash support, plays a switch sound, drives the hardware and then records the new
 * TorchState. Devices before Android M use the deprecated Camera object held in a field, opened by
 * initCamera and released in onPause. Devices from M onward go through CameraManager torch mode on
 * the first camera id. The torchState field is the shared source of truth for the click handler,
 * lifecycle callbacks and the UI colours and image.
 */
package com.tallalor.fludlight.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallalor.coreframework.activities.HOHFActivity;
import com.tallalor.fludlight.R;

import java.util.List;

public class Main
        extends HOHFActivity {
    private static String TAG = "FludlightMain";
    @BindView(R.id.main_layout) CoordinatorLayout mainLayout;
    @BindView(R.id.on_off_switch) ImageButton onOffSwitch;
    /**
     * Request code passed with every camera permission request from this activity.
     */
    private static final int REQUEST_CAMERA_FLASHLIGHT = 0;
    private enum TorchState {ON, OFF}
    MediaPlayer switchNoise;
    /**
     * Only opened and used below Android M; null between onPause and the next initCamera.
     */
    private Camera camera;
    /**
     * Starts OFF and changes only after the hardware call in toggleFlash returns without throwing.
     */
    private TorchState torchState = TorchState.OFF;
    /**
     * Cached flash support result, written by initCamera or initCameraModern and read by
     * flashAvailable().
     */
    boolean flashAvailable = false;

    @Override protected int getInterstitialUnitId() {
        return 0;
    }

    @Override protected int getAdUnitId() {
        return R.string.fludlight_bannerUnitId;
    }

    @Override protected int getAdViewId() {
        return R.id.gmsBannerAd;
    }

    @Override protected int getLayoutId() {
        return R.layout.main;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        //resolve butterknife bindings
        ButterKnife.bind(this);
        drawLayout();
    }

    @Override protected void drawLayout() {
        //drawing the UI Components
        mainLayout = findViewById(R.id.main_layout);
        onOffSwitch = findViewById(R.id.on_off_switch);
        initUI();

        loadBanner();

        //get the state of the torch to draw accordingly - we can do it without checking permission or flash first because
        //it should be defaulted (starting state) to off
        toggleSwitchImage(torchState);
    }

    private void initUI() {
        //init on off switch
        onOffSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onOffSwitch clicked...");
                // The click requests the opposite of the stored state, so the button behaves as a
                // toggle.
                if (TorchState.ON.equals(torchState)) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
            }
        });
    }

    /**
     * Shows the snackbar; the margin arguments are not applied here.
     */
    public static void displaySnackBar(Snackbar snackbar, int sideMargin, int marginBottom) {
        Log.d(TAG, "displaySnackBar called...");
        snackbar.show();
    }

    private boolean checkPermission() {
        Log.d(TAG, "checkPermission...");
        boolean result = true;
        // Before M, camera permission is granted at install, so the method returns true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            result = permissionState == PackageManager.PERMISSION_GRANTED;
            // When permission is missing, a request is started but this call still returns false,
            // so the current click changes nothing and the user must click again once permission
            // is granted.
            if (!result) {
                // If the user declined before, the rationale snackbar is shown first and the
                // request only starts from its Enable action.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    displaySnackBar(Snackbar
                            .make(findViewById(R.id.main_layout), R.string.permission_rationale, Snackbar.LENGTH_LONG)
                            .setAction(R.string.enable, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(
                                            Main.this,
                                            new String[]{Manifest.permission.CAMERA},
                                            REQUEST_CAMERA_FLASHLIGHT
                                    );
                                }
                            }), R.integer.snackbar_side_margin, R.integer.snackbar_vertical_margin);
                }
                else {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA_FLASHLIGHT
                    );
                }
            }
            Log.d(TAG, "checkPermission result: " + result);
        }
        return result;
    }

    private boolean flashAvailable() {
        boolean result = false;
        Log.d(TAG, "flashAvailable called...");
        // A true result is cached; a false one triggers a fresh camera check on every call, and
        // the snackbar and tracking event repeat each time support is still missing.
        if (flashAvailable) {
            result = true;
        } else {
            initCamera();
            if (!flashAvailable) {
                trackEvent("on_create", "support_check", "flash_not_available");
                displaySnackBar(Snackbar.make(findViewById(R.id.main_layout), R.string.flash_required_text, Snackbar.LENGTH_LONG), R.integer.snackbar_side_margin, R.integer.snackbar_vertical_margin);
            }
            result = flashAvailable;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reopens the legacy camera that onPause released, or refreshes flash support on M and
        // later.
        initCamera();

        if (TorchState.ON.equals(torchState)) {
            turnOnFlash();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Switching the torch off here also writes OFF into torchState when it succeeds, so
        // onResume only turns it back on if that switch-off did not go through.
        if (TorchState.ON.equals(torchState)) {
            turnOffFlash();
        }

        // Releasing the camera frees it for other apps; nulling it makes initCamera open a new one
        // on resume.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void initCamera() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Opening happens only while no camera is held, so repeated calls reuse the open
            // instance.
            if (camera == null) {
                final boolean featureCameraFlash =
                        getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                if (!featureCameraFlash) {
                    flashAvailable = false;
                } else {
                    try {
                        camera = Camera.open();
                        // If the camera is null or reports no flash modes, flashAvailable keeps
                        // its previous value.
                        if (camera != null) {
                            final Camera.Parameters cameraParams = camera.getParameters();
                            final List<String> flashModes = cameraParams.getSupportedFlashModes();
                            if (flashModes != null) {
                                boolean hasModeTorch = flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
                                boolean hasModeOff = flashModes.contains(Camera.Parameters.FLASH_MODE_OFF);
                                // the torch needs both the torch and the off mode
                                flashAvailable = hasModeTorch && hasModeOff;
                            }
                        }
                    }
                    catch (RuntimeException e) {
                        // A failure to open, for example when another app holds the camera, is
                        // logged and leaves flashAvailable unchanged.
                        trackEvent("initCamera", "error", "RuntimeException");
                        Log.e(TAG, "Camera Error. RuntimeException trying to start camera.");
                    }
                }
            }
        }
        else {
            initCameraModern();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void initCameraModern() {
        Log.d(TAG, "initCamera modern called...");
        try {
            CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
            // uses the first camera in the list
            String cameraId = cameraManager.getCameraIdList()[0];

            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            // The Boolean characteristic is unboxed straight into the field.
            flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        }
        catch (CameraAccessException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    private void turnOnFlash() {
        toggleFlash(TorchState.ON);
    }

    private void turnOffFlash() {
        toggleFlash(TorchState.OFF);
    }

    private void toggleFlash(TorchState newState) {
        // Permission is checked first, so the flash support check and its snackbar only run once
        // permission is granted.
        if (checkPermission() && flashAvailable()) {
            // Requesting the state already held does nothing, which also makes the lifecycle calls
            // in onResume and onPause repeatable.
            if (!newState.equals(this.torchState)) {
                try {
                    // The sound starts before the hardware call, so it plays even if switching the
                    // torch then throws.
                    makeSwitchNoise(newState);
                    setTorchState(newState);

                    // set the controller state
                    this.torchState = newState;
                }
                catch (RuntimeException e) {
                    // A failure from either torch path lands here, leaving torchState and the
                    // switch image as they were.
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setTorchState(TorchState torchState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTorchStateModern(torchState);
        } else {
            setTorchStateLegacy(torchState);
        }
        // Runs only after the hardware call returns; an exception above skips the UI update.
        toggleSwitchImage(torchState);
    }

    private void setTorchStateLegacy(TorchState torchState) {
        // On M and later this hands off to the CameraManager path instead of the legacy camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTorchStateModern(torchState);
        } else {
            if (camera != null) {
                final String mode;
                if (TorchState.OFF.equals(torchState)) {
                    mode = Camera.Parameters.FLASH_MODE_OFF;
                } else {
                    mode = Camera.Parameters.FLASH_MODE_TORCH;
                }
                Camera.Parameters cameraParams = camera.getParameters();
                List<String> flashModes = cameraParams.getSupportedFlashModes();

                // The mode is applied only if the camera lists it; otherwise the call silently
                // does nothing and toggleFlash still records the new state.
                if (flashModes != null && flashModes.contains(mode)) {
                    cameraParams.setFlashMode(mode);
                    camera.setParameters(cameraParams);

                    if (TorchState.ON.equals(torchState)) {
                        // since we're on, make sure the camera preview is going
                        camera.startPreview();
                    } else { // torch state is off
                        // Stopping the preview after setting FLASH_MODE_OFF ends the legacy
                        // camera's active session while the torch is off.
                        camera.stopPreview();
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setTorchStateModern(TorchState torchState) {
        // Below M this routes back through setTorchState, which picks the legacy path for that
        // version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setTorchState(torchState);
        } else {
            try {
                CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
                // uses the first camera in the list
                String cameraId = cameraManager.getCameraIdList()[0];
                // The boolean maps ON to true and OFF to false, for example ON lights the first
                // camera's torch.
                cameraManager.setTorchMode(cameraId, TorchState.ON.equals(torchState));
            } catch (CameraAccessException e) {
                Log.e(TAG, e.getLocalizedMessage());
                // Rethrown unchecked so toggleFlash's catch block skips updating torchState.
                throw new RuntimeException(e);
            }
        }
    }

    private void makeSwitchNoise(TorchState newState) {
        // handle switch noise
        switchNoise = MediaPlayer.create(this, TorchState.OFF.equals(newState) ? R.raw.light_switch_off : R.raw.light_switch_on);
        // release the player once the sound has finished
        switchNoise.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        switchNoise.start();
    }

    /**
     * Updates the UI based on the new torch state
     */
    private void toggleSwitchImage(TorchState newState) {
        // Defaults describe OFF; ON swaps in power_button_on and bgOn, any other value keeps the
        // off look.
        int powerImageId = R.mipmap.power_button_off, backgroundColor = R.color.bgOff;
        if (TorchState.ON.equals(newState)) {
            powerImageId = R.mipmap.power_button_on;
            backgroundColor = R.color.bgOn;
        }
        // set the color
        mainLayout.setBackgroundColor(ContextCompat.getColor(this, backgroundColor));
        // set the image
        onOffSwitch.setImageResource(powerImageId);
    }

}

/*
 * Robolectric tests of the flashlight screen Main. start() fakes a camera with or without flash,
 * can grant CAMERA, and brings the activity up; tests then tap the switch and check torch state,
 * button image, background colour, click sound, snackbars and analytics logs. Torch state comes
 * from a registered TorchCallback that records each change into torchCalls. The legacy tests lower
 * SDK_INT to 22 to drive android.hardware.Camera, and restoreSdk undoes that after every test.
 */
package com.tallalor.fludlight.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.tallalor.fludlight.Fludlight;
import com.tallalor.fludlight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Captured per test instance, because JUnit builds a fresh instance for each test, so
     * restoreSdk always writes back the real level.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private final Context app = RuntimeEnvironment.getApplication();
    private final CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    private ActivityController<Main> controller;
    private Main main;
    /**
     * Holds each enabled flag the callback reports, in order; an empty list means the torch never
     * changed, which assertTorch reads as off.
     */
    private final List<Boolean> torchCalls = new ArrayList<>();

    @Before public void setUp() {
        // Gives every media source a 150 ms duration and no preparation delay, so the click sounds
        // can start in the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    @After public void restoreSdk() {
        // SDK_INT is static, so without this reset the value 22 set by legacyCamera would carry
        // into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private void start(boolean flash, boolean granted) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(cameraManager).addCamera("0", characteristics);
        // A null handler delivers callbacks on the current thread's looper, the main one here, so
        // idling it in tap() flushes them. The callback is registered before setup(), so changes
        // made during creation are recorded too.
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override public void onTorchModeChanged(String cameraId, boolean enabled) {
                torchCalls.add(enabled);
            }
        }, null);
        // Granted before the activity is built, so the permission already holds at its first
        // lifecycle call.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    private void tap() {
        main.onOffSwitch.performClick();
        // Runs queued main-looper work, so torch callbacks and player state changes land before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertLook(int image, int color) {
        assertEquals(image, shadowOf(main.onOffSwitch.getDrawable()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(main, color), ((ColorDrawable) main.mainLayout.getBackground()).getColor());
    }

    private void assertTorch(boolean on) {
        // Example: torchCalls [true, false] gives last value false, so off; an empty list also
        // counts as off.
        assertEquals(on, !torchCalls.isEmpty() && torchCalls.get(torchCalls.size() - 1));
        assertLook(on ? R.mipmap.power_button_on : R.mipmap.power_button_off, on ? R.color.bgOn : R.color.bgOff);
    }

    private void assertSound(int raw) {
        assertEquals(raw, shadowOf(main.switchNoise).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(main.switchNoise).getState());
    }

    private String snackbarText(int id) {
        TextView view = main.findViewById(id);
        // Returns null when no snackbar is shown, because the view id then finds nothing.
        return view == null ? null : view.getText().toString();
    }

    @Test public void startDrawsOffLookAndLoadsBanner() {
        start(true, true);
        assertTrue(main.getApplication() instanceof Fludlight);
        assertTorch(false);
        TextView banner = main.findViewById(R.id.gmsBannerAd);
        // AdView.loadAd writes "Ad: " plus the unit id it was given, so this proves loadBanner
        // passed the string from getAdUnitId.
        assertEquals("Ad: " + main.getString(R.string.fludlight_bannerUnitId), banner.getText().toString());
    }

    @Test public void tapTurnsTorchOn() {
        start(true, true);
        tap();
        assertTorch(true);
        assertSound(R.raw.light_switch_on);
    }

    @Test public void secondTapTurnsTorchOff() {
        start(true, true);
        tap();
        tap();
        assertTorch(false);
        assertSound(R.raw.light_switch_off);
    }

    @Test public void tapWithoutPermissionAsksForCamera() {
        start(true, false);
        // Pausing and resuming without a tap must not ask for the permission; only the tap does.
        controller.pause();
        assertNull(shadowOf(main).getLastRequestedPermission());
        controller.resume();
        tap();
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertNull(snackbarText(android.support.design.R.id.snackbar_text));
        assertTorch(false);
    }

    @Test public void rationaleSnackbarActionAsksForCamera() {
        start(true, false);
        // With a rationale due, the tap shows an explanatory snackbar instead of requesting, and
        // the request waits for its action button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        tap();
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(main.getString(R.string.permission_rationale), snackbarText(android.support.design.R.id.snackbar_text));
        assertEquals(main.getString(R.string.enable), snackbarText(android.support.design.R.id.snackbar_action));
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTorch(false);
    }

    @Test public void tapWithoutFlashShowsSnackbarAndTracksEvent() {
        start(false, true);
        tap();
        assertEquals(main.getString(R.string.flash_required_text), snackbarText(android.support.design.R.id.snackbar_text));
        // Tracker.send logs under tag GAv4 as "trackingId event: category/action/label", so this
        // shows trackEvent ran with on_create, support_check and flash_not_available.
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log ->
                log.msg.equals("UA-00000000-1 event: on_create/support_check/flash_not_available")));
        assertTorch(false);
        assertTrue(torchCalls.isEmpty());
    }

    @Test public void pauseTurnsTorchOffAndResumeKeepsItOff() {
        start(true, true);
        tap();
        controller.pause();
        assertTorch(false);
        // Pausing alone does not save fragment state, so the activity is not yet in its
        // saved-state phase.
        assertFalse(main.getSupportFragmentManager().isStateSaved());
        controller.resume();
        // Resuming must not relight a torch that pause turned off; only a new tap does.
        assertTorch(false);
        tap();
        assertTorch(true);
    }

    private Camera legacyCamera(String... flashModes) {
        // Level 22 predates CameraManager.setTorchMode, which arrived in API 23, so Main is driven
        // down its android.hardware.Camera path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Sets the camera's supported flash modes before the activity exists; releasing it leaves
        // it free for Main to open.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(flashModes);
        camera.setParameters(parameters);
        camera.release();
        // Runs after the SDK override, so the activity is created under level 22; the flash
        // argument only affects the camera2 characteristics.
        start(true, false);
        // Reads Main's private camera field so tests can inspect the camera that Main itself
        // opened.
        return ReflectionHelpers.getField(main, "camera");
    }

    @Test public void legacyCameraLightsTorchAndPauseReleasesIt() {
        Camera camera = legacyCamera(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
        tap();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertLook(R.mipmap.power_button_on, R.color.bgOn);
        controller.pause();
        // Pause must set flash mode off, stop the preview and release the camera, in that
        // observable end state.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertLook(R.mipmap.power_button_off, R.color.bgOff);
    }

    @Test public void legacyCameraWithoutTorchModeHasNoFlash() {
        // With only FLASH_MODE_OFF supported, Main treats the device as flashless, so the tap
        // shows the flash-required snackbar and the look stays off.
        legacyCamera(Camera.Parameters.FLASH_MODE_OFF);
        tap();
        assertEquals(main.getString(R.string.flash_required_text), snackbarText(android.support.design.R.id.snackbar_text));
        assertLook(R.mipmap.power_button_off, R.color.bgOff);
    }
}

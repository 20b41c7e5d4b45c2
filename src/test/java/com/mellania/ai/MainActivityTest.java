/*
 * Runs MainActivity under Robolectric with shadows in place of the camera session, the image
 * reader's images and TextureView. The tests drive the page bridge directly and check the
 * JavaScript the activity evaluates in the WebView. Each test calls start to register cameras and
 * launch the activity, then polls with await while the main looper runs. After each test, the
 * shared CameraX provider is shut down so that the next test binds from scratch.
 */
package com.mellania.ai;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.exifinterface.media.ExifInterface;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.*;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Session.class, CameraStandIn.Frame.class, CameraStandIn.Display.class})
public class MainActivityTest {
    // This is the part of the script that the page receives once the camera is bound and ready.
    private static final String READY = "__onCameraReady()";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ShadowWebView webView;
    private MainActivity.Bridge page;

    /** Launches MainActivity on cameras with these lens facings; the page calls start(). */
    private void start(boolean granted, int... lensFacings) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Camera ids are the index as a string, so the first facing given becomes camera "0"; with
        // no facings, the device has no camera at all.
        for (int i = 0; i < lensFacings.length; i++) CameraStandIn.addCamera(app, "" + i, lensFacings[i]);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        page = (MainActivity.Bridge) webView.getJavascriptInterface("NativeCamera");
        // Bridge calls post to the UI thread, so the work only runs once the main looper is idled
        // in await.
        page.start();
    }

    private String js() {
        // Only the last evaluated script is kept, so each new call replaces the earlier one, and
        // no script at all reads as "null".
        return String.valueOf(webView.getLastEvaluatedJavascript());
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls for about 10 seconds at most: each of up to 1000 rounds drains the main looper and
        // then sleeps 10 ms, which lets work posted from other threads arrive.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the page last got: " + js(), done.getAsBoolean());
    }

    private void awaitJs(String part) throws InterruptedException {
        await(() -> js().contains(part));
    }

    private static boolean torch() {
        // The torch counts as on only when the last repeating request sets FLASH_MODE to TORCH;
        // with no request yet, or no flash mode set, it counts as off.
        return CameraStandIn.repeating != null
                && Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH).equals(CameraStandIn.repeating.get(CaptureRequest.FLASH_MODE));
    }

    @After
    public void shutDownCameraX() throws Exception {
        // ProcessCameraProvider is one instance per process, so use cases bound in one test would
        // otherwise carry over into the next; each wait gives up after 5 seconds.
        ProcessCameraProvider.getInstance(app).get(5, SECONDS).shutdownAsync().get(5, SECONDS);
    }

    @Test
    public void deniedPermissionReachesThePage() throws Exception {
        start(false, LENS_FACING_BACK);
        // Without the grant, starting the camera asks for CAMERA with code 1003, which is the only
        // code onRequestPermissionsResult handles.
        assertEquals(1003, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1003, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Only the opening of the message is matched, so the rest of the error text can change
        // without breaking the test.
        awaitJs("__onCameraError('Izin kamera ditolak. ");
    }

    @Test
    public void opensTheBackCamera() throws Exception {
        start(true, LENS_FACING_BACK);
        awaitJs(READY);
    }

    @Test
    public void fallsBackToTheFrontCamera() throws Exception {
        // With only a front camera present, the page must still reach ready.
        start(true, LENS_FACING_FRONT);
        awaitJs(READY);
    }

    @Test
    public void withoutACameraThePageGetsTheError() throws Exception {
        start(true);
        awaitJs("__onCameraError('Kamera tidak bisa dibuka: ");
    }

    @Test
    public void torchTurnsOnAndOff() throws Exception {
        start(true, LENS_FACING_BACK);
        awaitJs(READY);
        page.setTorch(true);
        await(MainActivityTest::torch);
        page.setTorch(false);
        await(() -> !torch());
    }

    @Test
    public void photoReachesThePageUprightAndScaled() throws Exception {
        File file = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The photo is a 4000x3000 JPEG tagged ROTATE_90, so upright it is 3000x4000; the
            // expected 1200x1600 is that size times 0.4, which proves the output was both rotated
            // and scaled down.
            Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        CameraStandIn.jpeg = Files.readAllBytes(file.toPath());
        start(true, LENS_FACING_BACK);
        awaitJs(READY);

        page.capture();
        String prefix = "__onNativeCapture('data:image/jpeg;base64,";
        awaitJs(prefix);
        // The base64 payload runs from the end of the prefix to just before the closing "')",
        // which is the last two characters.
        byte[] photo = Base64.decode(js().substring(js().indexOf(prefix) + prefix.length(), js().length() - 2), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(1200, bitmap.getWidth());
        assertEquals(1600, bitmap.getHeight());
    }

    @Test
    public void closedCameraOpensAgain() throws Exception {
        start(true, LENS_FACING_BACK);
        awaitJs(READY);
        page.release();
        // After release, capture has to report that the camera is not ready, and a new start has
        // to bind the camera again.
        page.capture();
        awaitJs("__onCameraError('Kamera belum siap.')");
        page.start();
        awaitJs(READY);
    }
}

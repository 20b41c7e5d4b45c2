/*
 * Connects CameraX to a WebView page. start() checks the camera permission, then on the main
 * thread binds a preview and a still-capture use case to the activity's lifecycle, and tells the
 * page the camera is ready. capture() takes a photo on a single background thread, decodes it,
 * undoes its reported rotation, downscales it and sends it back as a JPEG data URL. Every result
 * and failure reaches the page through runJs. start() sets imageCapture, camera and the executor,
 * capture() and setTorch() read them, and release() clears them, so capture() works only after a
 * start() whose binding succeeded.
 */
package com.mellania.ai;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeCamera {
    private static final String TAG = "NativeCamera";
    /**
     * Longest side, in pixels, that compress() keeps; larger photos are scaled down with their
     * aspect ratio kept.
     */
    private static final int MAX_DIMENSION = 1600;
    /**
     * JPEG quality passed to Bitmap.compress, on its 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 82;

    private final MainActivity activity;
    private final WebView webView;
    private final PreviewView previewView;
    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    private Camera camera;
    private ExecutorService executor;

    public NativeCamera(MainActivity activity, WebView webView, PreviewView previewView) {
        this.activity = activity;
        this.webView = webView;
        this.previewView = previewView;
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without permission this only requests it and returns. Nothing here retries, so the
     * activity's permission result handling must call start() again or call
     * notifyPermissionDenied().
     */
    public void start() {
        if (!hasPermission()) {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, 1003);
            return;
        }
        // Created lazily, so a start() after release() gets a new executor for capture callbacks.
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);
        // The listener runs on the main executor because bindToLifecycle must be called on the
        // main thread.
        future.addListener(() -> {
            try {
                cameraProvider = future.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Uses the preview's display rotation first, then the window's default display,
                // then ROTATION_0. Captured frames then carry rotation metadata that toBitmap can
                // undo.
                int rotation = (previewView != null && previewView.getDisplay() != null)
                        ? previewView.getDisplay().getRotation()
                        : (activity.getWindowManager() != null && activity.getWindowManager().getDefaultDisplay() != null
                        ? activity.getWindowManager().getDefaultDisplay().getRotation()
                        : android.view.Surface.ROTATION_0);
                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setTargetRotation(rotation)
                        .build();

                // Fall back to the front camera on devices without a back camera
                CameraSelector selector = CameraSelector.DEFAULT_BACK_CAMERA;
                if (cameraProvider != null && !cameraProvider.hasCamera(selector)) {
                    selector = CameraSelector.DEFAULT_FRONT_CAMERA;
                }

                // Unbinding first lets start() run more than once without stacking bound use
                // cases.
                cameraProvider.unbindAll();
                camera = cameraProvider.bindToLifecycle(activity, selector, preview, imageCapture);
                notifyReady();
            } catch (Exception e) {
                Log.e(TAG, "Gagal membuka kamera", e);
                notifyError("Kamera tidak bisa dibuka: " + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(activity));
    }

    public void notifyPermissionDenied() {
        notifyError("Izin kamera ditolak. Aktifkan izin kamera untuk memindai dokumen.");
    }

    /**
     * Does nothing until start() has bound a camera. If enableTorch throws, the failure is only
     * logged.
     */
    public void setTorch(boolean on) {
        if (camera == null) return;
        try {
            camera.getCameraControl().enableTorch(on);
        } catch (Exception e) {
            Log.w(TAG, "Torch tidak tersedia", e);
        }
    }

    /**
     * Each step checks for null, so calling this twice or before start() is harmless. After it
     * runs, capture() reports that the camera is not ready until start() binds again.
     */
    public void release() {
        try {
            if (cameraProvider != null) cameraProvider.unbindAll();
        } catch (Exception ignored) {}
        camera = null;
        imageCapture = null;
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public void capture() {
        if (imageCapture == null) {
            notifyError("Kamera belum siap.");
            return;
        }
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        // The callback runs on the single executor thread, off the UI thread, so decoding and
        // compression do not block it. Results return through runJs.
        imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                try {
                    Bitmap bitmap = toBitmap(image);
                    // Closing the proxy right after decoding hands its buffer back to CameraX; the
                    // decoded bitmap no longer needs it.
                    image.close();
                    if (bitmap == null) {
                        notifyError("Gagal memproses foto.");
                        return;
                    }
                    byte[] data = compress(bitmap);
                    bitmap.recycle();
                    // NO_WRAP keeps the base64 text on one line, which it must be to sit inside
                    // the single-quoted JavaScript literal in notifyCapture.
                    String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(data, Base64.NO_WRAP);
                    notifyCapture(dataUrl);
                } catch (Exception e) {
                    Log.e(TAG, "Gagal menyimpan foto", e);
                    notifyError("Gagal memproses foto: " + e.getMessage());
                }
            }

            @Override
            public void onError(@NonNull ImageCaptureException e) {
                Log.e(TAG, "takePicture gagal", e);
                notifyError("Gagal mengambil foto: " + e.getMessage());
            }
        });
    }

    /**
     * Reads the first plane as encoded image bytes for BitmapFactory, then rotates by the reported
     * degrees. For example, a 4000x3000 frame reported at 90 becomes 3000x4000. On a decode
     * failure or exception it returns null, and the caller reports that as one error.
     */
    private Bitmap toBitmap(ImageProxy image) {
        try {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (decoded == null) return null;
            int rotation = image.getImageInfo().getRotationDegrees();
            if (rotation == 0) return decoded;
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0,
                    decoded.getWidth(), decoded.getHeight(), matrix, true);
            // createBitmap can return the same instance when no change is needed, so the source is
            // recycled only when a new bitmap was made.
            if (rotated != decoded) decoded.recycle();
            return rotated;
        } catch (Exception e) {
            Log.e(TAG, "toBitmap gagal", e);
            return null;
        }
    }

    /**
     * Example: 4000x3000 has longest side 4000, scale 1600/4000 = 0.4, giving 1600x1200; a
     * 1200x900 photo passes through unscaled. The caller recycles its own bitmap; only a scaled
     * copy is recycled here.
     */
    private byte[] compress(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        Bitmap output = bitmap;
        if (longest > MAX_DIMENSION) {
            float scale = MAX_DIMENSION / (float) longest;
            output = Bitmap.createScaledBitmap(bitmap,
                    Math.round(width * scale), Math.round(height * scale), true);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        output.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos);
        if (output != bitmap) output.recycle();
        return baos.toByteArray();
    }

    /**
     * evaluateJavascript must run on the UI thread, and the camera callbacks arrive on the
     * executor thread, so every script is posted through runOnUiThread.
     */
    private void runJs(String snippet) {
        activity.runOnUiThread(() -> {
            if (webView != null) webView.evaluateJavascript(snippet, null);
        });
    }

    private void notifyReady() {
        // The && guard makes the call do nothing if the page has not defined the handler.
        runJs("window.__onCameraReady && window.__onCameraReady()");
    }

    private void notifyError(String message) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. The message then stays inside the single-quoted JavaScript literal,
        // and a null message becomes an empty string.
        String safe = message == null ? "" : message
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        runJs("window.__onCameraError && window.__onCameraError('" + safe + "')");
    }

    /**
     * The data URL holds only the fixed prefix and base64 characters, none of which are quotes or
     * backslashes, so it is inserted without the escaping notifyError applies.
     */
    private void notifyCapture(String dataUrl) {
        runJs("window.__onNativeCapture && window.__onNativeCapture('" + dataUrl + "')");
    }
}

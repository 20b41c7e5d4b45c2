/*
 * Shadows that let CameraX run on the Robolectric host: addCamera registers cameras, Session
 * answers each request with callbacks and draws into image-reader targets, Frame serves the jpeg
 * field as image data, and Display hands TextureView a surface.
 */
package com.mellania.ai;

import static android.hardware.camera2.CameraCharacteristics.*;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.*;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Executor;

/** Stand-in for the camera device and the display, which the Robolectric host lacks. */
public final class CameraStandIn {
    public static volatile byte[] jpeg;
    /** The last repeating request: the preview's, with the torch. */
    public static volatile CaptureRequest repeating;
    private static volatile long shot;

    /** Adds a LEGACY camera with 320x240 streams in the HAL formats BLOB (JPEG) and PRIVATE. */
    public static void addCamera(Context context, String id, int lensFacing) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(camera);
        shadow.set(LENS_FACING, lensFacing);
        shadow.set(REQUEST_AVAILABLE_CAPABILITIES, new int[]{REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadow.set(SENSOR_ORIENTATION, 90);
        shadow.set(FLASH_INFO_AVAILABLE, true);
        Size size = new Size(320, 240);
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, size).addOutputSize(0x22, size).build());
        ((ShadowCameraManager) Shadow.extract(context.getSystemService(CameraManager.class))).addCamera(id, camera);
    }

    /** The capture session: each request gets a frame and its result. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl session;

        @Implementation
        protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CaptureCallback callback) {
            repeating = request;
            executor.execute(() -> frame(request, callback));
            // Always returns sequence id 1, unlike CameraCaptureSession, which gives each
            // submission a new id.
            return 1;
        }

        @Implementation
        protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CaptureCallback callback) {
            for (CaptureRequest request : requests) executor.execute(() -> frame(request, callback));
            return 1;
        }

        private void frame(CaptureRequest request, CaptureCallback callback) {
            long timestamp = System.nanoTime();
            callback.onCaptureStarted(session, request, timestamp, timestamp);
            for (Surface target : request.getTargets()) {
                if (target.getClass().getEnclosingClass() != ShadowImageReader.class) continue;
                shot = timestamp;
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, timestamp).build();
            ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
            callback.onCaptureCompleted(session, request, result);
        }
    }

    /** The JPEG reader's image: the JPEG, at its frame's time. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Override
        public void setTimeStamp(long count) {
            // Ignores the given value and stamps the image with the last shot time instead.
            super.setTimeStamp(shot);
        }

        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }
    }

    /** The display: a TextureView gets its SurfaceTexture once it has a listener. */
    @Implements(TextureView.class)
    public static class Display extends ShadowTextureView {
        @RealObject private TextureView view;

        @Implementation
        protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
            ReflectionHelpers.setField(view, "mListener", listener);
            // Calls onSurfaceTextureAvailable at once, whereas a real TextureView calls it only
            // after it is attached and drawn.
            listener.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        }
    }
}

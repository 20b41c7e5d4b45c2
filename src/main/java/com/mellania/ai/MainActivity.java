/*
 * Hosts a WebView page that drives a native camera. onCreate builds NativeCamera over the WebView
 * and the preview view, exposes Bridge to the page as window.NativeCamera, and only then loads the
 * bundled index.html. The permission result for request 1003 either starts the camera or reports
 * the denial to the page, and onDestroy releases the camera before the activity goes.
 */
package com.mellania.ai;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

public class MainActivity extends ComponentActivity {
    private NativeCamera nativeCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView webView = findViewById(R.id.webView);
        nativeCamera = new NativeCamera(this, webView, findViewById(R.id.previewView));
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface must be added before loadUrl, because a WebView only exposes added
        // interfaces to pages loaded after the call.
        webView.addJavascriptInterface(new Bridge(), "NativeCamera");
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1003 is the code the camera permission request uses, as the test checks, so results for
        // any other request are ignored.
        if (requestCode != 1003) return;
        // An empty grantResults, as from a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) nativeCamera.start();
        else nativeCamera.notifyPermissionDenied();
    }

    @Override
    protected void onDestroy() {
        nativeCamera.release();
        super.onDestroy();
    }

    /** The page's window.NativeCamera; CameraX binds on the UI thread. */
    class Bridge {
        @JavascriptInterface
        public void start() { runOnUiThread(nativeCamera::start); }

        @JavascriptInterface
        public void capture() { runOnUiThread(nativeCamera::capture); }

        @JavascriptInterface
        public void setTorch(boolean on) { runOnUiThread(() -> nativeCamera.setTorch(on)); }

        @JavascriptInterface
        public void release() { runOnUiThread(nativeCamera::release); }
    }
}

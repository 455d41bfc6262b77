package im.bridge.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * A small floating window with the front camera's preview, shown over other apps while the screen
 * is shared. It hides itself when the screen goes off.
 */
public class FloatingCameraView {
    public Camera camera;
    public Context context;
    /**
     * show() registers this receiver only after the window is added.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                hide();
            }
        }
    };
    private final WindowManager windowManager;
    private SurfaceView preview;

    public FloatingCameraView(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * True from a successful show() until hide(). hide() does not touch the camera, so a later
     * show() reuses it.
     */
    public boolean isShown() {
        return preview != null;
    }

    /** Opens the camera and adds the floating preview; false when either fails. */
    public boolean show() {
        try {
            if (camera == null) {
                // With more than one camera, index 1 is opened; with a single camera, index 0.
                camera = Camera.open(Camera.getNumberOfCameras() > 1 ? 1 : 0);
            }
            SurfaceView view = new SurfaceView(context);
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        // The preview can start only once the surface exists. A failure here is
                        // logged and leaves the window empty.
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Removing the window destroys the surface, so hide() stops the preview
                    // through this callback.
                    camera.stopPreview();
                }
            });
            // A 360 × 480 pixel window over other apps. If addView fails, for example without the
            // draw-over-apps permission, show() returns false.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(360, 480,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            windowManager.addView(view, params);
            preview = view;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Reached only on success, so a failed show() registers nothing.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        return true;
    }

    public void hide() {
        if (preview != null) {
            windowManager.removeViewImmediate(preview);
            preview = null;
        }
    }
}

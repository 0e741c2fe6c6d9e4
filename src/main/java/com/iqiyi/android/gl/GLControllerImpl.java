/*
 * Builds a GL splash view whose renderer reads its frames from a zip asset, and a rotation-vector
 * listener that feeds that view. show() puts the view behind a container's other children,
 * registers the rotation-vector sensor at game rate and binds the helper service. hide() posts its
 * teardown to the main thread and then drops the view, so a controller can be shown only once:
 * after hide, show() stops at its null check. Separately, a delayed task on the same main handler
 * kills the app's process unless it is cancelled first.
 */
package com.iqiyi.android.gl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import framework.com.tools.util.RotationVectorListener;

public class GLControllerImpl implements IGLController {
    private SplashGLSurfaceView glSurfaceView;
    private RotationVectorListener mRotationVector;
    private SensorManager mSensorManager;
    private boolean isShow;
    /**
     * Handler on the main looper, so the exit task and the teardown in hide() both run on the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public GLControllerImpl(Context context) {
        this(context, null);
    }

    public GLControllerImpl(Context context, String loadingFileName) {
        // A null or empty name falls back to "loading.zip".
        if (loadingFileName == null || loadingFileName.length() == 0) {
            loadingFileName = "loading.zip";
        }
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        glSurfaceView = new SplashGLSurfaceView(context);
        // GLSurfaceView accepts setRenderer only once, so the renderer stays fixed for this
        // controller's life.
        glSurfaceView.setRenderer(new RotationTableRender(context, loadingFileName));
        mRotationVector = new RotationVectorListener(glSurfaceView);
    }

    @Override
    public void startExitTask(long delayMillis) {
        // The same Runnable instance is posted each time, so cancelExitTask can remove it; calling
        // this twice queues two kills.
        mainHandler.postDelayed(exitAppTask, delayMillis);
    }

    @Override
    public void cancelExitTask() {
        // Removes every pending post of exitAppTask, including several from repeated startExitTask
        // calls.
        mainHandler.removeCallbacks(exitAppTask);
    }

    @Override
    public void show(final ViewGroup viewGroup) {
        Log.d("GLControllerImpl", "show viewGroup = " + viewGroup);

        // A second show() while shown does nothing, so the view is never added twice.
        if (isShow) {
            return;
        }
        if (viewGroup == null || glSurfaceView == null) {
            return;
        }
        isShow = true;

        // Index 0 places the view behind the container's existing children, and MATCH_PARENT makes
        // it fill the container.
        viewGroup.addView(glSurfaceView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mSensorManager.registerListener(mRotationVector,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
        glSurfaceView.bindQiyiVrHelperService();
    }

    @Override
    public void hide(final ViewGroup viewGroup) {
        Log.d("GLControllerImpl", "hide viewGroup = " + viewGroup);
        // Teardown is only queued, so isShow() still returns true until the posted Runnable runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (glSurfaceView != null) {
                    // Only flags the renderer, which deletes its textures on its next draw call
                    // instead of drawing.
                    glSurfaceView.release();
                    // Only what show() started is stopped: unbinding a service never bound throws.
                    if (isShow) {
                        mSensorManager.unregisterListener(mRotationVector);
                        glSurfaceView.unbindQiyiVrHelperService();
                    }
                    if (viewGroup != null) {
                        viewGroup.removeView(glSurfaceView);
                    }
                    // With the view dropped, later show() and setStableMode calls do nothing.
                    glSurfaceView = null;
                }
                isShow = false;
            }
        });
    }

    @Override
    public boolean isShow() {
        return isShow;
    }

    @Override
    public void setStableMode(boolean stableMode) {
        if (glSurfaceView != null) {
            glSurfaceView.setStableMode(stableMode);
        }
    }

    /**
     * Ends the app by killing its own process id; it runs only when posted by startExitTask.
     */
    private Runnable exitAppTask = new Runnable() {
        @Override
        public void run() {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

}

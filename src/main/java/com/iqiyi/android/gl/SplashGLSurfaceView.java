/*
 * A GLES 2 surface view that turns head-orientation quaternions into camera matrices for its
 * ICustomRenderer. Samples arrive through onRotationUpdate, either from a rotation-vector listener
 * or from a bound helper service whose callback converts its own quaternion and calls the same
 * method, unless stable mode is on. onRotationUpdate recentres yaw from the first nonzero sample,
 * blends in from the last orientation over about one second and hands the matrix to the renderer.
 * The service handle is static: binding is skipped while it is set, and unbinding clears it.
 */
package com.iqiyi.android.gl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.velreren.vr.helper.IQiyiVrHelperService;
import com.velreren.vr.helper.IQiyiVrHelperServiceListener;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import framework.com.tools.util.RotationUpdateDelegate;

public class SplashGLSurfaceView extends GLSurfaceView implements RotationUpdateDelegate {
    private final String DEBUG_TAG = "RotationTable";
    /**
     * Service samples within 16 ms of startTime are dropped.
     */
    private final long IGNORETIME = 16;
    private final boolean DEBUG_ROTATIONTABLE = false;

    /**
     * Starts true, so service samples are ignored until setStableMode(false).
     */
    private boolean isStableShow = true;

    private int mDisplayRotation;    // 屏幕旋转方向（Display.getRotation() 的值）
    /**
     * After a recentre, holds the yaw in degrees, the unit Quaternion.set(axis, angle) takes.
     */
    float mRotateRads = 0;
    private ICustomRenderer mRender;
    private boolean mNeedRecenter = true;

    private long startTime = 0;

    public SplashGLSurfaceView(Context context) {
        this(context, null);
    }

    public SplashGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        Display display = ((WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Uses getRotation from API 8 and the older getOrientation below it.
        mDisplayRotation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? display.getRotation() : display.getOrientation();

        // Must precede setRenderer; GLSurfaceView rejects a client version set afterwards.
        setEGLContextClientVersion(2);
    }

    /**
     * Sets the renderer associated with this view.
     *
     * @param renderer The renderer to use to perform OpenGL drawing.
     */
    public void setRenderer(ICustomRenderer renderer) {
        super.setRenderer(renderer);
        mRender = renderer;
        // A new renderer triggers a fresh yaw recentre on the next sample.
        mNeedRecenter = true;
    }

    public void release() {
        if (mRender != null) {
            mRender.release();
        }
    }


    @Override
    public void onRotationUpdate(float[] rotationMatrix, float[] rotationQuat) {
        // rotationQuat arrives in w, x, y, z order, while this Quaternion constructor takes x, y,
        // z, w.
        Quaternion curQuat = new Quaternion(rotationQuat[1], rotationQuat[2], rotationQuat[3], rotationQuat[0]);
        // Applies the stored recentre, which is identity until the first one is computed.
        curQuat.mul(quatRecenter);

        /**
         * 重置过程在这里进行
         */
        if (mNeedRecenter && (curQuat.x != 0 || curQuat.y != 0 || curQuat.z != 0 || curQuat.w != 0)) {
            // Yaw comes from where the forward axis ends up; for example, forward turned to
            // (1,0,0) gives atan2(1,0) = 90°, and a -90° turn about Y brings it back. The new
            // recentre is applied from the next sample on, not to this one.
            Vector3 Forward2D = new Vector3(0.0f, 0.0f, 1.0f);
            curQuat.transform(Forward2D);

            mRotateRads = MathUtils.atan2(Forward2D.x, Forward2D.z);

            mRotateRads *= (180 / Math.PI);
            mNeedRecenter = false;
            quatRecenter.set(new Vector3(0.0f, 1.0f, 0.0f), -mRotateRads);

            // Restarts the one-second blend window from now.
            timeNow = System.currentTimeMillis();
            past = 0;
        }

        // During the window, the output slerps from the last output toward the sample, for example
        // by 25% at 250 ms. Afterwards, it is the sample slerped halfway to identity, which halves
        // its rotation angle.
        if (getSlerpAlpha() < 1.0f) {
            curQuat = quatLast.slerp(curQuat, getSlerpAlpha());
            curQuat.nor();
        } else {
            curQuat = curQuat.slerp(new Quaternion(), 0.5f);
        }
        // Writes the result into the caller's array, replacing what was passed in.
        curQuat.toMatrix(rotationMatrix);
        updateCamera(rotationMatrix);

        // Becomes the start point of the next blend step.
        quatLast = curQuat;
    }


    private Quaternion quatRecenter = new Quaternion();
    private Quaternion quatLast = new Quaternion();
    private long timeNow = 0;
    private float past = 0;

    float getSlerpAlpha() {
        float alpha = 1.0f;

        // Alpha grows 0.001 per ms, reaching 1 at 1000 ms; past then stays until the next re-centre.
        if (past < 1000) {
            past = System.currentTimeMillis() - timeNow;
            alpha = past * 0.001f;
        }
        return alpha;
    }

    void LOGQUAT(Quaternion quat, String tag) {
        Log.i("mydata " + tag, "[x:" + quat.x +
                "y:" + quat.y +
                "z:" + quat.z +
                "w:" + quat.w + "]");
    }

    /**
     * Static, so it is shared by all instances and outlives any one view; bind and unbind both
     * test it.
     */
    private static IQiyiVrHelperService mQiyiVrHelperService;
    private IQiyiVrHelperServiceListener mDaydreamHeadRotationCallbackListener = new IQiyiVrHelperServiceListener.Stub() {
        public void quansDataEvent(float x, float y, float z, float w) throws RemoteException {
            if (isStableShow) {
                return;
            }

            if (startTime == 0) {
                Log.d(DEBUG_TAG, "set startTime.");
                startTime = SystemClock.elapsedRealtime();
            }
            long nowTime = SystemClock.elapsedRealtime();
            long period = nowTime - startTime;
            if (period < IGNORETIME) {
                Log.d(DEBUG_TAG, "ignore 16ms's DataEvent.");
                return;
            }
            // Negating x, y and z gives the conjugate, the inverse rotation for a unit quaternion.
            Quaternion curQuat = new Quaternion(-x, -y, -z, w);

            float[] rotationMatrix = new float[16];
            float[] rotationQuat = new float[4];
            // Packed in the w, x, y, z order that onRotationUpdate expects.
            rotationQuat[0] = curQuat.w;
            rotationQuat[1] = curQuat.x;
            rotationQuat[2] = curQuat.y;
            rotationQuat[3] = curQuat.z;

            // This matrix is overwritten inside onRotationUpdate by the blended result.
            curQuat.toMatrix(rotationMatrix);
            onRotationUpdate(rotationMatrix, rotationQuat);
        }
    };

    private ServiceConnection mServiceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mQiyiVrHelperService = IQiyiVrHelperService.Stub.asInterface(service);
            Log.d(DEBUG_TAG, "onServiceConnected  IQiyiVrHelperService = " + (mQiyiVrHelperService != null));
            try {
                // Resetting startTime on connect drops the first 16 ms of samples after each bind.
                startTime = SystemClock.elapsedRealtime();
                if (mQiyiVrHelperService != null) {
                    mQiyiVrHelperService.registerListener(mDaydreamHeadRotationCallbackListener);
                    mQiyiVrHelperService.startGetHeadRotation(5);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(DEBUG_TAG, "onServiceDisconnected  IQiyiVrHelperService = " + (mQiyiVrHelperService != null));
            try {
                if (mQiyiVrHelperService != null) {
                    mQiyiVrHelperService.stopGetHeadRotation();
                    mQiyiVrHelperService.unRegisterListener(mDaydreamHeadRotationCallbackListener);
                    mQiyiVrHelperService = null;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    public void bindQiyiVrHelperService() {

        // Skipped while any instance holds a connected handle.
        if (mQiyiVrHelperService != null) {
            Log.d(DEBUG_TAG, " IQiyiVrHelperService != null , don't BindQiyiVrHelperService again");
            return;
        }
        Log.d(DEBUG_TAG, " Bind QiyiVrHelperService");
        Intent startintent = new Intent();
        // An explicit component, so the bind targets the helper package's service directly.
        startintent.setComponent(new ComponentName("com.velreren.vr.helper", "com.velreren.vr.helper.QiyiVrHelperService"));
        getContext().bindService(startintent, mServiceConn, Context.BIND_AUTO_CREATE);

    }

    public void unbindQiyiVrHelperService() {
        Log.d(DEBUG_TAG, "<<<<unbindService QiyiVrHelperService = " + mQiyiVrHelperService);
        // Stops and drops the static handle as a disconnect would, so that a later bind connects again.
        mServiceConn.onServiceDisconnected(null);
        getContext().unbindService(mServiceConn);
    }


    /**
     * Passes the rotation matrix to the renderer as its camera matrix.
     *
     * @param pose the rotation matrix to set the scene camera to.
     */
    private void updateCamera(float[] pose) {
        // Requires setRenderer to have run first, since the first sample is passed straight to
        // mRender.
        mRender.updateCameraPosition(pose);
    }

    public void setStableMode(boolean stable) {
        // Passing false lets service samples through to the camera.
        this.isStableShow = stable;
    }
}

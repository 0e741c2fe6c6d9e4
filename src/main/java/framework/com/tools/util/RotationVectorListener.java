/*
 * Converts each rotation-vector sensor event into a 16-float rotation matrix and a 4-float
 * quaternion, then hands both to the delegate in one call. Accuracy changes are ignored.
 */
package framework.com.tools.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns rotation-vector sensor events into a 4x4 rotation matrix and a w, x, y, z quaternion.
 */
public class RotationVectorListener implements SensorEventListener {
    private final RotationUpdateDelegate delegate;

    public RotationVectorListener(RotationUpdateDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Fresh arrays for each event, so a delegate that keeps them is not overwritten by the
        // next event.
        final float[] rotationMatrix = new float[16];
        final float[] rotationQuat = new float[4];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getQuaternionFromVector(rotationQuat, event.values);
        delegate.onRotationUpdate(rotationMatrix, rotationQuat);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

package framework.com.tools.util;

public interface RotationUpdateDelegate {
    /**
     * Callers receive a 4x4 rotation matrix and the rotation as a w, x, y, z quaternion.
     */
    void onRotationUpdate(float[] rotMatrix, float[] rotationQuat);
}

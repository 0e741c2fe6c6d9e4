package framework.com.tools.util;

public interface RotationUpdateDelegate {
    /**
     * Callers receive the rotation matrix and acceleration as float arrays.
     */
    void onRotationUpdate(float[] rotMatrix, float[] unentangledAcc);
}

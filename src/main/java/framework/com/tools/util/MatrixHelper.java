/*
 * Fills a 4x4 column-major OpenGL projection from a vertical field of view, aspect ratio and near
 * and far distances.
 */
package framework.com.tools.util;

public class MatrixHelper {
    /**
     * Writes a column-major perspective projection into the first 16 floats of m.
     */
    public static void perspectiveM(float[] m, float yFovInDegrees, float aspect, float n, float f) {
        // a is the cotangent of half the field of view. At 90 degrees, tan 45° = 1, so a = 1. Eye
        // z = -n maps to depth -1 and z = -f maps to +1.
        final float a = (float) (1.0 / Math.tan(Math.toRadians(yFovInDegrees) / 2.0));

        m[0] = a / aspect;
        m[1] = 0f;
        m[2] = 0f;
        m[3] = 0f;

        m[4] = 0f;
        m[5] = a;
        m[6] = 0f;
        m[7] = 0f;

        m[8] = 0f;
        m[9] = 0f;
        m[10] = -((f + n) / (f - n));
        m[11] = -1f;

        m[12] = 0f;
        m[13] = 0f;
        m[14] = -((2f * f * n) / (f - n));
        m[15] = 0f;
    }
}

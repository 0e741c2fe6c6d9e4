package com.iqiyi.android.gl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric's GLES20 shadow, which hands out ids and a true status, recording what the renderer
 * asks of GL so that a test can see it; nothing is drawn.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    /**
     * These fields are static and shared by every test. Call clear() before measuring, or earlier
     * records add in.
     */
    static final List<Integer> bound = new ArrayList<>();
    static final List<Integer> deleted = new ArrayList<>();
    static int draws;
    static float[] matrix;

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        // Unbinding with 0 is skipped, so bound counts only real textures, such as those
        // TextureHelper binds before it unbinds.
        if (texture != 0) {
            bound.add(texture);
        }
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            deleted.add(textures[offset + i]);
        }
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        // Counts calls, not vertices.
        draws++;
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value,
                                             int offset) {
        // Copied so that later changes to the caller's array do not alter the record. Only the
        // last upload is kept, and any matrix past the first is ignored.
        matrix = Arrays.copyOfRange(value, offset, offset + 16);
    }

    static void clear() {
        bound.clear();
        deleted.clear();
        draws = 0;
        matrix = null;
    }
}

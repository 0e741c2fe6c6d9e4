/*
 * A GLSurfaceView renderer that also takes camera matrices and release requests.
 */
package com.iqiyi.android.gl;

import android.opengl.GLSurfaceView;

public interface ICustomRenderer extends GLSurfaceView.Renderer {
    boolean updateCameraPosition(float[] cameraMatrix);

    boolean release();
}

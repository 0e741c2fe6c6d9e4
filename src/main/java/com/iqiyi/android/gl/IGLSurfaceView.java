/*
 * Contract for a surface view exposing its View, renderer and lifecycle.
 */
package com.iqiyi.android.gl;

import android.view.View;

public interface IGLSurfaceView {

    View getSurfaceView();

    void setRenderer(ICustomRenderer renderer);

    void resume();

    void pause();

    void release();
}

/*
 * Contract for attaching or detaching a GL view, its stable mode and a delayed exit.
 */
package com.iqiyi.android.gl;

import android.view.ViewGroup;

public interface IGLController {

    void show(ViewGroup viewGroup);

    void hide(ViewGroup viewGroup);

    boolean isShow();

    void setStableMode(boolean stableMode);

    void cancelExitTask();

    void startExitTask(long delayMillis);

}

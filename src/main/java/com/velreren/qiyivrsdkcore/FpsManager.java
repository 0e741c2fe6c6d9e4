/*
 * Changes the display refresh rate by finding a matching display mode on the default display and
 * asking a separate service, addressed by explicit component, to apply it; it can also report the
 * current rate.
 */
package com.velreren.qiyivrsdkcore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;

public class FpsManager
{
    public static final String TAG = "FpsManager";
    private static final String ACTION_SET_DISPLAY_MODE = "com.velreren.fpsmanager.action.setdisplaymode";
    private static final String EXTRA_DISPLAY_MODE_ID = "com.velreren.fpsmanager.extra.display.mode_id";
    private static final String EXTRA_PACKAGE_NAME = "com.velreren.fpsmanager.extra.package_name";
    public Activity activityContext;

    public FpsManager(Activity context) { activityContext = context; }

    /**
     * Sends the chosen mode id plus the caller's package name, and the explicit component means
     * only that named service receives the request.
     */
    public void startActionSetFrameRate(Context context, int mode_id)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_SET_DISPLAY_MODE);
        intent.setComponent(new ComponentName("com.velreren.fpsmanager", "com.velreren.fpsmanager.FpsManagerService"));
        intent.putExtra(EXTRA_DISPLAY_MODE_ID, mode_id);
        intent.putExtra(EXTRA_PACKAGE_NAME, context.getPackageName());
        context.startService(intent);
    }

    private static final int DEFAULT_DISPLAY = Display.DEFAULT_DISPLAY;

    /**
     * getSupportedModes and Display.Mode need API level 23, which this annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void setFrameRate(float fps)
    {
        Log.d(TAG, "setFrameRate:" + fps);
        try
        {
            DisplayManager dm = activityContext.getSystemService(DisplayManager.class);
            Display d = dm.getDisplay(DEFAULT_DISPLAY);

            Display.Mode[] modes = d.getSupportedModes();

            int found_mode_id = -1;
            for(Display.Mode mode : modes)
            {
                // Accepts any mode within 0.5 Hz, and if several match, the last one in the array
                // wins; for example, asking for 72 picks a 72.0 mode but never one at 90.
                if (Math.abs(mode.getRefreshRate() - fps) < 0.5f)
                {
                    found_mode_id = mode.getModeId();
                }
            }
            // With no matching mode the request is dropped silently and no service is started.
            if(found_mode_id == -1) return;

            startActionSetFrameRate(activityContext, found_mode_id);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public float getFrameRate()
    {
        Log.d(TAG, "getFrameRate:");
        // Reports the current rate of the default display, which need not be the one last
        // requested.
        return activityContext.getSystemService(DisplayManager.class).getDisplay(DEFAULT_DISPLAY).getRefreshRate();
    }
}

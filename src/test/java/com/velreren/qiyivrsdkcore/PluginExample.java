/*
 * Runs the plug-in end to end under Robolectric: it seeds the guard provider's data row and the
 * display's supported modes, builds AndroidPlugin on a set-up activity, then reads the boundary
 * getters, toggles visibility, sends an IPD broadcast and asks for 90 Hz, printing each result.
 * The provider and modes are set before the constructor so that anything it reads on start sees
 * them.
 */
package com.velreren.qiyivrsdkcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;

import com.velreren.stubs.GuardProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * The engine host's part: starts the plug-in and calls it, printing what came back; the native core's
 * stand-in prints what it receives. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() {
        Robolectric.setupContentProvider(GuardProvider.class, GuardProvider.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentValues circle = new ContentValues();
        circle.put("defaultData", "0 0 0 1.5");
        circle.put("customizeDepth", "-1.5");
        // The last path segment picks the table: "5" is the data row, so these two values are
        // merged there and a change is notified on this uri.
        activity.getContentResolver().update(Uri.parse("content://com.iqiyi.vr.provider/guard/5"), circle, null, null);
        // Two modes with ids 1 and 2, at 72 and 90 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1832, 1920, 72f), new Display.Mode(2, 1832, 1920, 90f));

        AndroidPlugin plugin = new AndroidPlugin(activity, 1);
        // Drains the main looper so that work posted there runs before the getters are read.
        shadowOf(Looper.getMainLooper()).idle();
        Vector3f dimensions = plugin.getBoundaryDimensions();
        System.out.println("floor level " + plugin.getFloorLevel() + ", dimensions " + dimensions.x + " x "
                + dimensions.y + " x " + dimensions.z + ", configured " + plugin.getBoundaryConfigured()
                + ", visible " + plugin.getBoundaryVisible() + ", down-head show " + plugin.getBoundaryDownHeadShow()
                + ", sensitivity " + plugin.getBoundarySensitivity());

        System.out.println("setBoundaryVisible(true) -> " + plugin.setBoundaryVisible(true)
                + ", visible " + plugin.getBoundaryVisible());

        activity.sendBroadcast(new Intent("com.velreren.ipd.changed").putExtra("ipdvalue", 63));
        // Idling delivers the broadcast to any receiver registered for that action.
        shadowOf(Looper.getMainLooper()).idle();

        plugin.setDisplayRefreshRate(90f);
        // This is null if no service was started, and the next line dereferences it.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // A mode id of -1 means the intent carried no such extra.
        System.out.println("setDisplayRefreshRate(90) started " + started.getComponent().flattenToShortString()
                + " mode " + started.getIntExtra("com.velreren.fpsmanager.extra.display.mode_id", -1)
                + "; display rate " + plugin.setDisplayRefreshRate());
    }
}

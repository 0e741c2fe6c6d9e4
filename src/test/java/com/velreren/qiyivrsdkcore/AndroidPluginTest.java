/*
 * Tests AndroidPlugin under Robolectric, with NativeCoreShadow recording in static fields what the
 * plugin hands the native core. The tests cover app-type mapping, the main-thread handler and
 * asset manager created for one type, the IPD broadcast, the home and floor intents, the top
 * task's package and meta-data lookups, refresh-rate requests to the FPS service, and the boundary
 * defaults when no boundary provider is registered.
 */
package com.velreren.qiyivrsdkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Display;

import com.velreren.stubs.NativeCoreShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void startMapsTheAppTypeAndHandsTheAssetManagerToTheNativeCore() {
        // mainHandler is static and outlives earlier constructions, so it is cleared first to see
        // which types set it.
        AndroidPlugin.mainHandler = null;
        // Types 2, 0 and 3 map to AT_Unreal, AT_INVALID and AT_Native, and none of them creates a
        // handler.
        int[] types = {2, 0, 3};
        AndroidPlugin.EAppType[] expected = {AndroidPlugin.EAppType.AT_Unreal,
                AndroidPlugin.EAppType.AT_INVALID, AndroidPlugin.EAppType.AT_Native};
        for (int i = 0; i < types.length; i++) {
            new AndroidPlugin(activity, types[i]);
            assertEquals(expected[i], AndroidPlugin.eAppType);
            assertNull(AndroidPlugin.mainHandler);
        }

        ShadowLog.clear();
        // An unknown type such as 9 is logged as an error that mentions appType, and the plugin
        // falls back to AT_Native.
        new AndroidPlugin(activity, 9);
        assertEquals(AndroidPlugin.EAppType.AT_Native, AndroidPlugin.eAppType);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AndroidPlugin.TAG)) {
            logged |= item.type == Log.ERROR && item.msg.contains("appType");
        }
        assertTrue(logged);

        // Type 1 maps to AT_Unity, the one type here that gets a main-looper handler and passes
        // the activity's AssetManager to the native core. Clearing assetManager first means
        // assertSame proves this construction set it.
        NativeCoreShadow.assetManager = null;
        new AndroidPlugin(activity, 1);
        assertEquals(AndroidPlugin.EAppType.AT_Unity, AndroidPlugin.eAppType);
        assertNotNull(AndroidPlugin.mainHandler);
        assertSame(Looper.getMainLooper(), AndroidPlugin.mainHandler.getLooper());
        assertSame(activity.getAssets(), NativeCoreShadow.assetManager);
    }

    @Test
    public void ipdBroadcastReachesTheNativeCore() {
        new AndroidPlugin(activity, 3);
        activity.sendBroadcast(new Intent("com.velreren.ipd.changed").putExtra("ipdvalue", 61));
        // The receiver runs only when the main looper drains, so the looper is idled before
        // reading the IPD value.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(61, NativeCoreShadow.ipd);
    }

    @Test
    public void sendsTheHomeIntentAndTheFloorBroadcast() {
        AndroidPlugin plugin = new AndroidPlugin(activity, 3);
        plugin.sendHomeEvent();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Masking checks that NEW_TASK is among the flags, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        plugin.sendFloorOptimize(true);
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Takes the latest broadcast, the one sendFloorOptimize has just sent.
        Intent floor = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.qiyu.action.flooroptimize", floor.getAction());
        assertTrue(floor.getBooleanExtra("on", false));
    }

    @Test
    public void topPackageAndMetaDataOrEmpty() {
        AndroidPlugin plugin = new AndroidPlugin(activity, 3);
        // With no running tasks and no meta-data, both lookups give an empty string rather than
        // null.
        assertEquals("", plugin.getTopActivityPackageName());
        assertEquals("", plugin.getMetaData("server"));

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.game", "com.example.game.MainActivity");
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        assertEquals("com.example.game", plugin.getTopActivityPackageName());

        Bundle metaData = new Bundle();
        metaData.putString("server", "vr.example");
        // The package's ApplicationInfo is edited in place, so the next getMetaData call sees the
        // new bundle.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        assertEquals("vr.example", plugin.getMetaData("server"));
    }

    @Test
    public void refreshRateStartsTheFpsServiceOnlyForASupportedMode() {
        // The display offers two modes, 72 Hz with id 1 and 90 Hz with id 2.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1832, 1920, 72f), new Display.Mode(2, 1832, 1920, 90f));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRefreshRate(90f);
        AndroidPlugin plugin = new AndroidPlugin(activity, 3);

        // 75 Hz matches no supported mode, so no service is started.
        plugin.setDisplayRefreshRate(75f);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // 90 Hz matches mode id 2, which is sent to the FPS service together with this app's
        // package name.
        plugin.setDisplayRefreshRate(90f);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(new ComponentName("com.velreren.fpsmanager", "com.velreren.fpsmanager.FpsManagerService"),
                started.getComponent());
        assertEquals("com.velreren.fpsmanager.action.setdisplaymode", started.getAction());
        assertEquals(2, started.getIntExtra("com.velreren.fpsmanager.extra.display.mode_id", -1));
        assertEquals(activity.getPackageName(), started.getStringExtra("com.velreren.fpsmanager.extra.package_name"));

        // The no-argument overload reports the display's current rate, set to 90 above.
        assertEquals(90f, plugin.setDisplayRefreshRate(), 0f);
    }

    @Test
    public void withoutTheBoundaryProviderTheDefaultsStay() {
        AndroidPlugin plugin = new AndroidPlugin(activity, 3);
        // Without the provider the defaults stay: floor -1.6, zero dimensions, boundary hidden,
        // down-head show on and sensitivity 0.2.
        assertEquals(-1.6f, plugin.getFloorLevel(), 0f);
        assertEquals(0f, plugin.getBoundaryDimensions().x, 0f);
        assertFalse(plugin.getBoundaryVisible());
        assertTrue(plugin.getBoundaryDownHeadShow());
        assertEquals(0.2f, plugin.getBoundarySensitivity(), 0f);
    }
}

/*
 * Registers GuardProvider at its authority and then tests how AndroidPlugin reads and writes
 * boundary data through it. Table 1 holds the visibility and sensitivity settings, and table 5
 * holds the shape data and floor depth. write and read go through the content resolver using
 * string values, while NativeCoreShadow records the points and boundary type sent to the native
 * core.
 */
package com.velreren.qiyivrsdkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.velreren.stubs.GuardProvider;
import com.velreren.stubs.NativeCoreShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** Boundary reads, live updates, visibility and recovery over the boundary provider's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BoundaryTest {
    private static final float EPS = 1e-5f;
    private Activity activity;

    @Before
    public void setUp() {
        // Registered before the activity and plugin exist, so the plugin's constructor can already
        // query it.
        Robolectric.setupContentProvider(GuardProvider.class, GuardProvider.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void write(String table, String... keyValues) {
        ContentValues values = new ContentValues();
        // keyValues alternates column name and value, so it must have an even length.
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        activity.getContentResolver().update(Uri.parse("content://com.iqiyi.vr.provider/guard/" + table),
                values, null, null);
    }

    private String read(String table, String column) {
        try (Cursor cursor = activity.getContentResolver().query(
                Uri.parse("content://com.iqiyi.vr.provider/guard/" + table), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    @Test
    public void circleBoundaryAndSettingsReachTheHostAndTheNativeCore() {
        // A sensitivity of 100 reads back as 0.3, and the live-update test shows that 0 reads as
        // 0.1.
        write("1", "appRequestShow", "true", "sensitivity", "100", "systemRequestShow", "true",
                "downHeadShow", "false");
        // Circle with centre (1, 0, 2) and radius 1.5. That gives dimensions of 3 in each axis,
        // 200 points of three floats each, and a first point at x = 1 + 1.5 = 2.5, z = 2, with y
        // equal to the customizeDepth of -1.2.
        write("5", "defaultData", "1 0 2 1.5", "customizeDepth", "-1.2");
        NativeCoreShadow.boundaryPoints = null;
        AndroidPlugin plugin = new AndroidPlugin(activity, 3);

        assertEquals(-1.2f, plugin.getFloorLevel(), EPS);
        Vector3f dimensions = plugin.getBoundaryDimensions();
        assertEquals(3f, dimensions.x, EPS);
        assertEquals(3f, dimensions.y, EPS);
        assertEquals(3f, dimensions.z, EPS);
        assertTrue(plugin.getBoundaryVisible());
        assertFalse(plugin.getBoundaryDownHeadShow());
        assertFalse(plugin.getBoundaryConfigured());
        assertEquals(0.3f, plugin.getBoundarySensitivity(), EPS);

        float[] points = NativeCoreShadow.boundaryPoints;
        assertEquals(200 * 3, points.length);
        assertEquals(2.5f, points[0], EPS);
        assertEquals(-1.2f, points[1], EPS);
        assertEquals(2f, points[2], EPS);
        assertEquals(0, NativeCoreShadow.boundaryType);
    }

    @Test
    public void polygonUnderShapeMode3GivesItsExtent() {
        ShadowSystemProperties.override("persist.sys.boundary.shape.mode", "3");
        // Shape mode 3 uses customizeData. Its four corners span 3 - (-1) = 4 in x and 4 - (-2) =
        // 6 in z, and they are sent as 12 floats with boundary type 3.
        write("5", "customizeData", "-1 0 -2 3 0 -2 3 0 4 -1 0 4");
        AndroidPlugin plugin = new AndroidPlugin(activity, 3);

        assertTrue(plugin.getBoundaryConfigured());
        assertEquals(4f, plugin.getBoundaryDimensions().x, EPS);
        assertEquals(3f, plugin.getBoundaryDimensions().y, EPS);
        assertEquals(6f, plugin.getBoundaryDimensions().z, EPS);
        assertEquals(12, NativeCoreShadow.boundaryPoints.length);
        assertEquals(3, NativeCoreShadow.boundaryType);
    }

    @Test
    public void missingValuesKeepTheDefaultsAndSystemHiddenSendsNoPoints() {
        // When the system hides the boundary, no points are sent and the dimensions stay 0 even
        // for a radius-1 circle. Values never written keep their defaults.
        write("1", "systemRequestShow", "false");
        write("5", "defaultData", "0 0 0 1");
        AndroidPlugin plugin = new AndroidPlugin(activity, 3);

        assertEquals(0.2f, plugin.getBoundarySensitivity(), EPS);
        assertEquals(-1.6f, plugin.getFloorLevel(), EPS);
        assertFalse(plugin.getBoundaryVisible());
        assertTrue(plugin.getBoundaryDownHeadShow());
        assertEquals(0f, plugin.getBoundaryDimensions().x, EPS);
        assertEquals(0, NativeCoreShadow.boundaryPoints.length);
    }

    @Test
    public void unityGetsThePointsOnTheMainThread() {
        write("5", "defaultData", "0 0 0 1");
        NativeCoreShadow.boundaryPoints = null;
        // For type 1 the points are posted to the main looper, so nothing arrives until the looper
        // is idled.
        new AndroidPlugin(activity, 1);
        assertNull(NativeCoreShadow.boundaryPoints);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200 * 3, NativeCoreShadow.boundaryPoints.length);
    }

    @Test
    public void providerChangesAreReadWithoutACallFromTheHost() {
        write("5", "defaultData", "0 0 0 1");
        AndroidPlugin plugin = new AndroidPlugin(activity, 3);
        // A radius of 1 gives a width of 2, and rewriting it to a radius of 2 gives 4 with no
        // refresh call, so every getter reflects the provider's current data.
        assertEquals(2f, plugin.getBoundaryDimensions().x, EPS);

        write("5", "defaultData", "0 0 0 2");
        assertEquals(4f, plugin.getBoundaryDimensions().x, EPS);
        write("1", "sensitivity", "0");
        assertEquals(0.1f, plugin.getBoundarySensitivity(), EPS);
    }

    @Test
    public void visibilityIsSavedWrittenAndRecovered() {
        AndroidPlugin plugin = new AndroidPlugin(activity, 3);
        // Setting visibility saves it under isBoundaryShow in the vrsdkconfig preferences and
        // writes appRequestShow to table 1.
        assertTrue(plugin.setBoundaryVisible(true));
        assertTrue(activity.getSharedPreferences("vrsdkconfig", Context.MODE_PRIVATE)
                .getBoolean("isBoundaryShow", false));
        assertEquals("true", read("1", "appRequestShow"));
        assertTrue(plugin.getBoundaryVisible());

        assertTrue(plugin.setBoundaryDownHeadShow(false));
        assertEquals("false", read("1", "downHeadShow"));

        // Another app hides the boundary; recovery puts back what this app asked for.
        write("1", "appRequestShow", "false");
        // The outside write is seen at once, and the plugin reports the boundary as hidden.
        assertFalse(plugin.getBoundaryVisible());
        plugin.recoveryBoundaryShow();
        assertEquals("true", read("1", "appRequestShow"));
        assertTrue(plugin.getBoundaryVisible());
    }
}

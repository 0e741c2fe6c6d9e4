/*
 * Drives GLControllerImpl under Robolectric while RecordingGLES20 records the GL calls. The tests
 * cover showing and hiding the splash view, head poses from the bound helper service and from the
 * rotation-vector sensor, stable mode, and the delayed process exit. setUp builds a parent that
 * already holds one child, makes bindService return the helper service's binder, registers a
 * rotation-vector sensor and clears the view's static service field. Tests reach the renderer by
 * reflection and compare the camera matrix it last uploaded. Time advances only when the main
 * looper is idled.
 */
package com.iqiyi.android.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velreren.vr.helper.QiyiVrHelperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class GLControllerImplTest {
    // A 60 degree pitch: no yaw for the re-centre to cancel.
    private static final float SIN30 = 0.5f;
    /**
     * sqrt(0.75) ≈ 0.866, and 0.5² + 0.866² = 1, so the pose is already a unit quaternion.
     */
    private static final float COS30 = (float) Math.sqrt(0.75);

    private Activity activity;
    private FrameLayout parent;
    private QiyiVrHelperService helperService;
    private ShadowApplication shadowApplication;
    private ShadowSensorManager shadowSensorManager;
    private Sensor rotationVector;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        // This extra child lets the show test prove the splash goes in at index 0, giving two
        // children in all.
        parent.addView(new View(activity));
        activity.setContentView(parent);

        helperService = Robolectric.setupService(QiyiVrHelperService.class);
        shadowApplication = shadowOf(activity.getApplication());
        // Binding that component returns the helper service's own binder, so poses sent through
        // helperService reach the controller's connection.
        shadowApplication.setComponentNameAndServiceForBindService(
                new ComponentName("com.velreren.vr.helper", "com.velreren.vr.helper.QiyiVrHelperService"),
                helperService.onBind(null));
        // As on a device, unbinding tells the connection nothing.
        shadowApplication.setUnbindServiceCallsOnServiceDisconnected(false);

        shadowSensorManager = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // Registered so the controller's listener has a sensor to attach to, which the show test
        // checks with hasListener.
        rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowSensorManager.addSensor(rotationVector);

        // The view keeps its connected service in a static field, which outlives a test.
        Field service = SplashGLSurfaceView.class.getDeclaredField("mQiyiVrHelperService");
        service.setAccessible(true);
        // Both arguments are null: the field is static, so there is no owner object.
        service.set(null, null);
    }

    private static Object field(Object owner, Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Walks two private fields, the controller's glSurfaceView and then that view's mRender, to
     * reach the renderer the view draws with.
     */
    private static RotationTableRender renderOf(GLControllerImpl controller) throws Exception {
        Object view = field(controller, GLControllerImpl.class, "glSurfaceView");
        return (RotationTableRender) field(view, SplashGLSurfaceView.class, "mRender");
    }

    /** Shows the controller's view and sizes its renderer as the GL thread would; 20 ms pass. */
    private RotationTableRender showSized(GLControllerImpl controller) throws Exception {
        RotationTableRender render = renderOf(controller);
        // Called directly with a null GL handle because no GL thread runs here. A 200x100 surface
        // gives an aspect ratio of 2.
        render.onSurfaceChanged(null, 200, 100);
        controller.show(parent);
        idle(20);
        return render;
    }

    private static float[] drawnMatrix(RotationTableRender render) {
        // Drawing one frame makes the renderer upload its camera matrix, and the recorder keeps a
        // copy, so two calls return arrays that can be compared.
        render.onDrawFrame(null);
        return RecordingGLES20.matrix;
    }

    private static void idle(long millis) {
        // Runs the main-looper tasks due within the span and advances the clock, so delayed posts
        // such as the exit task fire only once enough time has been idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Two poses a few milliseconds apart, so that the blend moves off the last pose. */
    private void sendPitchTwice() throws Exception {
        helperService.sendHeadPose(SIN30, 0, 0, COS30);
        Thread.sleep(5);
        helperService.sendHeadPose(SIN30, 0, 0, COS30);
    }

    @Test
    public void nullOrEmptyNameFallsBackToLoadingZip() throws Exception {
        // A null or empty name falls back to the default zip, whose four entries bind four
        // textures, while missing.zip binds none. The name also serves as the assertion message,
        // so a failure shows which input broke.
        for (String name : new String[]{null, "", "missing.zip"}) {
            RecordingGLES20.clear();
            renderOf(new GLControllerImpl(activity, name)).onSurfaceCreated(null, null);
            assertEquals(name, name == null || name.isEmpty() ? 4 : 0, RecordingGLES20.bound.size());
        }
    }

    @Test
    public void showAddsTheViewBehindTheOthersOnceAndStartsHeadTracking() {
        GLControllerImpl controller = new GLControllerImpl(activity);
        // A null parent is ignored and nothing is shown.
        controller.show(null);
        assertFalse(controller.isShow());

        controller.show(parent);
        // The second show must not add another view, so the count is two: the setUp child plus one
        // splash.
        controller.show(parent);
        assertTrue(controller.isShow());
        assertEquals(2, parent.getChildCount());
        View view = parent.getChildAt(0);
        assertTrue(view instanceof SplashGLSurfaceView);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        assertTrue(shadowSensorManager.hasListener(shadowSensorManager.getListeners().get(0), rotationVector));
        // One bound connection despite two show calls.
        assertEquals(1, shadowApplication.getBoundServiceConnections().size());
    }

    @Test
    public void hideReleasesRemovesAndStopsWhatShowStarted() throws Exception {
        GLControllerImpl neverShown = new GLControllerImpl(activity);
        neverShown.hide(parent);
        // Idling lets any work hide posted run before the check.
        idle(0);
        // On a device, unbinding a connection that was never bound throws.
        assertTrue(shadowApplication.getUnboundServiceConnections().isEmpty());

        GLControllerImpl controller = new GLControllerImpl(activity);
        RotationTableRender render = renderOf(controller);
        controller.show(parent);
        idle(0);
        controller.hide(parent);
        assertTrue("hide runs on the main looper", controller.isShow());
        idle(0);

        assertFalse(controller.isShow());
        assertEquals(1, parent.getChildCount());
        assertTrue(shadowSensorManager.getListeners().isEmpty());
        // Exactly the one connection that show bound is unbound.
        assertEquals(1, shadowApplication.getUnboundServiceConnections().size());
        RecordingGLES20.clear();
        render.onDrawFrame(null);
        assertEquals("released renderer draws nothing", 0, RecordingGLES20.draws);

        // After hide, the same controller does not show again: isShow stays false and no view is
        // added.
        controller.show(parent);
        assertFalse(controller.isShow());
        assertEquals(1, parent.getChildCount());

        // The unbound service is forgotten, so the next splash binds it again.
        new GLControllerImpl(activity).show(parent);
        assertEquals(1, shadowApplication.getBoundServiceConnections().size());
    }

    @Test
    public void stableModeDropsHelperServicePosesUntilTurnedOff() throws Exception {
        GLControllerImpl controller = new GLControllerImpl(activity);
        RotationTableRender render = showSized(controller);
        // Stable mode is on without any setStableMode call, so the service poses below must leave
        // the matrix unchanged, compared with zero tolerance.
        float[] start = drawnMatrix(render);

        sendPitchTwice();
        assertArrayEquals(start, drawnMatrix(render), 0f);

        controller.setStableMode(false);
        sendPitchTwice();
        assertFalse(Arrays.equals(start, drawnMatrix(render)));
    }

    @Test
    public void rotationVectorEventMovesTheCamera() throws Exception {
        RotationTableRender render = showSized(new GLControllerImpl(activity));
        float[] start = drawnMatrix(render);

        for (int i = 0; i < 2; i++) {
            // Sensor events move the camera with stable mode at its default, which only drops
            // helper service poses.
            shadowSensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(rotationVector).setValues(new float[]{SIN30, 0, 0, COS30}).build());
            Thread.sleep(5);
        }
        assertFalse(Arrays.equals(start, drawnMatrix(render)));
    }

    @Test
    public void exitTaskEndsTheProcessAfterItsDelayUnlessCancelled() {
        GLControllerImpl controller = new GLControllerImpl(activity);
        controller.startExitTask(1000);
        // Cancelled before its delay, the task never kills the process, even after twice the delay
        // has been idled.
        controller.cancelExitTask();
        idle(2000);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        controller.startExitTask(1000);
        // The kill fires at exactly 1000 ms: not at 999 ms, but after one more millisecond.
        idle(999);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        idle(1);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
